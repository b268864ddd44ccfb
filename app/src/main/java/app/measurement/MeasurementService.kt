package app.measurement

/** The measurement service; [host] is set once the service is initialized. */
class MeasurementService {
    @JvmField
    var host: MeasurementHost? = null
}
