/*
 * Declares paired setup and teardown hooks for in-app billing.
 */
package com.pelmelin.nativefeatures;

public interface InAppBillingInterface {
	public void onCreateInAppBilling();
	public void onDestroyInAppBilling();
}
