/*
 * Tests LocationService against Robolectric's location manager. Each simulated GPS fix reaches the
 * service through its helper and is read back through the binder that onBind returns. A second fix
 * must not replace the first. A service destroyed before any fix must leave no update listener
 * registered.
 */
package com.valvatra.newfoxlife.baseActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.valvatra.newfoxlife.FoxTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** LocationService asks LocationHelper for a fix; its binder hands the fix to the screens. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	private static Location fix(double lng, double lat) {
		// A GPS-provider fix with the given coordinates and the current time.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void reportsTheFirstDeliveredFix() {
		// Location permissions are granted before the service is created, since it starts
		// listening when it is set up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationService service = Robolectric.setupService(LocationService.class);
		LocationService.MyBinder binder = (LocationService.MyBinder) service.onBind(new Intent());
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));

		lm.simulateLocation(fix(104.06, 30.67));
		// Gives the main looper time to deliver the fix to the listener.
		FoxTestSupport.idleFor(50);
		assertEquals(104.06, binder.getLng(), 1e-9);
		assertEquals(30.67, binder.getLat(), 1e-9);

		// The helper stops listening after its first fix.
		lm.simulateLocation(fix(1.5, 2.5));
		FoxTestSupport.idleFor(50);
		assertEquals(104.06, binder.getLng(), 1e-9);

		// A service destroyed before any fix stops listening too.
		Robolectric.buildService(LocationService.class).create().destroy();
		assertEquals(0, lm.getLocationUpdateListeners().size());
	}
}
