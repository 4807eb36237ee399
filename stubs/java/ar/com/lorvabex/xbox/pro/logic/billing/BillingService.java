/*
 * Stand-in for the Market in-app billing service, which cannot be had here. It answers as the
 * Market does for a user who has bought nothing: a purchase request is cancelled by the user, and
 * restoring transactions succeeds with no purchase to restore.
 */
package ar.com.lorvabex.xbox.pro.logic.billing;

import android.content.Context;

public class BillingService {

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	/**
	 * Ignores the context, which the sample's service attaches as its own.
	 */
	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.post(o -> o.onBillingSupported(true));
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		ResponseHandler.post(o -> o.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED));
		return true;
	}

	public boolean restoreTransactions() {
		RestoreTransactions request = new RestoreTransactions();
		ResponseHandler.post(o -> o.onRestoreTransactionsResponse(request, Consts.ResponseCode.RESULT_OK));
		return true;
	}
}
