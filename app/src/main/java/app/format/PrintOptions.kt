package app.format

/** Settings a [Printer] writes with. */
interface PrintOptions
