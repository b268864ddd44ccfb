package billing

/** The Play Billing library generation in use, e.g. "V2_V4" or "V5_V7". */
class BillingClientVersion(@JvmField val name: String)
