/*
 * Lists the purchases Play reported as still held. It keeps the caller's list object itself, so
 * later changes to that list show through.
 */
package com.evremex.morningtecsdk.MtJPSDK.Utils.iabutil;

import java.util.List;

/**
 * Google Play仍然持有（未消耗）的购买
 */
public class Inventory {

	private final List<Purchase> purchases;

	public Inventory(List<Purchase> purchases) {
		this.purchases = purchases;
	}

	public int getLeftPurchasesSize() {
		return purchases.size();
	}

	public List<Purchase> getAllLeftPurchases() {
		return purchases;
	}
}
