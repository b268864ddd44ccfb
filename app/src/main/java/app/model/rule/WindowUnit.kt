/*
 * Lists a minute and an hour as units of time.
 */
package app.model.rule

enum class WindowUnit { MINUTE, HOUR }
