/*
 * Implements the purchase interface on Huawei IAP, with initialize storing the listener, activity
 * and IAP client that later calls read. query fills a static product cache and reports it, while
 * purchase needs the product cached and on a miss records the id and queries it, after which the
 * query callback calls purchase again. A started purchase opens the store's screen, whose result
 * comes back through onPurchasesUpdated and becomes a listener event via handlePurchase. retryAll
 * replays owned purchases through that same handlePurchase.
 */
package com.obsalia.library.purchase.huawei;

import android.app.Activity;
import android.util.Log;

import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.purchase.StorefrontResult;
import com.obsalia.library.util.Result;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HuaweiPurchaseManager implements IPurchaseManager {
	@Override
	public boolean consume(String purchaseToken) {
		// The consume runs in the background and its outcome reaches only the log; the method
		// returns true without waiting for it.
		HuaweiPurchaseHelper.consume(billingClient, purchaseToken, new IapApiCallback<ConsumeOwnedPurchaseResult>() {
			@Override
			public void onSuccess(ConsumeOwnedPurchaseResult result) {
				Log.d(getClass().getName(), "Consume successful: " + result.getConsumePurchaseData());
			}

			@Override
			public void onFail(Exception e) {
				Log.d(getClass().getName(), "Consume failed: " + e.getMessage());
			}
		});
		return true;
	}

	@Override
	public void consumeAsync(String purchaseToken) {

	}

	@Override
	public void getStorefrontCountry() {
		// Reports failure with an empty country on every call, since this store path has no
		// storefront lookup.
		listener.onStorefrontCountry(new StorefrontResult(false, 0, "Storefront country is not supported on Huawei.", ""));
	}

	@Override
	public void initialize(Activity activity, PurchaseManagerListener purchaseListener) {
		initialized = this;
		listener = purchaseListener;
		this.activity = activity;

		// The client must exist before query, purchase, consume or retryAll, since each of them
		// goes through it.
		billingClient = Iap.getIapClient(activity);
		HuaweiPurchaseHelper.isEnvReady(billingClient, new IapApiCallback<IsEnvReadyResult>() {
			@Override
			public void onSuccess(IsEnvReadyResult result) {
				listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
			}

			@Override
			public void onFail(Exception e) {
				if (e instanceof IapApiException) {
					IapApiException iapApiException = (IapApiException) e;
					Status status = iapApiException.getStatus();
					int returnCode = status.getStatusCode();

					// Code 60050 opens a resolution screen with request code 2001 and, like
					// unlisted codes, sends no onInitialize; only 60054 reports a failure here.
					switch (returnCode) {
						case 60050:
							// Let the user resolve the error through the returned status
							HuaweiPurchaseHelper.startResolutionForResult(HuaweiPurchaseManager.this.activity, status, 2001);
							break;

						case 60054:
							listener.onInitialize(new Result(false, returnCode, "BillingClient initialize failed: The current country/region does not support HUAWEI IAP. "));
							break;

						default:
							break;
					}
				} else {
					// Errors that are not IapApiException report code -1 together with the
					// exception message.
					listener.onInitialize(new Result(false, -1, "BillingClient initialize failed: " + e.getMessage()));
				}
			}
		});
	}

	/**
	 * A null startPurchaseForSku means no purchase was started here, so the event is flagged as a
	 * retry. Example: code 60051 sets the flag and goes on to handlePurchase, which, since the
	 * code is not 0, reports a failure with retry true.
	 */
	public void onPurchasesUpdated(PurchaseResultInfo result) {
		boolean retryCall = startPurchaseForSku == null;

		int responseCode = result.getReturnCode();
		if (responseCode == 60051) {
			retryCall = true;
		} else if (responseCode != 0) {
			listener.onPurchase(new PurchaseResult(false, responseCode, result.getErrMsg(), startPurchaseForSku, retryCall));
			return;
		}

		if (result.getInAppPurchaseData() == null) {
			listener.onPurchase(new PurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, retryCall));
			return;
		}

		handlePurchase(result, retryCall, startPurchaseForSku);
		startPurchaseForSku = null;
	}

	@Override
	public void purchase(String productId) {
		// If that fetch comes back empty, the query callback sends a failed onQuery and
		// fetchSkuToPurchase stays set.
		ProductInfo productInfo = getSkuDetails(productId);
		if (productInfo == null) {
			fetchSkuToPurchase = productId;

			List<String> productIds = new ArrayList<>();
			productIds.add(productId);
			query(productIds);

			Log.d(getClass().getName(), "Purchase not started: sku details is null for " + productId);
			return;
		}

		HuaweiPurchaseHelper.createPurchaseIntent(billingClient, productId, 0, new IapApiCallback<PurchaseIntentResult>() {
			@Override
			public void onSuccess(PurchaseIntentResult result) {
				if (result == null) {
					Log.d(getClass().getName(), "Purchase result is null");
					return;
				}

				Status status = result.getStatus();

				if (status == null) {
					Log.d(getClass().getName(), "Purchase result status is null");
					return;
				}

				// Recorded only once an intent with a status exists; onPurchasesUpdated reads it
				// to name the product and to decide the retry flag.
				startPurchaseForSku = productId;
				Log.d(getClass().getName(), "Purchase started for productId: " + productId);

				HuaweiPurchaseHelper.startResolutionForResult(activity, status, 4002);
			}

			@Override
			public void onFail(Exception e) {
				Log.d(getClass().getName(), "Purchase failed: " + e.getMessage());
			}
		});
	}

	@Override
	public void query(List<String> productIds) {
		// The callback plays one of two roles: finishing a pending purchase fetch, or answering a
		// plain query.
		HuaweiPurchaseHelper.obtainProductInfo(billingClient, productIds, 0, new IapApiCallback<ProductInfoResult>() {
			@Override
			public void onSuccess(ProductInfoResult result) {
				List<ProductInfo> inventory = result.getProductInfoList();
				if (inventory == null || inventory.isEmpty()) {
					listener.onQuery(new HuaweiQueryResult(false, 0, "Inventory is null or empty."));
					Log.d(getClass().getName(), "Inventory is null or empty.");
					return;
				}

				Log.d(getClass().getName(), "Product count: " + inventory.size());
				if (fetchSkuToPurchase != null) {
					// On this path the fetched details are appended and no onQuery is sent; the
					// listener hears only the purchase outcome.
					productInfoList.addAll(inventory);

					// Details are cached now, so the pending purchase can start
					purchase(fetchSkuToPurchase);

					Log.d(getClass().getName(), "fetchSkuToPurchase: " + fetchSkuToPurchase);

					fetchSkuToPurchase = null;
				} else {
					// A plain query replaces the whole cache, which a later purchase fetch adds to.
					productInfoList = new ArrayList<>(inventory);

					HuaweiQueryResult queryResult = new HuaweiQueryResult(productInfoList);
					listener.onQuery(queryResult);
					Log.d(getClass().getName(), "Products: " + queryResult.toString());
				}
			}

			@Override
			public void onFail(Exception e) {
				Log.d(getClass().getName(), "Query failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Returns 0 at once, while owned purchases are fetched in the background and each qualifying
	 * one becomes an onPurchase with retry true and the product id read from its data.
	 */
	@Override
	public int retryAll() {
		HuaweiPurchaseHelper.obtainOwnedPurchases(billingClient, new IapApiCallback<OwnedPurchasesResult>() {
			@Override
			public void onSuccess(OwnedPurchasesResult result) {
				if (result == null || result.getInAppPurchaseDataList() == null) {
					return;
				}

				for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {

					String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
					// Signatures are read at the same index, so the data list and the signature
					// list must line up.
					String inAppSignature = result.getInAppSignature().get(i);

					try {
						final InAppPurchaseData inAppPurchaseDataBean =
								new InAppPurchaseData(inAppPurchaseData);

						// Only purchases in the purchased state are handled again
						if (inAppPurchaseDataBean.getPurchaseState() == 0) {
							handlePurchase(
									createPurchaseResultInfo(inAppPurchaseData, inAppSignature),
									true,
									inAppPurchaseDataBean.getProductId()
							);
						}
					} catch (JSONException e) {
						// An unparseable entry is logged and skipped, and the loop carries on with
						// the rest.
						Log.d(getClass().getName(), "retryAll -> getInAppPurchaseData failed: " + e.getMessage());
					}
				}
			}

			@Override
			public void onFail(Exception e) {
				Log.d(getClass().getName(), "retryAll -> obtainOwnedPurchases failed: " + e.getMessage());
			}
    });

		return 0;
	}

	@Override
	public void retryAllAsync() {
	}

	/**
	 * Wraps a stored purchase as a screen result so that owned purchases reuse handlePurchase,
	 * with the signature kept beside the data.
	 */
	private PurchaseResultInfo createPurchaseResultInfo(String inAppPurchaseData, String inAppDataSignature) {
		PurchaseResultInfo resultInfo = new PurchaseResultInfo();
		resultInfo.setInAppPurchaseData(inAppPurchaseData);
		resultInfo.setInAppDataSignature(inAppDataSignature);

		// Owned purchases are reported as successful
		resultInfo.setReturnCode(0);

		return resultInfo;
	}

	/**
	 * Linear search of the cache by product id; null means the product is not fetched yet, which
	 * sends purchase into a query first.
	 */
	private ProductInfo getSkuDetails(String productId) {
		for (ProductInfo productInfo : productInfoList) {
			if (productInfo.getProductId().equals(productId)) {
				return productInfo;
			}
		}

		return null;
	}

	/**
	 * A null productId is filled from the purchase data's JSON; if parsing fails it stays null and
	 * the event goes out without one. Code 0 becomes a success result built from the purchase, and
	 * any other code becomes a failure.
	 */
	private void handlePurchase(PurchaseResultInfo result, boolean retryCall, String productId) {
		if (productId == null) {
			try {
				productId = (new InAppPurchaseData(result.getInAppPurchaseData())).getProductId();
			} catch (JSONException e) {
				Log.d(getClass().getName(), "handlePurchase -> getInAppPurchaseData failed: " + e.getMessage());
			}
		}

		int responseCode = result.getReturnCode();
		if (responseCode == 0) {
			// Purchase was successful
			listener.onPurchase(new HuaweiPurchaseResult(result, productId, retryCall));
		} else {
			listener.onPurchase(new HuaweiPurchaseResult(false, responseCode, "Purchase is pending or in an unknown state.", productId, retryCall));
		}
	}

	/**
	 * Null until initialize; every IAP call goes through it.
	 */
	public IapClient billingClient;

	/** The manager last initialised: DreamUnityPlayerActivity hands it the purchase screen's result (4002). */
	public static HuaweiPurchaseManager initialized;

	private PurchaseManagerListener listener;
	private Activity activity;

	/**
	 * Product whose purchase screen is open; while it is null, any incoming result is marked as a
	 * retry.
	 */
	private String startPurchaseForSku;
	/**
	 * Product whose purchase waits on a details fetch; while it is set, a query's result goes to
	 * that purchase instead of the listener.
	 */
	private String fetchSkuToPurchase;

    /**
     * Static, so all instances share it, and each new manager empties it again.
     */
    private static List<ProductInfo> productInfoList;

    public HuaweiPurchaseManager(){
		productInfoList = new ArrayList<>();
	}

}
