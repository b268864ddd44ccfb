/*
 * Carries three Boolean settings, which RequestConfig keeps as its cache field.
 */
package app.requests

class CacheOptions(val a: Boolean, val b: Boolean, val c: Boolean)
