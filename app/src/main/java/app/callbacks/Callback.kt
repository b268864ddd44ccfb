package app.callbacks

/** Marks an object handed around as a callback; the receiver casts it to the role it needs. */
interface Callback
