package app.client

import app.remoteconfig.RemoteConfig

/** Told of each remote config the fetcher receives. */
interface RemoteConfigListener : (RemoteConfig) -> Unit
