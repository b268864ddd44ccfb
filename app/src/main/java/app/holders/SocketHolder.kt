/*
 * Holds a single object reference, target, fixed at construction.
 */
package app.holders

class SocketHolder(@JvmField val target: Any)
