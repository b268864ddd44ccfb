package features

/** The SDK's remote-config feature slot. */
interface ConfigFeature
