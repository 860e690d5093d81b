/*
 * Wraps the Google Play In-App Billing service (API version 3) for listing products, reading owned
 * purchases, buying and consuming. connect binds the service, and BillingServiceConnection sets
 * the service field just before calling onSetupFinished; the other calls read that field. The
 * query methods run the remote call on a new thread and post the callback to the main handler.
 * launchPurchaseFlow stores the pending request and listener, and the hosting Activity must
 * forward its result to onActivityResult, which checks the returned developer payload and product
 * id against that request before reporting success.
 */
package com.valvaro.wink.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.util.Logger;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

public class BillingHelper {

	public interface BillingCallback {
		/**
		 * 服务绑定完成
		 */
		public void onSetupFinished();

		/**
		 * 服务绑定失败
		 */
		public void onSetupFailed();
	}

	/**
	 * Receives queryPurchasesAsync results, posted on the main handler.
	 */
	public interface OwnedPurchasesCallback {
		/**
		 * 收到已经购买的历史记录，成功
		 */
		public void onPurchasesReceived(ArrayList<PurchaseRecord> purchases);

		/**
		 * 收到已经购买的历史记录，失败
		 */
		public void onPurchasesError();
	}

	/**
	 * Receives results of querySkuDetailsAsync and its two wrappers, posted on the main handler.
	 */
	public interface PurchaseCallback {
		/**
		 * 收到支持的产品列表
		 */
		public void onSkuDetailsReceived(ArrayList<ProductDetails> skuDetails);

		/**
		 * 查询支持的产品列表，失败
		 */
		public void onSkuDetailsError();
	}

	/**
	 * Receives the outcome of launchPurchaseFlow, delivered later through onActivityResult.
	 */
	public interface QueryCallback {

		/**
		 * 支付取消了
		 */
		public void onPurchaseCancelled(ProductDetails sku);

		/**
		 * 支付成功
		 */
		public void onPurchaseSucceeded(ProductDetails sku,
				String purchaseData, String dataSignature);

		/**
		 * 支付失败
		 */
		public void onPurchaseFailed(ProductDetails sku);

	}

	/**
	 * Remote billing interface; null until the connection callback runs and again after a
	 * disconnect.
	 */
	IInAppBillingService service;
	private String packageName;
	private ServiceConnection serviceConnection;

	/**
	 * Request of the flow in progress, holding the generated payload; onActivityResult only
	 * handles a result while this is non-null.
	 */
	private PurchaseRequest pendingPurchase;
	private QueryCallback purchaseListener;

	/**
	 * Stores the package name that every service call sends, then binds; a false return from
	 * bindService clears the connection and reports onSetupFailed at once, while success is
	 * reported later through BillingServiceConnection.
	 */
	public void connect(Context context, BillingCallback listener) {
		packageName = context.getPackageName();

		if (bindBillingService(context, listener)) {
			/* 绑定成功 */
		} else {
			/* 绑定失败 */
			serviceConnection = null;
			if (listener != null) {
				listener.onSetupFailed();
			}
		}
	}

