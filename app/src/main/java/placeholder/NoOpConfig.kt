package placeholder

import features.ConfigFeature

/** The empty remote-config slot (kind 26). */
class NoOpConfig(private val kind: Int) : ConfigFeature
