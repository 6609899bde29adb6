/*
 * Wraps a Google Play BillingClient so that product queries, purchase queries, consumption and
 * acknowledgement are re-run when they fail with transient response codes. Launching the purchase
 * flow, feature checks and connection setup go straight to the client and are not retried. The
 * companion factory builds the client with the purchase-update listener and pending one-time
 * purchases, then wraps it. Each retried call hands a lambda to retry, which runs it on the IO
 * dispatcher and reads the response code from whichever result type comes back. startConnection
 * turns the callback-based connection setup into a single suspending result.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Suppress("unchecked_cast")
internal class AutoRetryBillingClient(
    internal val client: BillingClient
) : GoogleBillingClientAPI {

    companion object {
        /**
         * Counts total attempts, including the first, so an action runs at most five times.
         */
        private const val RETRY_COUNT = 5

        /**
         * Purchase results from flows started by launchBillingFlow are delivered to
         * onPurchaseUpdate, not returned by this class.
         */
        fun create(onPurchaseUpdate: PurchasesUpdatedListener): GoogleBillingClientAPI {
            val client = BillingClient.newBuilder(MSDK.application)
                .setListener(onPurchaseUpdate)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                ).build()
            return AutoRetryBillingClient(client)
        }
    }

    override val connectionState: Int
        get() = client.connectionState

    override val isReady: Boolean
        get() = client.isReady

    /**
     * Runs the action, then repeats it while the response code is in the transient set, until OK,
     * a non-transient code or the attempt limit. Attempts follow one another with no pause. It
     * returns the last result, which may still carry an error code.
     */
    private suspend fun <R> retry(actionName: String, action: suspend () -> R): R {
        // Codes outside this set, for example USER_CANCELED or ITEM_ALREADY_OWNED, end the loop
        // after one attempt.
        val retryResponseCodes = setOf(
            BillingResponseCode.ERROR,
            BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.BILLING_UNAVAILABLE,
            BillingResponseCode.NETWORK_ERROR,
        )
        var round = 0
        // The first attempt runs before the loop, and every attempt is switched onto the IO
        // dispatcher.
        var result = withContext(MSDKDispatchers.IO) { action() }
        while (true) {
            // Result types not listed are logged and mapped to DEVELOPER_ERROR. That code is not
            // retryable, so they are returned after one attempt.
            val code = when(result) {
                is ProductDetailsResult -> result.billingResult.responseCode
                is ConsumeResult -> result.billingResult.responseCode
                is PurchasesResult -> result.billingResult.responseCode
                is BillingResult -> result.responseCode
                else -> {
                    Logger.d("Unknown result handled in billing logic!!")
                    BillingResponseCode.DEVELOPER_ERROR
                }
            } // fake it

            round++
            Logger.i("$actionName , round $round, response: $code")
            // For example, NETWORK_ERROR on rounds 1 to 4 triggers a new attempt each time. On
            // round 5, round equals RETRY_COUNT, so the fifth result is returned whatever its
            // code.
            if (code == BillingResponseCode.OK || round == RETRY_COUNT || code !in retryResponseCodes) {
                return result
            } else if (round >= RETRY_COUNT) {
                return result
            } else {
                // The whole lambda is re-run, so any request parameters built inside it are
                // rebuilt on each attempt.
                result = withContext(MSDKDispatchers.IO) { action() }
            }
        }
    }

    override suspend fun queryProductDetails(
        @BillingClient.ProductType skuType: String,
        productIds: List<String>
    ): ProductDetailsResult {
        return retry("querying product details with skuType: $skuType and ids: $productIds") {
            // Each id becomes one product entry, and every entry uses the same skuType.
            val productList = productIds.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(skuType)
                    .build()
            }
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

            // The ProductDetailsResult holds its BillingResult, which retry reads to decide
            // whether to try again.
            client.queryProductDetails(queryProductDetailsParams)
        }
    }

    override suspend fun queryPurchases(
        @BillingClient.ProductType skuType: String
    ): PurchasesResult {
        return retry("querying purchases with $skuType") {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build()
            client.queryPurchasesAsync(params)
        }
    }

    override suspend fun consume(purchase: Purchase): ConsumeResult {
        // The joined product ids only label the log lines written by retry.
        return retry("consuming ${purchase.products.joinToString(",")}") {
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Consumption is keyed by the purchase token alone.
            client.consumePurchase(consumeParams)
        }
    }

    override suspend fun acknowledge(purchase: Purchase): BillingResult {
        return retry("acknowledging ${purchase.products.joinToString(",")}") {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Returns a bare BillingResult, which retry reads directly.
            client.acknowledgePurchase(acknowledgePurchaseParams)
        }
    }

    /**
     * Not retried. Any code other than OK counts as unsupported, and the debug message is logged.
     */
    override suspend fun isFeatureSupported(feature: String): Boolean {
        val result = client.isFeatureSupported(feature)
        val isSupported = result.responseCode == BillingResponseCode.OK
        if (!isSupported) {
            Logger.d("GoogleBilling isSubscriptionSupported: ${result.debugMessage}")
        }
        return isSupported
    }

    @Suppress("MoveVariableDeclarationIntoWhen")
    override suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean
    ): Result<String> {
        // Subscriptions must carry an offer token, so the standard offer's token is attached.
        // One-time products carry only their details.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                this.setProductDetails(product.productDetails)
                if (product is SubscriptionProduct) {
                    this.setOfferToken(product.standardOffer.token)
                }
            }.build()
        )
        // Packs server and role into one string. For example, serverId 12 and roleId 345 give
        // "12#345".
        val profileId = "$serverId#$roleId"
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(accountId)
            .setObfuscatedProfileId(profileId)
            .setIsOfferPersonalized(isOfferPersonalized)
            .build()

        // The response code only reports whether the flow could start. The purchase outcome
        // arrives later through the listener given to create.
        val result = client.launchBillingFlow(activity, billingFlowParams)
        return when (result.responseCode) {
            BillingResponseCode.OK -> Result.SUCCESS

            else -> {
                // For example, a failure with code 7 and debug message "x" yields "Failed to
                // launch billing flow, code: 7, msg: x".
                val extraMessage = if (result.debugMessage.isNullOrEmpty()) {
                    ""
                } else {
                    ", msg: ${result.debugMessage}"
                }
                val errorMessage =
                    "Failed to launch billing flow, code: ${result.responseCode}$extraMessage"
                Result.Failure(PaymentError.PAYMENT_FAILED.withCauseMessage(errorMessage))
            }
        }
    }

    override suspend fun startConnection(): BillingResult {
        // Suspends until the first of the two callbacks fires.
        return suspendCancellableCoroutine { continuation ->
            val isResumed = AtomicBoolean(false)
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // The flag lets only the first callback resume, so a disconnect reported after
                    // setup finished is ignored by this call.
                    if (isResumed.compareAndSet(false, true)) {
                        val result = BillingResult.newBuilder()
                            .setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
                            .build()
                        // Skips resuming when the waiting coroutine has already been cancelled.
                        if (continuation.isActive) {
                            continuation.resume(result)
                        }
                    }
                }

                // The setup result is passed through unchanged, so callers must check its code for
                // OK themselves.
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (isResumed.compareAndSet(false, true)) {
                        if (continuation.isActive) {
                            continuation.resume(result)
                        }
                    }
                }
            })
        }
    }

    /**
     * Delegates directly to the wrapped client.
     */
    override fun endConnection() {
        client.endConnection()
    }

}
