/*
 * Declares the SDK's event calls: eight abstract methods an implementer supplies, and default
 * methods that only forward the readable names to them. All logging happens in the abstract calls,
 * so changing the defaults never changes what is sent.
 */
package analytics

import org.json.JSONObject

/** The SDK's event API (the `events` slot); the readable names forward to the tracker's methods. */
interface AnalyticsInterface {
    fun sendEvent(eventName: String, iapAmount: Double, applicationId: String?)
    fun sendEvent(eventName: String, amount: Double)
    fun sendEvent(eventName: String, properties: JSONObject?, iapAmount: Double?, applicationId: String?)
    fun sendEvent(eventName: String, properties: JSONObject?, iapAmount: Double?)
    fun trackEvent(eventName: String, properties: JSONObject?)
    fun trackSimpleEvent(eventName: String)
    fun setAttributionWindow(value: Long)
    fun setClickAttributionWindow(value: Long)

    /**
     * logEvent with one argument ends in trackSimpleEvent; the other three names here end in
     * trackEvent.
     */
    fun logEvent(eventName: String) = trackSimpleEvent(eventName)
    fun logEvent(eventName: String, properties: JSONObject?) = trackEvent(eventName, properties)
    fun track(eventName: String, properties: JSONObject?) = trackEvent(eventName, properties)
    fun logEventWithParameters(eventName: String, properties: JSONObject?) = trackEvent(eventName, properties)
    fun logEventWithValueToSum(eventName: String, value: Double) = sendEvent(eventName, value)
    fun logEventWithParametersAndValueToSum(eventName: String, properties: JSONObject?, value: Double?) =
        sendEvent(eventName, properties, value)
    /**
     * Overload resolution picks the sendEvent taking iapAmount and applicationId, so currency is
     * passed as the applicationId argument.
     */
    fun logEventWithValueToSumAndCurrency(eventName: String, value: Double, currency: String?) =
        sendEvent(eventName, value, currency)
    /**
     * Likewise resolves to the four-argument sendEvent, with currency in the applicationId slot.
     */
    fun logEventWithParametersAndValueToSumAndCurrency(eventName: String, properties: JSONObject?, value: Double?, currency: String?) =
        sendEvent(eventName, properties, value, currency)
}