	private boolean bindBillingService(Context context,
			BillingCallback listener) {
		serviceConnection = new BillingServiceConnection(listener);
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the intent to the Play Store package makes the bind target only that app's
		// billing service.
		serviceIntent.setPackage("com.android.vending");
		return context.bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/* 查询订阅历史记录*/
	public void queryPurchases(OwnedPurchasesCallback listener) {
		// Subscriptions only; one-time purchases need queryPurchasesAsync with "inapp".
		queryPurchasesAsync(listener, "subs");
	}
	
	/**查询购买历史记录*/
	public void queryPurchasesAsync(final OwnedPurchasesCallback listener,
			final String itemType) {

		// The remote call runs off the calling thread; the result or error is posted to the main
		// handler, so listeners run there.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Runnable notify = null;
				try {
					final ArrayList<PurchaseRecord> purchases = fetchPurchases(itemType);
					notify = new Runnable() {
						@Override
						public void run() {
							listener.onPurchasesReceived(purchases);
						}
					};
				} catch (Exception e) {
					e.printStackTrace();
					notify = new Runnable() {
						@Override
						public void run() {
							listener.onPurchasesError();
						}
					};
				}

				// With a null listener nothing is posted, though the query still runs.
				if (notify != null && listener != null) {
					WinkApplication.getMainHandler().post(notify);
				}
			}
		}.start();
	}

	/**
	 * 查询指定类型的购买历史记录
	 */
	private ArrayList<PurchaseRecord> fetchPurchases(String itemType)
			throws RemoteException, JSONException,
			InAppBillingStateErrorException {
		// 3 is the billing API version passed on every service call; the null continuation token
		// requests the first batch of owned items.
		Bundle ownedItems = service.getPurchases(3,
				packageName, itemType, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Any non-zero code becomes InAppBillingStateErrorException, which queryPurchasesAsync
		// turns into onPurchasesError.
		if (response != 0) {
			throw new InAppBillingStateErrorException();
		}
		ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
		ArrayList<String> itemIdList = ownedItems
		.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems
		.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (itemIdList != null && !itemIdList.isEmpty()) {
			// The data and signature lists are parallel; index is advanced when get runs, before
			// parse, so an entry that fails to parse is skipped without shifting later pairs, e.g.
			// if entry 0 fails, entry 1 still gets signature 1.
			int index = 0;
			for (final String json : itemIdList) {
				try {
					purchases.add(PurchaseRecord.parse(json,
							signatureList.get(index++)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return purchases;

	}

	/**
	 * 查询产品详情
	 */
	public void querySkuDetails(PurchaseCallback callback,
			ArrayList<String> skuList) {
		// Queries one-time ("inapp") products.
		querySkuDetailsAsync(callback, skuList, "inapp");
	}
	
	/**查询订阅类型产品详情*/
	public void querySubsSkuDetails(PurchaseCallback callback,
			ArrayList<String> skuList) {
		querySkuDetailsAsync(callback, skuList, "subs");
	}

	public void querySkuDetailsAsync(final PurchaseCallback callback,
			final ArrayList<String> skuList, final String itemType) {
		// Without a connected service no thread starts and no callback fires.
		if (service == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				super.run();
				Runnable notify = null;
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST",
						skuList);
				try {
					Bundle skuDetails = service.getSkuDetails(
							3, packageName, itemType, querySkus);
					int response = skuDetails
					.getInt("RESPONSE_CODE");
					// Only code 0 builds a success callback; entries that fail to parse are left
					// out of the list.
					if (response == 0) {
						ArrayList<String> detailsList = skuDetails
						.getStringArrayList("DETAILS_LIST");
						final ArrayList<ProductDetails> skus = new ArrayList<ProductDetails>();

						for (final String json : detailsList) {
							try {
								skus.add(ProductDetails.parse(json));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						notify = new Runnable() {
							@Override
							public void run() {
								callback.onSkuDetailsReceived(skus);
							}
						};
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// A non-zero code or a RemoteException leaves notify null, which turns into
				// onSkuDetailsError.
				notify = notify == null ? new Runnable() {
					@Override
					public void run() {
						callback.onSkuDetailsError();
					}
				} : notify;
				WinkApplication.getMainHandler().post(notify);
			}
		}.start();
	}

	/**
	 * 启动支付界面
	 */
	public void launchPurchaseFlow(Activity context, ProductDetails sku,
			QueryCallback callback) throws RemoteException,
			IntentSender.SendIntentException {
		// A fresh random UUID per purchase; Play returns it with the purchase and verifyPurchase
		// compares it.
		String developerPayload = generatePayload();
		// 1.通过产品id创建支付订单
		Bundle buyIntentBundle = service.getBuyIntent(
				3, packageName, sku.productId,
				sku.type, developerPayload);
		// 2. 成功创建产品订单
		if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
			// 3.启动Activity并返回结果
			PendingIntent pendingIntent = buyIntentBundle
			.getParcelable("BUY_INTENT");
			IntentSender sender = pendingIntent.getIntentSender();
			// Request code 1000 is what onActivityResult matches; the three zeros are the
			// flagsMask, flagsValues and extraFlags arguments.
			context.startIntentSenderForResult(sender,
					1000, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
			// Stored only after the intent starts; when the response code is not 0 nothing is
			// stored and no callback fires.
			pendingPurchase = new PurchaseRequest(sku, developerPayload);
			purchaseListener = callback;
		}
	}

	private String generatePayload() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns true when the result carries this helper's request code and a purchase is pending,
	 * so the Activity can tell it was handled; any other request returns false without side
	 * effects.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		if (1000 == requestCode
				&& pendingPurchase != null) {
			// Only RESULT_OK goes on to parse; any other result code is reported as cancelled,
			// passing the PurchaseRequest itself, which is a ProductDetails copy of the sku.
			if (Activity.RESULT_OK == resultCode) {
				try {
					handlePurchaseResult(data);
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed purchase JSON still counts as handled and is reported as a
					// failure.
					if (purchaseListener != null) {
						purchaseListener.onPurchaseFailed(pendingPurchase != null ? pendingPurchase.sku
								: null);
					}
					result = true;
				}
			} else {
				if (purchaseListener != null) {
					purchaseListener.onPurchaseCancelled(pendingPurchase);
				}
				result = true;
			}
		}
		return result;
	}

	private void handlePurchaseResult(Intent data) throws JSONException {
		// A missing extra defaults to 0 and is read as success; a non-zero code returns with no
		// callback from this method.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		if (responseCode == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data
			.getStringExtra("INAPP_DATA_SIGNATURE");
			// Throws JSONException on bad data, which onActivityResult turns into
			// onPurchaseFailed.
			PurchaseRecord purchase = PurchaseRecord.parse(purchaseData,
					dataSignature);

			if (verifyPurchase(pendingPurchase, purchase, purchaseData,
					dataSignature)) {
				if (purchaseListener != null) {
					purchaseListener.onPurchaseSucceeded(pendingPurchase.sku,
							purchaseData, dataSignature);
				}
			} else {
				purchaseListener.onPurchaseFailed(pendingPurchase.sku);
			}
		}
	}

	// 支付信息验证
	private boolean verifyPurchase(PurchaseRequest request,
			PurchaseRecord record, String purchaseData, String dataSignature) {
		Logger.logTagged("InAppBilling", "purch data json = " + purchaseData);
		Logger.logTagged("InAppBilling", "datasignature = " + dataSignature);
		// Only payload and product id are compared; a result carrying a different UUID from the
		// one made in launchPurchaseFlow fails even when the product matches.
		return request.developerPayload.equals(record.developerPayload)
		&& request.productId.equals(record.productId);
	}

	/**
	 * Returns the service response code, 0 on success, or -1 when the remote call throws.
	 */
	public int consumePurchase(PurchaseRecord purchase) {
		int res = -1;
		try {
			res = service.consumePurchase(3, packageName,
					purchase.purchaseToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Bridges the bind callbacks: stores the service stub and reports setup to the listener given
	 * to connect.
	 */
	class BillingServiceConnection implements ServiceConnection {

		private BillingCallback listener;

		BillingServiceConnection(BillingCallback listener) {
			this.listener = listener;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			BillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);
			if (listener != null) {
				listener.onSetupFinished();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, calls that use the service see null until the system reconnects
			// the binding.
			BillingHelper.this.service = null;
		}

	}
}
