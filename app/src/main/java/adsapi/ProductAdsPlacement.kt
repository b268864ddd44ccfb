/*
 * Groups the product ads served for one numbered placement id.
 */
package adsapi

data class ProductAdsPlacement(
        val placementId: Int,
        val ads: List<ProductAd>
)
