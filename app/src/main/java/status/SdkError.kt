/*
 * Reasons a configuration can end in error; SdkState.lastError holds one.
 */
package status

enum class SdkError { ApplicationNotExist, AppIdNotSet, FetchRemoteConfigFailed }
