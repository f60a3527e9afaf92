/*
 * Turns Play Billing objects into plain maps the channel codec can carry; a purchase keeps only
 * its original JSON and signature.
 */
package translation

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

object Translator {
    @JvmStatic
    fun fromBillingResult(billingResult: BillingResult): Map<String, Any?> =
        hashMapOf("responseCode" to billingResult.responseCode, "debugMessage" to billingResult.debugMessage)

    @JvmStatic
    fun fromPurchaseList(purchases: List<Any>?): List<Map<String, String>>? =
        purchases?.map {
            // Each item must be a Purchase; a null list gives null.
            val purchase = it as Purchase
            hashMapOf("originalJson" to purchase.originalJson, "signature" to purchase.signature)
        }
}
