/*
 * Holds the auth tag that a new LinkSettings copies from it.
 */
package app.authflow

/** Builds [LinkSettings]. */
class LinkSettingsBuilder {
    /**
     * Null unless set, which leaves LinkSettings.authTag null too.
     */
    @JvmField
    var authTag: String? = null
}
