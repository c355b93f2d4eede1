package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play billing service interface. No store app is bound here, so
 * asInterface gives a service only when the binder itself holds one (a test's own).
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Non-local binders give null, not an AIDL proxy as usual.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }
    }
}
