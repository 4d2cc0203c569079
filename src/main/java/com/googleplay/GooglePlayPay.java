/*
 * Init has to run before Pay, because Pay goes through the static instance that Init sets. Buy
 * stores the order in payInfo, connects if needed, looks up the product and opens the purchase
 * screen. Each of these steps answers asynchronously. The outcome reaches onPurchasesUpdated,
 * which consumes the purchase before it reports. Finish is the one exit for every outcome and
 * reports each stored order at most once.
 */
package com.googleplay;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidThirdApi;
import com.pelranor.common.ThirdParamInfo;

import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app purchases through the Play Billing library: Pay buys one product and the
 * result of that purchase goes to the game through AndroidThirdApi.CallBackVacResult, with the
 * game's order number and money base. Each purchase is consumed, so it can be bought again.
 */
public class GooglePlayPay implements PurchasesUpdatedListener {
    /**
     * Null until Init runs; Pay reaches the billing client only through it.
     */
    private static GooglePlayPay instance;
    private Activity activity;
    BillingClient billingClient;
    /** The purchase under way, null when none is. */
    private ThirdParamInfo payInfo;

    public void Init(Activity activity) {
        this.activity = activity;
        // This object is the client's purchases listener, so every purchase result of this client
        // arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        instance = this;
    }

    public static void Pay(ThirdParamInfo info) {
        instance.Buy(info);
    }

    /** The Play Billing library handles its own screen's result; this only logs what arrives. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("GooglePlayPay.onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
    }

    private void Buy(ThirdParamInfo info) {
        System.out.println("GooglePlayPay.Buy productId=" + info.productId + ",gameReqNo=" + info.gameReqNo);
        // Marks Google Play (3) as the SDK whose flow is running, so activity results are routed
        // here.
        AndroidApi.mSdkType = 3;
        // A second Buy before the first ends replaces the stored order, so only the newer order is
        // reported.
        payInfo = info;
        // Already connected: go straight to the product lookup.
        if (billingClient.isReady()) {
            QueryAndLaunch();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryAndLaunch();
                } else {
                    // A failed setup ends the order as a failure, with the library's debug
                    // message.
                    Finish(AndroidThirdApi.SDK_VAC_FAIL, result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; the order stays pending, and the next Buy finds the client not
                // ready and connects again.
                System.out.println("GooglePlayPay billing service disconnected");
            }
        });
    }

    private void QueryAndLaunch() {
        // Looks up just the one product id, as a one-time in-app product rather than a
        // subscription.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(payInfo.productId))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                // An error, or no details for the id, ends the order before any purchase screen
                // opens.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                    Finish(AndroidThirdApi.SDK_VAC_FAIL, "product not found: " + result.getDebugMessage());
                    return;
                }
                // This result only says whether the purchase screen opened; the purchase itself is
                // reported to onPurchasesUpdated.
                BillingResult launch = billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Finish(AndroidThirdApi.SDK_VAC_FAIL, launch.getDebugMessage());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // Only the first purchase in the list is consumed and reported.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchases.get(0).getPurchaseToken()).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult consumed, String purchaseToken) {
                    // Success needs the consume to succeed as well; a paid purchase whose consume
                    // fails is reported as a failure.
                    Finish(consumed.getResponseCode() == BillingClient.BillingResponseCode.OK
                            ? AndroidThirdApi.SDK_VAC_SUC : AndroidThirdApi.SDK_VAC_FAIL, consumed.getDebugMessage());
                }
            });
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            Finish(AndroidThirdApi.SDK_VAC_CANCLE, result.getDebugMessage());
        } else {
            Finish(AndroidThirdApi.SDK_VAC_FAIL, result.getDebugMessage());
        }
    }

    private void Finish(int nResult, String strMsg) {
        // Clearing payInfo first lets each order be reported once; later calls with no order
        // stored report nothing.
        ThirdParamInfo info = payInfo;
        if (info == null) return;
        payInfo = null;
        int moneyBase = 0;
        try {
            // "600" gives 600; "6.00" or "" throws NumberFormatException and leaves the money base
            // at 0.
            moneyBase = Integer.parseInt(info.moneyBase);
        } catch (NumberFormatException e) {
            System.out.println("GooglePlayPay moneyBase is no number: " + info.moneyBase);
        }
        AndroidThirdApi.CallBackVacResult(nResult, info.gameReqNo, strMsg, moneyBase);
    }
}
