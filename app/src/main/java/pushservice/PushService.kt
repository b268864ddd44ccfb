package pushservice

/** The push services the SDK can take messages and tokens from. */
enum class PushService {
    Firebase
}
