/*
 * Shows a full-screen, always-on speed display driven by GPS fixes, with a compass strip that
 * slides to each new heading. onCreate wires the views, reads unit, update interval and brightness
 * from the "config" preferences that Settings writes, and picks a day or night look from the
 * current hour. The location listener built in onCreate is registered in onStart with the chosen
 * interval and removed in onStop. Each fix goes through updateLocation, which shows the converted
 * speed and animates the strip from the previous bearing to the new one.
 */
package com.valtevio.driverinformationsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Page showing HUD information.
 */
public class Hud extends AppCompatActivity {
    public static final String TAG = "HUD";

    /**
     * Minimum time between GPS updates in milliseconds, indexed by mInterval; the stored index
     * must be 0, 1 or 2, so the default 1 gives 1000 ms.
     */
    private int[] intervals = {500, 1000, 2000};
    /**
     * Text and compass tints that pickColor cycles through; index 0 (black) is the day default and
     * index 1 (white) the night default.
     */
    private int[] colors = {Color.BLACK, Color.WHITE, Color.BLUE, Color.RED,
            Color.GREEN, Color.MAGENTA, Color.DKGRAY};

    private RelativeLayout mContainer;
    private TextView tvSpeed;
    private TextView tvUnit;
    private ImageView iconLocation;
    private ImageView iconNight;
    private ImageView iconColor;
    private ImageView compass;
    private ImageView compassMask;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private int mUnit; //0 for km/h, 1 for mp/h, 2 for knots
    private int mInterval; //0 for 0.5s, 1 for 1s, 2 for 2s
    /**
     * Index into colors, not a colour value itself; it is kept across day/night switches.
     */
    private int mColor;
    private boolean nightMode;

