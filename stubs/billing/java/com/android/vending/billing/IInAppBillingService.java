/*
 * Stand-in for the Play in-app billing service's interface (version 3), written as the AIDL tool would make it
 * from IInAppBillingService.aidl, with only the calls BillingManager makes. The transaction codes
 * are the service's own.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the four billing calls across a Binder: asInterface hands back the local object when the
 * binder belongs to this process, and otherwise wraps the binder in Proxy, which writes the
 * version, the package name and the string arguments, while Stub.onTransact reads them in that
 * order and calls the method. Unlike the Play service's full interface, there is no getSkuDetails,
 * so its code, FIRST_CALL_TRANSACTION + 1, goes to Binder's own onTransact, which returns false
 * for it.
 */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService)
				return (IInAppBillingService) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code != TRANSACTION_isBillingSupported && code != TRANSACTION_getBuyIntent && code != TRANSACTION_getPurchases && code != TRANSACTION_consumePurchase)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			reply.writeNoException();
			if (code == TRANSACTION_isBillingSupported)
				reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
			else if (code == TRANSACTION_consumePurchase)
				reply.writeInt(consumePurchase(apiVersion, packageName, data.readString()));
			else
				writeBundle(reply, code == TRANSACTION_getBuyIntent
						? getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString())
						: getPurchases(apiVersion, packageName, data.readString(), data.readString()));
			return true;
		}

		private static void writeBundle(Parcel reply, Bundle bundle) {
			if (bundle == null) {
				reply.writeInt(0);
			} else {
				reply.writeInt(1);
				bundle.writeToParcel(reply, 0);
			}
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel reply = call(TRANSACTION_isBillingSupported, apiVersion, packageName, type);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				return readBundle(call(TRANSACTION_getBuyIntent, apiVersion, packageName, sku, type, developerPayload));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				return readBundle(call(TRANSACTION_getPurchases, apiVersion, packageName, type, continuationToken));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel reply = call(TRANSACTION_consumePurchase, apiVersion, packageName, purchaseToken);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			/** Sends the version, the package name and the string arguments; the caller recycles the reply. */
			private Parcel call(int code, int apiVersion, String packageName, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					for (String arg : args)
						data.writeString(arg);
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private static Bundle readBundle(Parcel reply) {
				try {
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
