/*
 * Obtains the advertising ID, first from a static cache, then from the "adid" entry of the "misc"
 * shared preferences. Failing both, it binds to the Google Play services identifier service and
 * calls it over raw Binder transactions. AdvertisingConnection hands the service binder from the
 * connection callback to the waiting caller through a one-slot queue, and AdvertisingInterface
 * marshals the calls. A fetched ID is stored in both caches, so later lookups skip the service.
 * getGoogleAdId blocks on that queue until the service connects, and service callbacks arrive on
 * the main thread, so calling it there would wait forever.
 */
package com.talrato.placey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {
	private final static class AdvertisingInterface implements IInterface {
		private IBinder binder;

		public AdvertisingInterface(IBinder pBinder) {
			binder = pBinder;
		}

		public IBinder asBinder() {
			return binder;
		}

		public String getId() throws RemoteException {
			if (binder == null)
				return "";
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id = "";
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The request carries only the interface token; the reply is read as an exception
				// header then a string, and any failure is swallowed so the ID stays empty.
				binder.transact(1, data, reply, 0);
				reply.readException();
				id = reply.readString();
			} catch (Exception e) {
			} finally {
				reply.recycle();
				data.recycle();
			}
			return id;
		}

		public boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
			if (binder == null)
				return false;
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			boolean limitAdTracking = false;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The flag is sent as an int, and a nonzero reply int means true; any failure
				// yields false.
				data.writeInt(flag ? 1 : 0);
				binder.transact(2, data, reply, 0);
				reply.readException();
				limitAdTracking = 0 != reply.readInt();
			} catch (Exception e) {
			} finally {
				reply.recycle();
				data.recycle();
			}
			return limitAdTracking;
		}
	}

	private static final class AdvertisingConnection implements ServiceConnection {
		boolean retrieved = false;
		/**
		 * A capacity of one is enough because the binder is passed once, from the connection
		 * callback to the single caller of getBinder.
		 */
		private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				this.queue.put(service);
			} catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}

		/**
		 * Only the first call waits for the binder; later calls return null at once, which
		 * AdvertisingInterface turns into empty results.
		 */
		public IBinder getBinder() throws InterruptedException {
			if (this.retrieved)
				return null;
			this.retrieved = true;
			return this.queue.take();
		}
	}

	/**
	 * Process-wide cache, where an empty value means the ID is not yet known.
	 */
	private static String adid = "";

	/**
	 * Never contacts the service: returns the cached or stored ID, or an empty string.
	 */
	public static String getGoogleAdIdImmediately(Context context) {
		if (null != adid && adid.length() > 0) {
			Log.d("AdvertisingIdClient", "return static adid:" + adid);
			return adid;
		}
		// Assigning the preference value here also fills the static cache for later calls.
		adid = context.getSharedPreferences("misc", Context.MODE_PRIVATE).getString("adid", "");
		if (adid != null && adid.length()>0) {
			Log.d("AdvertisingIdClient", "return misc adid:" + adid);
			return adid;
		}
		return "";
	}

	public static String getGoogleAdId(Context context) throws Exception {
		if (null != adid && adid.length() > 0) {
			Log.d("AdvertisingIdClient", "return static adid:" + adid);
			return adid;
		}
		adid = context.getSharedPreferences("misc", Context.MODE_PRIVATE).getString("adid", "");
		if (adid != null && adid.length()>0) {
			Log.d("AdvertisingIdClient", "return misc adid:" + adid);
			return adid;
		}
		
		// Throws NameNotFoundException when the Play Store package is absent, ending the lookup
		// before any binding.
		context.getPackageManager().getPackageInfo("com.android.vending", 0);

		AdvertisingConnection connection = new AdvertisingConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// If binding is refused, nothing is cached and an empty string is returned.
		if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			try {
				AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
				adid = adInterface.getId();
				// commit writes synchronously; an empty ID from a failed call is stored too, but
				// an empty value counts as missing on the next lookup.
				context.getSharedPreferences("misc", Context.MODE_PRIVATE).edit().putString("adid", adid).commit();
				return adid;
			} catch (Exception exception) {
				// Restores the interrupt status before rethrowing, so callers can still see the
				// interruption.
				if (exception instanceof InterruptedException)
					Thread.currentThread().interrupt();
				throw exception;
			} finally {
				// Unbinding in finally releases the service whether the call succeeded or threw.
				context.unbindService(connection);
			}
		} 
		return "";
	}
}
