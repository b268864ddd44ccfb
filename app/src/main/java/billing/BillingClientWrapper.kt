package billing

/** A billing client reached by reflection; queries the purchase history of a product type. */
interface BillingClientWrapper {
    fun queryPurchaseHistory(type: ProductType, callback: Runnable)
}
