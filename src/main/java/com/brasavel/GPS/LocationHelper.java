/*
 * Reports device coordinates to one registered listener, first from a cached fix if one exists and
 * then from the first live update. getLocation fills the shared locationManager field and
 * registers the single locationListener for network and GPS. That listener unregisters itself
 * after its first fix, and stopLocation removes it otherwise. With no cached fix and no update,
 * the listener is never called.
 */
package com.brasavel.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 定位：经 Android 的 LocationManager 取得一次位置，通过监听器报告经度、纬度。
 * 
 * getLocation() 先报告已知的最后位置（有的话），再向网络定位和 GPS 请求更新；
 * 第一次收到新位置时报告并停止更新；未收到时由 stopLocation() 停止。
 */
public class LocationHelper {

	/**
	 * 取得位置时回调，经度在前，纬度在后。
	 */
	public interface OnGotLocationComplateListener {
		void GotLocationComplate(double lng, double lat);
	}

	/**
	 * Updates are requested at most every 2000 ms with no distance threshold, although only the
	 * first one is used.
	 */
	private static final long MIN_TIME = 2000;
	private static final float MIN_DISTANCE = 0;

	private Context context;
	private LocationManager locationManager;
	private OnGotLocationComplateListener onGotLocationComplateListener;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Removing the shared listener stops updates from both providers at once.
			locationManager.removeUpdates(this);
			gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationHelper(Context context) {
		this.context = context;
	}

	public void setOnGotLocationComplateListener(OnGotLocationComplateListener listener) {
		this.onGotLocationComplateListener = listener;
	}

	/**
	 * 开始定位，须在有 Looper 的线程（如主线程）调用。
	 */
	public void getLocation() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

		for (String provider : providers) {
			// Network is tried before GPS, and the loop stops at the first provider with a cached
			// fix, so at most one cached fix is reported.
			if (locationManager.getAllProviders().contains(provider)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					gotLocation(last);
					break;
				}
			}
		}

		// Both providers are registered even after a cached fix was reported, so the listener can
		// be called twice: once from the cache and once live.
		for (String provider : providers) {
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
			}
		}
	}

	/**
	 * 停止位置更新，使用者销毁时调用。
	 */
	public void stopLocation() {
		// locationManager is null until getLocation runs, so calling this first does nothing.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	private void gotLocation(Location location) {
		Log.i("FrameworkTag", "定位：" + location.getLongitude() + "," + location.getLatitude());
		if (onGotLocationComplateListener != null) {
			onGotLocationComplateListener.GotLocationComplate(location.getLongitude(), location.getLatitude());
		}
	}
}
