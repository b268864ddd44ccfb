package app.measurement

/** Marks an object that measurement events pass through before they are logged. */
interface EventHook