    /**
     * Bearing the strip was last moved to; it starts at 0, so the first animation slides from
     * north.
     */
    private float currentBearing;
    /**
     * True until the first fix arrives, so the location icon is swapped only once.
     */
    private boolean isConnecting; //whether is connecting with satellite

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.hud);
        // Views and the location manager must exist before the unit label, night-mode look and
        // provider check below use them.
        initView();
        loadConfiguration();

        //Set unit
        switch (mUnit) {
            // If the stored unit matches none of these cases, the label keeps whatever text the
            // layout gives it.
            case Converter.KMH:
                tvUnit.setText(getString(R.string.kmh));
                break;
            case Converter.MPH:
                tvUnit.setText(getString(R.string.mph));
                break;
            case Converter.KN:
                tvUnit.setText(getString(R.string.knot));
                break;
        }

        //Set night mode.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night covers hours 18 through 23 and 0 through 5, so 5 is night and 6 is day; mColor is
        // set first because the night and day setters read colors[mColor].
        if (hourOfDay >= 18 || hourOfDay < 6) {
            mColor = 1;
            nightMode = true;
            setNightModeOn();
        } else {
            mColor = 0;
            setNightModeOff();
        }

        isConnecting = true;
        //Make sure the provider is enabled. If not, prompt user.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            iconLocation.setImageResource(R.drawable.ic_location_disabled_black_36dp);
            iconLocation.setColorFilter(Color.RED);
        }

        //Listen for location update
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (isConnecting) {
                    //Set the icon to show that it has connected to satellite.
                    iconLocation.setImageResource(R.drawable.ic_gps_fixed_black_36dp);
                    iconLocation.setColorFilter(Color.BLUE);
                    isConnecting = false;
                }
                updateLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(Hud.this,
                        provider + " " + getString(R.string.provider_enabled), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(Hud.this,
                        provider + " " + getString(R.string.provider_disabled), Toast.LENGTH_SHORT)
                        .show();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // A minimum distance of 0 means updates come on time even when stationary; without
            // location permission the SecurityException is only printed and no speed is ever
            // shown.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    intervals[mInterval], 0, mLocationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLocationListener != null) {
            try {
                // Pairs with the request in onStart so GPS stops while the page is not visible and
                // resumes when it returns.
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update UI with latest location information.
     *
     * @param location new location
     */
    private void updateLocation(Location location) {
        //Change the unit and update UI
        tvSpeed.setText(String.valueOf(
                (int) Converter.getSpeed(location.getSpeed(), mUnit)));
        // The speed above is cut to a whole number, so 27.9 in the chosen unit shows as 27; the
        // bearing then moves the compass.
        updateBearing(location.getBearing());
    }

    /**
     * Get saved configuration
     */
    private void loadConfiguration() {
        // Same preference file Settings saves to; the defaults mean unit 0, interval index 1 and
        // brightness 0, which follows the system setting.
        SharedPreferences perf = getSharedPreferences("config", MODE_PRIVATE);
        mUnit = perf.getInt("unit", 0);
        mInterval = perf.getInt("interval", 1);
        updateScreenBrightness(perf.getInt("bright",0));
    }

    /**
     * Set UI to night mode look
     */
    private void setNightModeOn() {
        iconNight.setImageResource(R.drawable.ic_brightness_3_black_36dp);

        mContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBackground));
        iconNight.setColorFilter(ContextCompat.getColor(this, R.color.fontColorLight));
        iconColor.setColorFilter(ContextCompat.getColor(this, R.color.fontColorLight));
        // The current colour index is reapplied, so a colour chosen with pickColor survives a
        // switch between day and night.
        int color = colors[mColor];
        changeColor(color);

    }

    private void setNightModeOff() {
        iconNight.setImageResource(R.drawable.ic_brightness_5_black_36dp);

        mContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBackground));
        iconNight.setColorFilter(ContextCompat.getColor(this, R.color.fontColorDark));
        iconColor.setColorFilter(ContextCompat.getColor(this, R.color.fontColorDark));
        int color = colors[mColor];
        changeColor(color);
    }

    /**
     * Called when night mode switch is clicked.
     *
     * @param v the switch icon
     */
    public void changeNightMode(View v) {
        // The flag is flipped after the look changes, so it always records the look now on screen.
        if (nightMode) {
            setNightModeOff();
            nightMode = false;
        } else {
            setNightModeOn();
            nightMode = true;
        }
    }

    /**
     * Called when color picker switch is clicked.
     *
     * @param v the switch icon
     */
    public void pickColor(View v) {
        // Wraps around: with seven colours, index 6 goes back to 0.
        if (mColor == colors.length - 1)
            mColor = 0;
        else
            mColor++;
        changeColor(colors[mColor]);
    }

    /**
     * Change the color of these text or font.
     *
     * @param color the color to change to.
     */
    private void changeColor(int color) {
        tvSpeed.setTextColor(color);
        tvUnit.setTextColor(color);
        // The strip and its mask are tinted together so the compass reads as one colour.
        compass.setColorFilter(color);
        compassMask.setColorFilter(color);
    }

    private void initView() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mContainer = findViewById(R.id.container);
        tvSpeed = findViewById(R.id.speed);
        tvUnit = findViewById(R.id.unit);
        iconLocation = findViewById(R.id.icon_location);
        iconNight = findViewById(R.id.icon_night);
        iconColor = findViewById(R.id.icon_color);
        compass = findViewById(R.id.compass);
        compassMask = findViewById(R.id.compass_mask);
    }

    /**
     * Slide the compass strip to the new heading.
     *
     * @param bearing new heading.
     */
    private void updateBearing(float bearing) {
        //Compass translates 0.333 of its length when bearing changes 360
        float fromPoint = currentBearing / 360 * 0.333f;
        // The strip moves one third of its own width per full turn; a bearing of 90 gives 90 / 360
        // * 0.333 = 0.083, negated so it slides left. Going from 350 to 10 moves back across
        // nearly the whole range instead of wrapping.
        float toPoint = bearing / 360 * 0.333f;

        // X offsets are fractions of the compass view's own width; Y stays fixed at 0 pixels.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -fromPoint,
                Animation.RELATIVE_TO_SELF, -toPoint,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f);

        animation.setDuration(800);
        // Keeps the strip at its end position; without it the strip snaps back to offset 0 after
        // the 800 ms animation.
        animation.setFillAfter(true);
        compass.startAnimation(animation);
        // Stored so the next fix animates from where this one ended.
        currentBearing = bearing;
    }

    /**
     * Update screen brightness.
     *
     * @param bright brightness value in range [0-100]
     */
    private void updateScreenBrightness(int bright) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (bright == 0) {
            //If the brightness is set 0, it will automatically adjust to current system brightness
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // Window brightness runs from 0 to 1, so a saved value of 50 becomes 0.5.
            lp.screenBrightness = bright * (1f / 100f);
        }
        getWindow().setAttributes(lp);
    }
}
