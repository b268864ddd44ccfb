/*
 * An enum of fill styles that holds one value, SOLID.
 */
package style

enum class FillStyle { SOLID }
