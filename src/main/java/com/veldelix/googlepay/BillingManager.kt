/*
 * Connects to Play Billing for subscriptions and mirrors what it finds into the "user_infor"
 * shared preferences. The constructor that takes a subscription id launches the purchase flow for
 * that product once setup reports OK. The other constructor checks for owned subscriptions and
 * caches price labels. Purchase results reach handlePurchase from two places: onPurchasesUpdated
 * after a billing flow, and checkSubscriptions after a status query. handlePurchase acknowledges
 * the purchase and writes the isShowAds, isSubscription and productId keys.
 */
package com.veldelix.googlepay

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.safedk.android.utils.Logger

/**
 * The instance registers itself through setListener, so every billing flow it launches reports
 * back through onPurchasesUpdated.
 */
class BillingManager : PurchasesUpdatedListener {
    /**
     * The activity is the context for the preference file, the host for launchBillingFlow, and the
     * caller of startActivity.
     */
    private val mActivity: Activity
    private val billingClient: BillingClient

    /**
     * This is the purchase constructor. The connection starts at once, and querySubscriptions runs
     * only when setup returns OK. A disconnect here is ignored and leaves the preferences
     * untouched.
     */
    constructor(activity: Activity, subscriptionId: String) {
        mActivity = activity
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        querySubscriptions(subscriptionId)
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            }
        )
    }

    /**
     * This is the status constructor. An OK setup runs checkSubscriptions. A disconnect turns
     * isShowAds off without touching isSubscription.
     */
    constructor(activity: Activity) {
        mActivity = activity
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        checkSubscriptions()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    val sharedPreferences = mActivity.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("isShowAds", false)
                    editor.apply()
                }
            }
        )
    }

    /**
     * The library calls this when a launched flow ends. Only an OK code with a non-null list goes
     * on, and only the first purchase in it is handled. check=false makes handlePurchase open the
     * management page. Any other code, such as a user cancel, changes nothing.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchase(purchases[0], false)
        }
    }

    /**
     * check is true when the call comes from the status query and false after a fresh purchase.
     * Only the PURCHASED state writes anything, so pending purchases leave the preferences as they
     * were.
     */
    private fun handlePurchase(purchase: Purchase, check: Boolean) {
        // The acknowledgement result is received but not inspected.
        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult -> }
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Purchases that are already acknowledged skip the call and go straight to the
            // preference writes.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
            // acknowledgePurchase is asynchronous and not awaited, so these writes happen whatever
            // its outcome.
            val sharedPreferences = mActivity.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("isShowAds", false)
            editor.putBoolean("isSubscription", true)
            // Only the first product id of the purchase is stored.
            editor.putString("productId", purchase.products[0])
            editor.apply()
            if(!check) {
                // Open the Play subscription management page for the purchased product
                val productId = sharedPreferences.getString("productId", "membership_yearly")
                try {
                    // The product id and package are passed as query parameters of a Play Store
                    // subscriptions page.
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "https://play.google.com/store/account/subscriptions?sku="+productId+"&package=com.veldelix")
                    )
                    safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()

                }
            }
        }
    }
    /**
     * This requests details for one SUBS product. The callback takes the first returned product
     * and its first offer token, then launches the billing flow. The purchase outcome comes back
     * later through onPurchasesUpdated.
     */
    private fun querySubscriptions(subscriptionId: String) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subscriptionId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                val product = productDetailsList.productDetailsList[0]
                val offerToken = product.subscriptionOfferDetails
                val productDetailsParamsList =
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .setOfferToken(product.subscriptionOfferDetails!![0].offerToken)
                            .build()
                    )
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setIsOfferPersonalized(true)
                    .build()
                // Launching needs the activity, because the purchase UI is shown on top of it.
                billingClient.launchBillingFlow(mActivity, billingFlowParams)

        }
    }

    /**
     * The price query and the purchase query run concurrently, and their callbacks may finish in
     * either order. They write disjoint keys, the membership_* labels versus the status flags, so
     * the order does not affect the result.
     */
    private fun checkSubscriptions() {
        getAvailableProducts()
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, list ->
            if (!list.isEmpty()) {
                handlePurchase(list[0],true)
            } else {
                val sharedPreferences = mActivity.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putBoolean("isShowAds", true)
                editor.putBoolean("isSubscription", false)
                editor.apply()
            }
        }
    }

    /**
     * This queries three fixed subscription ids and passes the result to getPrices only on OK. On
     * any other code, previously cached labels stay as they were.
     */
    private fun getAvailableProducts() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("membership_monthly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("membership_semiyearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("membership_yearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                getPrices(productDetailsList)
            }
        }
    }

    /**
     * For each returned product, this reads the first pricing phase of the first offer and stores
     * a label under a key equal to the product id. Ids other than the three are ignored. For
     * example, formattedPrice "$4.99" with code "USD" yields "...: $4.99USD/tháng" for the monthly
     * product.
     */
    private fun getPrices(productDetailsList: QueryProductDetailsResult) {
        val sharedPreferences = mActivity.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        for (productDetails in productDetailsList.productDetailsList) {
            when (productDetails.productId) {
                "membership_monthly" -> {
                    val currencyCode: String =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.priceCurrencyCode.toString()
                    val price: String? =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.formattedPrice
                    editor.putString("membership_monthly", "Hội Viên Bạc: $price$currencyCode/tháng")
                }

                "membership_yearly" -> {
                    val currencyCode: String =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.priceCurrencyCode.toString()
                    val price: String? =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.formattedPrice
                    editor.putString("membership_yearly", "Hội Viên Kim Cương: $price$currencyCode/năm")
                }

                "membership_semiyearly" -> {
                    val currencyCode: String =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.priceCurrencyCode.toString()
                    val price: String? =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases!!.pricingPhaseList[0]?.formattedPrice
                    editor.putString("membership_semiyearly", "Hội Viên Vàng: $price$currencyCode/6 tháng")
                }
            }
        }
        // A single apply writes all the labels together after the loop.
        editor.apply()
    }

    companion object {
        @JvmStatic
        fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
            // A debug line is logged before the null check, so it appears even when nothing is
            // started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns without starting anything.
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
