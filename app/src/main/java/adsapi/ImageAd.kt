/*
 * Image ad that adds a creative id, an image URL and an optional redirect to the fields it
 * inherits from ProductAd, and writes them all as one flat JSON object with a nested redirect.
 */
package adsapi

import org.json.JSONObject

class ImageAd(advertiserId: String?,
        campaignId: Int,
        adId: String?,
        title: String?,
        position: Int,
        misc: String?,
        val creativeId: Int,
        val imageUrl: String?,
        val redirect: Redirect?) :
        ProductAd(advertiserId, campaignId, adId, title, position, misc) {

    /**
     * The title is passed to ProductAd but is not written here. Any null field, including a null
     * redirect, leaves its key out, because org.json's put removes a key when it is given null.
     */
    override fun toJson() =
        JSONObject()
            .put("advertiser_id", advertiserId)
            .put("campaign_id", campaignId)
            .put("ad_id", adId)
            .put("creative_id", creativeId)
            .put("img_url", imageUrl)
            .put("redirect", redirect?.let {
                JSONObject()
                    .put("type", redirect.type)
                    .put("url", redirect.url)
            })
            .put("position", position)
            .put("misc", misc)
}
