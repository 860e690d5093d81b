/*
 * Pairs a product with the developer payload generated for its purchase, copying the product's
 * fields and also keeping the original instance as sku.
 */
package com.valvaro.wink.billing;

/**
 * 包含产品信息和开发者负载的请求对象
 * */
public class PurchaseRequest extends ProductDetails{
	
	public final String developerPayload;
	public final ProductDetails sku;
	
	public PurchaseRequest(ProductDetails sku, String developerPayload) {
		super(sku);
		this.developerPayload = developerPayload;
		this.sku = sku;
	}
	
	@Override
	public String toString() {
		return super.toString() + "developer payload is " + developerPayload;
	}

}
