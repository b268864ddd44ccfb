package common

/** The SDK's storage slot. */
class Storage
