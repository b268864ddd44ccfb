package app.authflow

/** Settings sent with an e-mail link request; [authTag] is the auth instance's tag, if any. */
class LinkSettings(builder: LinkSettingsBuilder) {
    @JvmField
    var authTag: String? = builder.authTag
}
