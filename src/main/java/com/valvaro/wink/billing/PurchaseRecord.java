package com.valvaro.wink.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON, the store's signature and the fields read from
 * the JSON.
 */
public class PurchaseRecord {

	public final String originalJson;
	public final String signature;
	public final String productId;
	public final String developerPayload;
	public final String purchaseToken;

	private PurchaseRecord(String originalJson, String signature, JSONObject object) {
		this.originalJson = originalJson;
		this.signature = signature;
		this.productId = object.optString("productId");
		this.developerPayload = object.optString("developerPayload");
		this.purchaseToken = object.optString("purchaseToken");
	}

	public static PurchaseRecord parse(String json, String signature) throws JSONException {
		return new PurchaseRecord(json, signature, new JSONObject(json));
	}
}
