// Stand-in for the Play Store's in-app billing service interface (billing API v3), reached by binding the store's service.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** The calls the IAB helper makes on the store. */
public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub {
		/** The store app does not run on this host: the bound binder (none here) leads to the store in this process. */
		public static IInAppBillingService asInterface(IBinder obj) {
			return InAppBillingService.STORE;
		}
	}
}
