package app.config

/** Looks up a public key by key id (ConfigureTask mode 0); its name tags that lookup's log. */
class PublicKeyProvider
