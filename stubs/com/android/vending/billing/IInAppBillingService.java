/*
 * Stand-in for the interface of Google Play's in-app billing service (API version 3), which the
 * Play Store app serves and which can't be had here. It holds the five calls the billing helper
 * makes; Stub.asInterface hands back the in-process service object.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// Only casts, so a binder that isn't an in-process service throws ClassCastException,
			// where AIDL's generated stub wraps it in a proxy.
			return (IInAppBillingService) binder;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
