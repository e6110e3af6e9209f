package com.valtevio.driverinformationsystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** What the user and the device do around the screens under test: saved settings, the hour, GPS. */
final class Drive {
    private Drive() {
    }

    static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Moves the default time zone so that the local hour is now {@code hour}. */
    static void atHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600 * 1000, "test"));
    }

    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** One second later, at the default update interval, a GPS fix at the given speed (m/s) and bearing. */
    static void fix(float speed, float bearing) {
        SystemClock.sleep(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
        ShadowChoreographer.setPaused(true); // the compass animation's frames leave the clock alone
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour of the screen's background, which the day and night looks set. */
    static int background(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.container).getBackground()).getColor();
    }

    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
