/*
 * Stand-in for the Market in-app billing client, which cannot be had here: see BillingService.
 */
package ar.com.lorvabex.xbox.pro.logic.billing;

import java.util.function.Consumer;

/**
 * Hands the billing answers to the registered observer on its Handler's thread.
 */
public class ResponseHandler {

	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	static synchronized void post(Consumer<PurchaseObserver> answer) {
		final PurchaseObserver to = observer;
		if (to != null)
			to.handler.post(() -> answer.accept(to));
	}
}
