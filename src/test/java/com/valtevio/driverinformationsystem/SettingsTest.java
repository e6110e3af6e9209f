/*
 * Opens the Settings screen under Robolectric and checks how it shows and edits the saved unit,
 * interval, brightness and trips. Trips are stored in metres and shown in the selected unit, so
 * changing the unit reshows them. Confirm writes every choice to the shared preferences, where a
 * Hud opened afterwards picks them up. Cancel writes nothing.
 */
package com.valtevio.driverinformationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Idles the main looper after setup, so that work posted during creation, such as spinner
     * selection callbacks, has run before a test reads the views.
     */
    private static Settings open() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static String text(Settings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static float brightness(Settings settings) {
        return settings.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void opensWithSavedUnitIntervalAutoBrightnessAndTripsInTheUnit() {
        // Bright 0 means automatic brightness. 1609 m is 1.609 km, which times 0.62 is about 0.998
        // mi, shown as 1.0. 3218 m gives about 1.995 mi, shown as 2.0.
        Drive.config().edit().putInt("unit", 1).putInt("interval", 2).putInt("bright", 0)
                .putFloat("tripA", 1609).putFloat("tripB", 3218).commit();
        Settings settings = open();

        // The saved unit and interval codes are the spinners' positions.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinner_unit)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_interval)).getSelectedItemPosition());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox)).isChecked());
        assertFalse(settings.findViewById(R.id.seekBar).isEnabled());
        assertEquals("1.0 mi", text(settings, R.id.trip_a));
        assertEquals("2.0 mi", text(settings, R.id.trip_b));
    }

    @Test
    public void nothingSavedShowsAndKeepsTheOneSecondIntervalOfTheScreens() {
        Settings settings = open();
        // With nothing saved, the interval spinner shows 1 s, and confirm writes 1, the value the
        // screens use by default.
        assertEquals("1 s", ((Spinner) settings.findViewById(R.id.spinner_interval)).getSelectedItem());

        settings.findViewById(R.id.button_confirm).performClick();
        assertEquals(1, Drive.config().getInt("interval", -1));
    }

    @Test
    public void changingTheUnitReshowsTheTrips() {
        Drive.config().edit().putFloat("tripA", 1000).commit();
        Settings settings = open();
        assertEquals("1.0 km", text(settings, R.id.trip_a));

        ((Spinner) settings.findViewById(R.id.spinner_unit)).setSelection(2);
        // The selection listener runs from the main looper. In knots, 1 km times 0.54 is 0.54,
        // shown as 0.5 nmi.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.5 nmi", text(settings, R.id.trip_a));
    }

    @Test
    public void brightnessBarAppliesAndAutoReturnsToTheSystem() {
        Settings settings = open();
        SeekBar bar = settings.findViewById(R.id.seekBar);
        CheckBox auto = settings.findViewById(R.id.checkbox);

        // With nothing saved, auto is on, so this click turns it off. The bar then starts at 50
        // and applies 0.5 at once, and later moves of the bar apply straight away.
        auto.performClick();
        assertTrue(bar.isEnabled());
        assertEquals(50, bar.getProgress());
        assertEquals(0.5f, brightness(settings), 0.001f);
        bar.setProgress(80);
        assertEquals(0.8f, brightness(settings), 0.001f);

        // Turning auto back on disables the bar and hands brightness back to the system.
        auto.performClick();
        assertFalse(bar.isEnabled());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(settings), 0f);
    }

    @Test
    public void resetZeroesThatTrip() {
        Drive.config().edit().putFloat("tripA", 1000).putFloat("tripB", 2000).commit();
        Settings settings = open();

        // Each reset zeroes only its own trip.
        settings.findViewById(R.id.button_reset_a).performClick();
        assertEquals("0.0 km", text(settings, R.id.trip_a));
        assertEquals("2.0 km", text(settings, R.id.trip_b));
        settings.findViewById(R.id.button_reset_b).performClick();
        assertEquals("0.0 km", text(settings, R.id.trip_b));
    }

    @Test
    public void confirmSavesAllForHudAndCancelSavesNothing() {
        Settings cancelled = open();
        ((Spinner) cancelled.findViewById(R.id.spinner_unit)).setSelection(2);
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Preferences start empty in each Robolectric test, and they stay empty because cancel
        // writes nothing.
        assertTrue(Drive.config().getAll().isEmpty());

        Drive.config().edit().putFloat("tripA", 1000).commit();
        // This time the choices are unit mph, interval position 0, manual brightness 70 and a
        // reset trip A.
        Settings settings = open();
        ((Spinner) settings.findViewById(R.id.spinner_unit)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_interval)).setSelection(0);
        settings.findViewById(R.id.checkbox).performClick();
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(70);
        settings.findViewById(R.id.button_reset_a).performClick();
        settings.findViewById(R.id.button_confirm).performClick();
        assertTrue(settings.isFinishing());
        // The reset trip is saved as 0 m.
        assertEquals(0, Drive.config().getFloat("tripA", -1), 0f);

        Drive.grantLocation();
        Hud hud = Robolectric.buildActivity(Hud.class).setup().get();
        assertEquals("mph", ((TextView) hud.findViewById(R.id.unit)).getText().toString());
        assertEquals(0.7f, hud.getWindow().getAttributes().screenBrightness, 0.001f);
        // Hud reads the confirmed values: mph, brightness 0.7, and interval position 0 requested
        // as 500 ms.
        assertEquals(500, Drive.gps().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }
}
