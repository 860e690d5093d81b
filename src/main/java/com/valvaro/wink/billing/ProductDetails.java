/*
 * Immutable description of one Play billing product, built by parse from a JSON entry of a details
 * list or copied from another instance. parse requires every key it reads and throws JSONException
 * when one is missing or not convertible, which lets BillingHelper skip that entry.
 * priceAmountMicros holds the price times one million, e.g. 1990000 for 1.99.
 */
package com.valvaro.wink.billing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

	public static ProductDetails parse(String json) throws JSONException {
		JSONObject object = new JSONObject(json);

		String productId = object.getString("productId");
		String type = object.getString("type");
		String price = object.getString("price");
		String title = object.getString("title");
		String description = object.getString("description");
		String priceCurrencyCode = object.getString("price_currency_code");
		int priceAmountMicros = object.getInt("price_amount_micros");

		return new ProductDetails(productId, type, price, priceAmountMicros,
				priceCurrencyCode, title, description);
	}

	private static final Map<String, ProductDetails> registry = new LinkedHashMap<String, ProductDetails>();

	public final String description;
	public final String productId;
	public final int priceAmountMicros;
	public final String priceCurrencyCode;
	public final String price;
	public final String title;
	public final String type;

	/**
	 * Copy constructor that lets PurchaseRequest carry the same product fields.
	 */
	public ProductDetails(ProductDetails sku) {
		this.price = sku.price;
		this.priceAmountMicros = sku.priceAmountMicros;
		this.priceCurrencyCode = sku.priceCurrencyCode;
		this.title = sku.title;
		this.description = sku.description;
		this.type = sku.type;
		this.productId = sku.productId;
	}

	private ProductDetails(String productId, String type, String price,
			int priceAmountMicros, String priceCurrencyCode, String title,
			String description) {
		this.productId = productId;
		this.type = type;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
		this.title = title;
		this.description = description;
	}

	@Override
	public String toString() {
		return "product id is " + productId + "\r\ntitle is " + title
				+ "\r\nprice is " + price + "\r\n";
	}

}
