/*
 * A full-screen driving dashboard that turns GPS fixes into the current speed, trip distances, max
 * and average speed, a sliding compass strip and an over-limit sound warning. The location
 * listener feeds updateLocation, which updates all these displays on each fix. A Timer posts a
 * message each minute to a main-thread Handler that refreshes the clock and elapsed time. Unit,
 * trip offsets, sound and interval come from the "config" preferences in onCreate. onStop saves
 * unit, trips and sound and removes updates, and onStart registers them again at the chosen
 * interval. Night mode recolours the views, chosen by hour at start and toggled by a button.
 */
package com.valtevio.driverinformationsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FreeRoam extends AppCompatActivity {
    /**
     * mElapsedTime counts minutes and starts at -1 so the first updateTime call in onCreate brings
     * it to 0; mUnit is a Converter code, mInterval indexes intervals, and mSpeedLimit is in
     * display units because it is compared with the truncated converted speed.
     */
    private int mElapsedTime = -1, mUnit, mInterval, mSpeedLimit;
    private boolean mIsSpeeding, mIsSoundOn = true, mNightMode, isConnecting;
    /**
     * mMaxSpeed is kept in m/s and mTrip is the metres driven since launch; mTripA and mTripB are
     * offsets, so each shown trip is offset plus mTrip.
     */
    private float mMaxSpeed, mTripA, mTripB, mTrip;
    /**
     * Number of over-limit fixes to skip before the warning sound may play again; speedingWarning
     * sets it to 5.
     */
    private int mCoolDown = 0;
    /**
     * Milliseconds between GPS updates, picked by mInterval; the stored default of 1 gives 1000
     * ms.
     */
    private int[] intervals = {500, 1000, 2000};
    /**
     * Last bearing in degrees, used as the start point of the next compass animation.
     */
    private float currentBearing;
    /**
     * Time of the previous fix in ms, 0 before the first fix after the updates start.
     */
    private long mLastFixTime;
    private Timer mTimer;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    private TextView currentTime, speedLimit, currentSpeed, unit, elapsedTime, tagAverageSpeed, averageSpeed, tagTripA,
            tripA, tagMaxSpeed, maxSpeed, tagTripB, tripB;
    private ImageView compass, arrow, separator1, separator2, iconLocation, iconSound, iconNight, iconExit, upArrow,
            downArrow;
    private RelativeLayout container;


    /**
     * Order matters here: views must be found before the limit is parsed and before
     * loadConfiguration, which writes the sound icon and trip text; the unit label and night
     * colours need the loaded unit and the found views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.roam_free);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.initViews();
        // The starting limit is read from the layout text, so that view must hold a plain integer
        // or parseInt throws.
        mSpeedLimit = Integer.parseInt(speedLimit.getText().toString());
        updateTime(); // mElapsedTime = 0
        // Loads unit, trip offsets, sound, interval and brightness; mInterval must be 0 to 2 for
        // onStart to index intervals.
        this.loadConfiguration();

        // The unit label is set only here, from the loaded unit.
        switch (mUnit) {
            case Converter.KMH:
                unit.setText(getString(R.string.kmh));
                break;
            case Converter.MPH:
                unit.setText(getString(R.string.mph));
                break;
            case Converter.KN:
                unit.setText(getString(R.string.knot));
                break;
        }

        // HOUR_OF_DAY runs 0 to 23, so 5 counts as night and 6 as day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 18 || hour < 6) {
            mNightMode = true;
            setNightModeOn(); // 6pm - 6am Night Mode
        } else {
            mNightMode = false;
            setNightModeOff(); // 6am - 6pm Day Mode
        }

        // The TimerTask runs on the Timer's own thread, so it only posts a message; this Handler,
        // created on the main thread in onCreate, does the view updates.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        updateTime();
                        break;
                    default:
                }
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                message.obj = System.currentTimeMillis();
                handler.sendMessage(message);
            }
        };
        mTimer = new Timer();
        // First tick after one minute, then every minute until onDestroy cancels it; each tick adds
        // one minute to the elapsed time.
        mTimer.schedule(task, 60 * 1000, 60 * 1000);

        // Stays true until the first fix, which switches the location icon to the fixed, blue
        // state; the disabled icon is shown only if GPS is off at this moment.
        isConnecting = true;
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            iconLocation.setImageResource(R.drawable.ic_location_disabled_black_36dp);
            iconLocation.setColorFilter(Color.RED);
        }
        // Registered in onStart and removed in onStop, so fixes arrive only while the activity is
        // visible.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (isConnecting) {
                    iconLocation.setImageResource(R.drawable.ic_gps_fixed_black_36dp);
                    iconLocation.setColorFilter(Color.BLUE);
                    isConnecting = false;
                }
                FreeRoam.this.updateLocation(location);
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(FreeRoam.this, provider + " "
                        + getString(R.string.provider_enabled), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(FreeRoam.this, provider + " "
                        + getString(R.string.provider_disabled), Toast.LENGTH_SHORT).show();
            }
        };
        // Setting an offset to -mTrip makes that trip read zero now and grow with later distance;
        // e.g. mTrip 1200 m gives offset -1200 and a sum of 0. Returning false leaves the long
        // click unconsumed.
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switch (v.getId()) {
                    case R.id.trip_a:
                        mTripA = -mTrip;
                        break;
                    case R.id.trip_b:
                        mTripB = -mTrip;
                }
                updateTrip();
                return false;
            }
        };
        tripA.setOnLongClickListener(longClick);
        tripB.setOnLongClickListener(longClick);
        // A plain tap only shows a toast; the reset itself needs a long click.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(FreeRoam.this, getString(R.string.trip_reset), Toast.LENGTH_SHORT)
                        .show();
            }
        };
        tripA.setOnClickListener(onClick);
        tripB.setOnClickListener(onClick);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // minTime comes from the chosen interval and minDistance is 0, so fixes arrive even when
        // standing still; without location permission the SecurityException is caught and no fixes
        // arrive.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    intervals[mInterval], 0, mLocationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        this.saveConfiguration();
        if (mLocationListener != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
                // Clearing this makes the first fix after a restart count one interval instead of
                // multiplying speed by the whole time the activity was stopped.
                mLastFixTime = 0;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Without this the Timer would keep posting minute messages after the activity is gone.
        mTimer.cancel();
        super.onDestroy();
    }

    // find views on the screen
    private void initViews() {
        container = findViewById(R.id.container);
        currentTime = findViewById(R.id.current_time);
        elapsedTime = findViewById(R.id.elapsed_time);
        compass = findViewById(R.id.compass);
        arrow = findViewById(R.id.compass_mask);
        speedLimit = findViewById(R.id.speed_limit);
        currentSpeed = findViewById(R.id.current_speed);
        unit = findViewById(R.id.unit);
        separator1 = findViewById(R.id.separator_1);
        upArrow = findViewById(R.id.up_arrow);
        downArrow = findViewById(R.id.down_arrow);

        separator2 = findViewById(R.id.separator_2);
        tagAverageSpeed = findViewById(R.id.tag_average_speed);
        averageSpeed = findViewById(R.id.average_speed);
        tagTripA = findViewById(R.id.tag_trip_a);
        tripA = findViewById(R.id.trip_a);
        tagMaxSpeed = findViewById(R.id.tag_max_speed);
        maxSpeed = findViewById(R.id.max_speed);
        tagTripB = findViewById(R.id.tag_trip_b);
        tripB = findViewById(R.id.trip_b);

        iconLocation = findViewById(R.id.icon_location);
        iconSound = findViewById(R.id.icon_sound);
        iconNight = findViewById(R.id.icon_night);
        iconExit = findViewById(R.id.icon_exit);
    }

    // update time
    private void updateTime() {
        // Called once from onCreate (-1 to 0) and then once per timer tick, so the value is whole
        // minutes since launch.
        mElapsedTime++;
        // 12-hour clock with AM/PM in English.
        SimpleDateFormat pattern = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        String current = pattern.format(System.currentTimeMillis());
        currentTime.setText(current);
        // e.g. 75 minutes gives "E/T 1:15"; minutes below 10 get a leading zero.
        int h = mElapsedTime / 60;
        int m = mElapsedTime % 60;
        current = "E/T " + h + ":" + (m < 10 ? "0" + m : m);
        elapsedTime.setText(current);
    }

    // update max speed && average speed
    private void updateMaxSpeed(float speed) {
        // The maximum is compared in m/s and converted only for display, so a unit change needs no
        // rescaling.
        if (speed > mMaxSpeed) {
            mMaxSpeed = speed;
            maxSpeed.setText(String.valueOf((int)
                    Converter.getSpeed(speed, mUnit)));
        }
        // Skipped while no minute has passed, which avoids dividing by zero, so the average first
        // appears after one minute.
        if (mElapsedTime > 0) {
            // Metres times 0.001 gives km, and minutes times 0.01667 gives hours; e.g. 30000 m
            // over 30 minutes gives 30 / 0.5001, about 60 km/h. Only this session's distance is
            // used, not the trip offsets.
            speed = mTrip * 0.001f / (mElapsedTime * 0.01667f); // km/h
            if (mUnit == Converter.MPH)
                speed *= 0.621371;
            else if (mUnit == Converter.KN)
                speed *= 0.53995;
            averageSpeed.setText(String.format(Locale.ENGLISH, "%.1f", speed));
        }
    }

    // update trip
    private void updateTrip() {
        // Each trip is its stored offset plus this session's metres, converted to the current unit
        // and shown with one decimal.
        float a = mTripA + mTrip;
        float b = mTripB + mTrip;
        a = Converter.getDistance(a, mUnit);
        b = Converter.getDistance(b, mUnit);
        tripA.setText(String.format(Locale.ENGLISH, "%.1f", a));
        tripB.setText(String.format(Locale.ENGLISH, "%.1f", b));
    }

    // update current location
    public void updateLocation(Location location) {
        // Android reports 0 when a fix carries no speed, so such fixes add no distance.
        float speed = location.getSpeed(); // meter/second
        // Truncated, not rounded, for both the display and the limit check; e.g. 13.9 m/s in km/h
        // is 50.04, shown as 50.
        int speedDisp = (int) Converter.getSpeed(speed, mUnit);
        currentSpeed.setText(String.valueOf(speedDisp));
        // Adds the m/s reading times the seconds since the previous fix; the first fix counts one
        // update interval.
        long time = location.getTime();
        mTrip += speed * (mLastFixTime == 0 ? intervals[mInterval] : time - mLastFixTime) / 1000f;
        // Kept for the next fix's gap; e.g. 20 m/s with fixes at 5000 and 6000 ms adds 20 m.
        mLastFixTime = time;
        this.updateMaxSpeed(speed);
        this.updateTrip();
        this.updateBearing(location.getBearing());
        // A warning sets the cooldown to 5, so the next five over-limit fixes only count it down
        // and the sound repeats on every sixth fix while speeding. With sound off, a zero cooldown
        // stays at zero.
        if (speedDisp > mSpeedLimit) {
            mIsSpeeding = true;
            currentSpeed.setTextColor(Color.RED);
            if (mIsSoundOn && mCoolDown == 0)
                speedingWarning();
            else if (mCoolDown > 0)
                --mCoolDown;
        }
        // Back under the limit, the text colour returns to the current theme and the cooldown
        // clears, so the next excess warns at once.
        if (mIsSpeeding && speedDisp <= mSpeedLimit) {
            mIsSpeeding = false;
            mCoolDown = 0;
            if (mNightMode)
                currentSpeed.setTextColor(ContextCompat.getColor(FreeRoam.this,
                        R.color.fontColorLight));
            else
                currentSpeed.setTextColor(ContextCompat.getColor(FreeRoam.this,
                        R.color.fontColorDark));
        }
    }

    // load saved configuration
    private void loadConfiguration() {
        final String KEY = "config";
        // Defaults apply on first launch: unit 0 is km/h, interval 1 is 1000 ms, and brightness 0
        // keeps the system setting.
        SharedPreferences sp = getSharedPreferences(KEY, MODE_PRIVATE);
        mUnit = sp.getInt("unit", 0);
        mTripA = sp.getFloat("tripA", 0);
        mTripB = sp.getFloat("tripB", 0);
        mIsSoundOn = sp.getBoolean("isSoundOn", true);
        if (!mIsSoundOn)
            iconSound.setImageResource(R.drawable.ic_volume_off_black_36dp);
        mInterval = sp.getInt("interval", 1);
        this.updateScreenBrightness(sp.getInt("bright", 0));
        // Shows the stored trip offsets right away, with mTrip still 0.
        this.updateTrip();
    }

    // click up and down arrow to adjust the speed limiter
    public void onArrowClick(View view) {
        // The limit moves in steps of 5 within 5 to 120; at either end a further press changes
        // nothing.
        switch (view.getId()) {
            case R.id.up_arrow:
                if (mSpeedLimit < 120) {
                    mSpeedLimit += 5;
                    speedLimit.setText(String.valueOf(mSpeedLimit));
                }
                break;
            case R.id.down_arrow:
                if (mSpeedLimit > 5) {
                    mSpeedLimit -= 5;
                    speedLimit.setText(String.valueOf(mSpeedLimit));
                }
                break;
        }
    }

    // click control buttons
    public void onControlButtonClick(View view) {
        switch (view.getId()) {
            case R.id.icon_night:
                // The flag is flipped after recolouring; updateLocation reads it to pick the text
                // colour when speeding ends.
                if (mNightMode) { // Night Mode On
                    setNightModeOff();
                    mNightMode = false;
                } else { // Night Mode Off
                    setNightModeOn();
                    mNightMode = true;
                }
                break;
            case R.id.icon_sound:
                // Only affects later warnings; a sound already playing runs to its end.
                if (mIsSoundOn) {
                    mIsSoundOn = false;
                    iconSound.setImageResource(R.drawable.ic_volume_off_black_36dp);
                } else {
                    mIsSoundOn = true;
                    iconSound.setImageResource(R.drawable.ic_volume_up_black_36dp);
                }
                break;
            case R.id.icon_exit:
                // Finishing passes through onStop, so the configuration is still saved.
                this.finish();
                break;
        }
    }

    // set Night Mode On
    private void setNightModeOn() {
        iconNight.setImageResource(R.drawable.ic_brightness_3_black_36dp);
        container.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBackground));
        int color = ContextCompat.getColor(this, R.color.fontColorLight);
        compass.setColorFilter(color);
        arrow.setColorFilter(color);
        elapsedTime.setTextColor(color);
        currentTime.setTextColor(color);
        currentSpeed.setTextColor(color);
        unit.setTextColor(color);
        speedLimit.setTextColor(color);
        // setCompoundDrawables draws only with bounds already set, hence setBounds to the
        // drawable's minimum size.
        Drawable drawable = ContextCompat.getDrawable(this,
                R.drawable.ic_error_outline_white_36dp);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        speedLimit.setCompoundDrawables(drawable, null, null, null);
        tagAverageSpeed.setTextColor(color);
        tagMaxSpeed.setTextColor(color);
        tagTripA.setTextColor(color);
        tagTripB.setTextColor(color);
        averageSpeed.setTextColor(color);
        maxSpeed.setTextColor(color);
        tripA.setTextColor(color);
        tripB.setTextColor(color);
        upArrow.setImageResource(R.drawable.ic_add_circle_outline_white_48dp);
        downArrow.setImageResource(R.drawable.ic_remove_circle_outline_white_48dp);
        separator1.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBackground));
        separator2.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBackground));
        iconNight.setColorFilter(color);
        iconSound.setColorFilter(color);
        iconExit.setColorFilter(color);
    }

    // set Night Mode Off
    private void setNightModeOff() {
        // Mirror of setNightModeOn with dark text on a light background; both must touch the same
        // views or a toggle leaves colours from the other mode.
        iconNight.setImageResource(R.drawable.ic_brightness_5_black_36dp);
        container.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBackground));
        int color = ContextCompat.getColor(this, R.color.fontColorDark);
        compass.setColorFilter(color);
        arrow.setColorFilter(color);
        elapsedTime.setTextColor(color);
        currentTime.setTextColor(color);
        currentSpeed.setTextColor(color);
        unit.setTextColor(color);
        speedLimit.setTextColor(color);
        Drawable drawable = ContextCompat.getDrawable(this,
                R.drawable.ic_error_outline_black_36dp);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        speedLimit.setCompoundDrawables(drawable, null, null, null);
        tagAverageSpeed.setTextColor(color);
        tagMaxSpeed.setTextColor(color);
        tagTripA.setTextColor(color);
        tagTripB.setTextColor(color);
        averageSpeed.setTextColor(color);
        maxSpeed.setTextColor(color);
        tripA.setTextColor(color);
        tripB.setTextColor(color);
        upArrow.setImageResource(R.drawable.ic_add_circle_outline_black_48dp);
        downArrow.setImageResource(R.drawable.ic_remove_circle_outline_black_48dp);
        separator1.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        separator2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        iconNight.setColorFilter(color);
        iconSound.setColorFilter(color);
        iconExit.setColorFilter(color);
    }

    // speed warning
    private void speedingWarning() {
        // A new player per warning, released in its completion listener so repeated warnings do
        // not hold players.
        MediaPlayer sound = MediaPlayer.create(FreeRoam.this, R.raw.speeding);
        sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        sound.start();
        mCoolDown = 5;
    }

    // save configuration when activity stopped
    private void saveConfiguration() {
        final String KEY = "config";
        SharedPreferences.Editor ed = getSharedPreferences(KEY, MODE_APPEND).edit();
        ed.putInt("unit", mUnit);
        // Offsets are stored with this session's distance folded in, so the next launch, starting
        // at mTrip 0, shows the same totals.
        ed.putFloat("tripA", mTripA + mTrip);
        ed.putFloat("tripB", mTripB + mTrip);
        ed.putBoolean("isSoundOn", mIsSoundOn);
        ed.apply();
    }

    // update bearing with animation
    private void updateBearing(float newBearing) {
        // A full 360 degrees maps to a third of the compass view's width; e.g. 90 degrees gives
        // 0.0833, and the negative sign slides the strip left.
        float currentPoint = currentBearing / 360 * 0.333f;
        float newPoint = newBearing / 360 * 0.333f;
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -currentPoint,
                TranslateAnimation.RELATIVE_TO_SELF, -newPoint,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);
        // The animation runs from the old to the new position over 800 ms, and setFillAfter keeps
        // the strip at the end point until the next fix.
        animation.setDuration(800);
        animation.setFillAfter(true);
        compass.startAnimation(animation);
        currentBearing = newBearing;
    }

    // update screen brightness
    private void updateScreenBrightness(int brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A stored 0 hands brightness back to the system; otherwise it is a percent, e.g. 50
        // gives 0.5.
        if (brightness == 0) { // use system settings
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else
            params.screenBrightness = 0.01f * brightness;
        // Changed attributes take effect only once they are set back on the window.
        getWindow().setAttributes(params);
    }
}
