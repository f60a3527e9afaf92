// Stand-in for the billing library's values, which no registry here serves.
package billing

class BillingResult(@JvmField val responseCode: Int, @JvmField val debugMessage: String)

class Purchase(@JvmField val originalJson: String, @JvmField val signature: String)
