/*
 * Three delivery priorities; declaration order fixes each ordinal, DEFAULT first.
 */
package app.delivery

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
