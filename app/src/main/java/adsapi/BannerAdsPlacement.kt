/*
 * Groups the image ads served for one numbered banner placement.
 */
package adsapi

data class BannerAdsPlacement(
    val placementId: Int,
    val ads: List<ImageAd>
)
