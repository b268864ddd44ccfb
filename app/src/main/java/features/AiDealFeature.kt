package features

/** The SDK's CymeNia feature slot. */
interface AiDealFeature {
    val instance: Any? get() = null
}
