package app.measurement

/** A component of the measurement host that runs on its worker. */
interface MeasurementComponent
