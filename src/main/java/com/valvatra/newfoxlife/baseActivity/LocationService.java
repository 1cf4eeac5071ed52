/*
 * Bound service that starts a LocationHelper when created and keeps the last longitude and
 * latitude it reports. Clients read these values through the MyBinder returned by onBind, and the
 * helper is stopped in onDestroy.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brasavel.GPS.LocationHelper;

public class LocationService extends Service implements LocationHelper.OnGotLocationComplateListener
{
    private LocationHelper locationHelper;

    private double         lng  = 0d;
    private double         lat  = 0d;
    private MyBinder       binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        locationHelper = new LocationHelper(this);
        locationHelper.setOnGotLocationComplateListener(this);
        locationHelper.getLocation();
    }

    @Override
    public void onDestroy()
    {
        locationHelper.stopLocation();
        super.onDestroy();
    }

    @Override
    public void GotLocationComplate(double lng, double lat)
    {
        this.lng = lng;
        this.lat = lat;
    }

    public class MyBinder extends Binder
    {
        public double getLng()
        {
            // Zero counts as no fix yet. The getter then stores and returns a fixed fallback
            // value, which a later real fix overwrites; a genuine zero reading is also replaced.
            if (lng == 0)
            {
                lng = 103.908819;
            }
            return lng;
        }

        public double getLat()
        {
            if (lat == 0)
            {
                lat = 30.775842;
            }
            return lat;
        }
    }

}
