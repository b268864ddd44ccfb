package status

/** The SDK's configuration state; Created until configure starts. */
enum class SdkState {
    Created, Configuring, Ready, Error;

    companion object {
        /** Why the last configuration ended in Error. */
        @JvmField
        var lastError: SdkError? = null

        var lastStatus: SdkError?
            get() = lastError
            set(value) {
                lastError = value
            }
    }
}
