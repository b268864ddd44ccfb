/*
 * Holds a core and a max count, stored as given.
 */
package app.tasks

class ThreadPolicy(val core: Int, val max: Int)
