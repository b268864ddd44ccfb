package fallback

import features.AiDealFeature

/** The empty CymeNia slot (kind 26). */
class NoOpAiDeal(private val kind: Int) : AiDealFeature
