/*
 * Stand-in for the Market in-app billing client, which cannot be had here: see BillingService.
 */
package ar.com.lorvabex.xbox.pro.logic.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers on the UI thread, through the Handler given to it.
 */
public abstract class PurchaseObserver {

	private final Activity activity;
	final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	protected Activity getActivity() {
		return activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
