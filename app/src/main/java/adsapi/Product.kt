/*
 * Describes a catalog product with prices, links and an ordered list of categories. toJson writes
 * only a subset of the fields, while equals, hashCode and toString cover all ten.
 */
package adsapi

import org.json.JSONObject

class Product(val productId: String?,
              val name: String?,
              val brand: String?,
              val category: String?,
              val productCategories: List<String>?,
              val price: Float,
              val salePrice: Float,
              val currency: String?,
              val productLink: String?,
              val productImage: String?) {

    /**
     * Joins the categories with " > ": for example, [Home, Kitchen] gives "Home > Kitchen". A null
     * list gives null and an empty list gives an empty string.
     */
    fun getCategoryPath() = productCategories?.joinToString(" > ")

    /**
     * Always writes the id, category, name, both prices and the brand; the currency and the joined
     * category path are not written.
     */
    fun toJson(): JSONObject {
        val toReturn = JSONObject()
                .put("product_id", productId)
                .put("category", category)
                .put("product_name", name)
                .put("product_price", price)
                .put("product_sale_price", salePrice)
                .put("product_brand", brand)

        // A null or empty link is skipped rather than written as an empty string.
        if (productLink?.isNotEmpty() == true) {
            toReturn.put("product_link", productLink)
        }

        if (productImage?.isNotEmpty() == true) {
            toReturn.put("product_image", productImage)
        }

        if (productCategories != null) {
            // Caps the output at four categories with 1-based keys: six categories yield
            // product_category_1 to product_category_4, while two yield only _1 and _2.
            for (i in 0 until Math.min(productCategories.size, 4)) {
                toReturn.put("product_category_${i + 1}", productCategories[i])
            }
        }

        return toReturn
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Product) return false

        if (productId != other.productId) return false
        if (name != other.name) return false
        if (brand != other.brand) return false
        if (category != other.category) return false
        if (productCategories != other.productCategories) return false
        // compareTo is used instead of == so that equals stays reflexive for NaN prices and tells
        // 0.0 apart from -0.0, which matches Float.hashCode.
        if (price.compareTo(other.price) != 0) return false
        if (salePrice.compareTo(other.salePrice) != 0) return false
        if (currency != other.currency) return false
        if (productLink != other.productLink) return false
        if (productImage != other.productImage) return false

        return true
    }

    /**
     * Combines all ten fields with multiplier 31, using 0 for nulls, in the same order that equals
     * checks them.
     */
    override fun hashCode(): Int {
        var result = productId?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (brand?.hashCode() ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (productCategories?.hashCode() ?: 0)
        result = 31 * result + price.hashCode()
        result = 31 * result + salePrice.hashCode()
        result = 31 * result + (currency?.hashCode() ?: 0)
        result = 31 * result + (productLink?.hashCode() ?: 0)
        result = 31 * result + (productImage?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
            "Product(productId=$productId, name=$name, brand=$brand, category=$category, productCategories=$productCategories, " +
                    "price=$price, salePrice=$salePrice, currency=$currency, productLink=$productLink, productImage=$productImage)"
}
