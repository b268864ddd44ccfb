/*
 * Declares callbacks for native library load failures and for tracking values such as campaign,
 * category, query, screen and label. Each value is nullable, so implementations must accept null.
 */
package image.source

import com.facebook.soloader.SoSource

/** Native-library and tracking notifications (ImageDownloader's merged role). */
interface ImageSource {
    fun onLibraryError(error: UnsatisfiedLinkError?, loaders: Array<out SoSource>?): Boolean
    fun onCampaign(campaign: String?)
    fun onProductName(productName: String?)
    fun onCategory(category: String?)
    fun onQuery(query: String?)
    fun onMarket(market: String?)
    fun onScreen(screen: String?)
    fun onPage(page: String?)
    fun onPlacement(placement: String?)
    fun onIntervalSet(interval: String?)
    fun onLabel(label: String?)
}
