/*
 * Opens the Hud screen under Robolectric and checks its window flags, brightness, look, speed and
 * icons. Each test first sets saved settings, a local hour and simulated GPS. One test runs both
 * Hud and FreeRoam to check that each shows a toast when the GPS provider is switched off and on.
 * The default time zone is reset after each test because Drive.atHour changes it for the whole
 * JVM.
 */
package com.valtevio.driverinformationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HudTest {
    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    @Test
    public void opensFullScreenWithSavedUnitBrightnessDayLookAndGpsOffIcon() {
        // Unit 1 shows as mph, and a saved brightness of 50 becomes the window's 0.5.
        Drive.config().edit().putInt("unit", 1).putInt("bright", 50).commit();
        Drive.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Noon gives the day look: white background and black speed.
        Drive.atHour(12);
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();

        WindowManager.LayoutParams window = hud.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0.5f, window.screenBrightness, 0.001f);
        assertEquals("mph", ((TextView) hud.findViewById(R.id.unit)).getText().toString());
        assertEquals(Color.WHITE, Drive.background(hud));
        assertEquals(Color.BLACK, ((TextView) hud.findViewById(R.id.speed)).getCurrentTextColor());
        assertEquals(R.drawable.ic_location_disabled_black_36dp,
                Drive.imageOf((ImageView) hud.findViewById(R.id.icon_location)));
    }

    @Test
    public void nightHourGivesDarkLookAndZeroBrightnessFollowsTheSystem() {
        // Nothing is saved here, so brightness stays at zero and the window keeps
        // BRIGHTNESS_OVERRIDE_NONE instead of a fixed level.
        Drive.atHour(0);
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();

        assertEquals(Color.BLACK, Drive.background(hud));
        assertEquals(Color.WHITE, ((TextView) hud.findViewById(R.id.speed)).getCurrentTextColor());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                hud.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void fixShowsSpeedInSavedUnitAndSlidesCompassAtSavedInterval() {
        Drive.config().edit().putInt("interval", 2).commit();
        Drive.grantLocation();
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();
        // The saved interval of 2 is requested from the GPS provider as 2000 ms.
        assertEquals(2000, Drive.gps().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        // 10 m/s in the default km/h unit is 36. The bearing change from 0 to 90 starts the
        // compass animation.
        Drive.fix(10, 90);

        assertEquals("36", ((TextView) hud.findViewById(R.id.speed)).getText().toString());
        assertEquals(R.drawable.ic_gps_fixed_black_36dp,
                Drive.imageOf((ImageView) hud.findViewById(R.id.icon_location)));
        assertNotNull(hud.findViewById(R.id.compass).getAnimation());
    }

    @Test
    public void nightIconTogglesTheLook() {
        Drive.atHour(12);
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();
        View night = hud.findViewById(R.id.icon_night);

        // Each tap flips the look, so two taps starting from day come back to a white background.
        night.performClick();
        assertEquals(Color.BLACK, Drive.background(hud));
        night.performClick();
        assertEquals(Color.WHITE, Drive.background(hud));
    }

    @Test
    public void colorIconCyclesTheSevenColorsAndWraps() {
        Drive.atHour(12);
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();
        TextView speed = hud.findViewById(R.id.speed);
        View color = hud.findViewById(R.id.icon_color);

        // Starting from the day look's black, the first tap gives white, the sixth gives dark grey
        // and the seventh gives black again. The cycle therefore holds seven colours.
        color.performClick();
        assertEquals(Color.WHITE, speed.getCurrentTextColor());
        for (int i = 0; i < 5; i++) {
            color.performClick();
        }
        assertEquals(Color.DKGRAY, speed.getCurrentTextColor());
        color.performClick();
        assertEquals(Color.BLACK, speed.getCurrentTextColor());
    }

    @Test
    public void gpsSwitchedOffOrOnShowsAToastOnBothScreens() {
        Drive.grantLocation();
        for (Class<? extends Activity> screen : Arrays.asList(Hud.class, FreeRoam.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();

            // The provider change reaches the screen through the main looper, so the looper is
            // idled before each toast is read.
            Drive.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gps disabled", ShadowToast.getTextOfLatestToast());
            Drive.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("gps enabled", ShadowToast.getTextOfLatestToast());
            // Each screen is paused and stopped before the next one is built, so only one screen
            // is active when the toasts are read.
            controller.pause().stop();
        }
    }
}
