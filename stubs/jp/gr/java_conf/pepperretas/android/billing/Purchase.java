/*
 * Stand-in for the billing client's purchase record: the item id that was bought.
 */
package jp.gr.java_conf.pepperretas.android.billing;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
