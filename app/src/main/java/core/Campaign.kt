package core

/**
 * Process-wide holder of the campaign client; empty until the SDK hands its client in.
 */
class Campaign private constructor() {
    @Volatile
    private var client: Any? = null

    fun client(): Any? = client

    fun setClient(client: Any?) {
        this.client = client
    }

    companion object {
        @JvmField
        val instance = Campaign()
    }
}
