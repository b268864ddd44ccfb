/*
 * Holds one checkout line and builds it from a map or a JSON object with snake_case keys.
 */
package adsapi

import org.json.JSONObject

/** One product line of a completed checkout. */
data class SaleItem(
    val productId: String?,
    val quantity: Int,
    val unitPrice: Float,
    val currency: String?,
    val category: String?,
    val brand: String?,
    val advertiserId: String?,
) {

    companion object {
        fun fromMap(m: Map<*, *>): SaleItem = fromJson(JSONObject(m))

        /**
         * Absent or empty strings become null, quantity 0 and unit_price 0.0; a unit_price of 9.99
         * becomes 9.99f.
         */
        fun fromJson(o: JSONObject): SaleItem =
            SaleItem(
                o.optString("product_id").ifEmpty { null },
                o.optInt("quantity"),
                o.optDouble("unit_price", 0.0).toFloat(),
                o.optString("currency").ifEmpty { null },
                o.optString("category").ifEmpty { null },
                o.optString("brand").ifEmpty { null },
                o.optString("advertiser_id").ifEmpty { null },
            )
    }
}
