/*
 * Drives the FreeRoam screen under Robolectric and reads back its views, window and saved
 * preferences. Each test sets saved settings, a local hour and simulated GPS fixes first. Each
 * Drive.fix lands one second after the last, so at the default one-second interval a fix at v m/s
 * adds v metres to both trips. Warning sounds are followed through the media players the screen
 * creates, which the create listener collects before each test. The default time zone is put back
 * after each test because Drive.atHour changes it for the whole JVM.
 */
package com.valtevio.driverinformationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FreeRoamTest {
    /** The warning sounds made so far. */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    /**
     * Runs before each test so that every MediaPlayer the screen makes can prepare. Every source
     * is given as a 400 ms clip with no preparation delay.
     */
    @Before
    public void hostKnowsTheSound() {
        // The host plays the part of the media framework: every source is a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Every player is recorded as it is made, so played() can still count a warning after its
        // player has been released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void restoreTimeZone() {
        // Null restores the system default zone that Drive.atHour replaced.
        TimeZone.setDefault(null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the speeding clips that got as far as starting. A clip that finished or was released
     * still counts, so a warning stays counted after its player is freed.
     */
    private int played() {
        int count = 0;
        for (ShadowMediaPlayer sound : sounds) {
            ShadowMediaPlayer.State state = sound.getState();
            if (sound.getSourceResId() == R.raw.speeding && (state == ShadowMediaPlayer.State.STARTED
                    || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED || state == ShadowMediaPlayer.State.END)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void opensFullScreenWithClockTripsUnitNightLookAndGpsOffIcon() {
        // Unit 2 shows as knots. 1852 m is 1.852 km, which times 0.54 is about 1.00, and 3704 m
        // gives about 2.00. The saved brightness of 20 becomes the window's 0.2.
        Drive.config().edit().putInt("unit", 2).putFloat("tripA", 1852).putFloat("tripB", 3704)
                .putInt("bright", 20).commit();
        Drive.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Midnight gives the night look, with a black background.
        Drive.atHour(0);
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();

        WindowManager.LayoutParams window = roam.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0.2f, window.screenBrightness, 0.001f);
        // The clock is in 12-hour form, so only its shape is checked and not the hour.
        assertTrue(text(roam, R.id.current_time).matches("\\d\\d:\\d\\d (AM|PM)"));
        assertEquals("E/T 0:00", text(roam, R.id.elapsed_time));
        assertEquals("knots", text(roam, R.id.unit));
        assertEquals("1.0", text(roam, R.id.trip_a));
        assertEquals("2.0", text(roam, R.id.trip_b));
        assertEquals(Color.BLACK, Drive.background(roam));
        // With the provider off before the screen opens, the icon starts as location disabled.
        assertEquals(R.drawable.ic_location_disabled_black_36dp,
                Drive.imageOf((ImageView) roam.findViewById(R.id.icon_location)));
    }

    @Test
    public void fixesUpdateSpeedMaxTripsAndCompassButNoAverageInTheFirstMinute() {
        Drive.config().edit().putFloat("tripA", 1000).commit();
        Drive.grantLocation();
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();
        // Turns the warning sound off so the fast fixes below play nothing.
        roam.findViewById(R.id.icon_sound).performClick();

        // 100 m/s is 360 km/h, which stays the maximum, and then 20 m/s is 72 km/h, the current
        // speed. The trips gain 100 + 20 = 120 m. Trip A becomes 1120 m and shows 1.1, and trip B
        // becomes 120 m and shows 0.1.
        Drive.fix(100, 10);
        Drive.fix(20, 20);

        assertEquals("72", text(roam, R.id.current_speed));
        assertEquals("360", text(roam, R.id.max_speed));
        assertEquals("1.1", text(roam, R.id.trip_a));
        assertEquals("0.1", text(roam, R.id.trip_b));
        // Less than a minute has passed, so the average still reads zero.
        assertEquals("0.0", text(roam, R.id.average_speed));
        assertEquals(R.drawable.ic_gps_fixed_black_36dp,
                Drive.imageOf((ImageView) roam.findViewById(R.id.icon_location)));
        // A non-null animation means the bearing change set the compass turning.
        assertNotNull(roam.findViewById(R.id.compass).getAnimation());
    }

    @Test
    public void tripCountsTheTimeBetweenFixesAtTheSavedInterval() {
        // Interval 2 makes the screen credit each fix with 2 s of travel. Sound off keeps warnings
        // out of this test.
        Drive.config().edit().putInt("interval", 2).putBoolean("isSoundOn", false).commit();
        Drive.grantLocation();
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();

        Drive.fix(100, 0); // the first fix counts one interval, 2 s
        SystemClock.sleep(1000);
        Drive.fix(100, 0); // 2 s after the first

        // Two fixes of 100 m/s over 2 s each give 400 m, shown as 0.4 km.
        assertEquals("0.4", text(roam, R.id.trip_a));
    }

    @Test
    public void overTheLimitTurnsRedAndWarnsEverySixthFixUntilBackUnder() {
        // Noon gives the day look, where the normal speed colour is black.
        Drive.atHour(12);
        Drive.grantLocation();
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();
        TextView speed = roam.findViewById(R.id.current_speed);

        Drive.fix(20, 0); // 72 km/h over the 60 limit
        assertEquals(Color.RED, speed.getCurrentTextColor());
        // The first fix over the limit warns at once.
        assertEquals(1, played());
        for (int i = 0; i < 5; i++) {
            Drive.fix(20, 0);
        }
        // The five fixes after the first warning stay silent.
        assertEquals(1, played());
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState()); // released once it played
        // The sixth fix after the first warning plays again. The count goes 1, then five silent
        // fixes, then 2.
        Drive.fix(20, 0);
        assertEquals(2, played());

        Drive.fix(16, 0); // 57 km/h
        // 57 is under 60, so the colour goes back to black.
        assertEquals(Color.BLACK, speed.getCurrentTextColor());
        // Coming back over the limit warns at once instead of waiting out the rest of the six-fix
        // count.
        Drive.fix(20, 0);
        assertEquals(3, played());
    }

    @Test
    public void arrowsMoveTheLimitByFiveBetweenFiveAndOneHundredTwenty() {
        // The limit starts at 60, since one press up shows 65.
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();
        View up = roam.findViewById(R.id.up_arrow);
        View down = roam.findViewById(R.id.down_arrow);

        up.performClick();
        assertEquals("65", text(roam, R.id.speed_limit));
        // Twenty more presses would reach 165, but the limit stops at 120. Thirty presses down
        // would reach -30, but it stops at 5.
        for (int i = 0; i < 20; i++) {
            up.performClick();
        }
        assertEquals("120", text(roam, R.id.speed_limit));
        for (int i = 0; i < 30; i++) {
            down.performClick();
        }
        assertEquals("5", text(roam, R.id.speed_limit));
    }

    @Test
    public void controlIconsToggleNightAndSoundAndExit() {
        Drive.atHour(12);
        Drive.grantLocation();
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();
        ImageView sound = roam.findViewById(R.id.icon_sound);

        // The screen opens in the day look at noon, so one tap switches to night: black background
        // and white speed.
        roam.findViewById(R.id.icon_night).performClick();
        assertEquals(Color.BLACK, Drive.background(roam));
        assertEquals(Color.WHITE, ((TextView) roam.findViewById(R.id.current_speed)).getCurrentTextColor());

        sound.performClick();
        assertEquals(R.drawable.ic_volume_off_black_36dp, Drive.imageOf(sound));
        // 30 m/s is 108 km/h, over the default 60, yet with the sound off no warning plays.
        Drive.fix(30, 0);
        assertEquals(0, played());
        sound.performClick();
        assertEquals(R.drawable.ic_volume_up_black_36dp, Drive.imageOf(sound));

        roam.findViewById(R.id.icon_exit).performClick();
        // The exit icon finishes the activity.
        assertTrue(roam.isFinishing());
    }

    @Test
    public void longPressResetsThatTripAndTheTapToastsIt() {
        Drive.grantLocation();
        FreeRoam roam = Robolectric.buildActivity(FreeRoam.class).setup().get();
        roam.findViewById(R.id.icon_sound).performClick();
        // 150 m/s adds 150 m to each trip, so both show 0.2.
        Drive.fix(150, 0);
        View tripA = roam.findViewById(R.id.trip_a);

        tripA.performLongClick();
        tripA.performClick();

        // After the long press and the tap, trip A is zeroed and trip B is untouched.
        assertEquals("0.0", text(roam, R.id.trip_a));
        assertEquals("0.2", text(roam, R.id.trip_b));
        assertEquals("Trip reset", ShadowToast.getTextOfLatestToast());
        // A further 150 m gives trip A 150 m, shown as 0.2, and trip B 300 m, shown as 0.3.
        Drive.fix(150, 0);
        assertEquals("0.2", text(roam, R.id.trip_a));
        assertEquals("0.3", text(roam, R.id.trip_b));
    }

    @Test
    public void elapsedTimeGoesUpEachMinuteAndThenTheAverageShows() throws InterruptedException {
        Drive.grantLocation();
        // Threads already running are noted first, so only a timer started by this screen is
        // checked at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<FreeRoam> screen = Robolectric.buildActivity(FreeRoam.class).setup();
        FreeRoam roam = screen.get();
        roam.findViewById(R.id.icon_sound).performClick();

        Thread.sleep(61 * 1000); // the screen's own timer ticks once a minute
        // The timer runs on a real thread against the wall clock, so the test waits in real time.
        // Idling the main looper then runs the update that the timer posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("E/T 0:01", text(roam, R.id.elapsed_time));

        Drive.fix(500, 0); // 500 m in one minute: 30 km/h
        assertEquals("30.0", text(roam, R.id.average_speed));

        // Destroying the screen must end its timer. Each new thread whose name starts with Timer
        // gets up to one second to finish.
        screen.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(1000);
                assertFalse(thread.isAlive()); // the timer ends with the screen
            }
        }
    }

    @Test
    public void stopSavesUnitTripsAndSoundForTheNextOpening() {
        // Unit 1 is miles per hour.
        Drive.config().edit().putInt("unit", 1).commit();
        Drive.grantLocation();
        ActivityController<FreeRoam> first = Robolectric.buildActivity(FreeRoam.class).setup();
        first.get().findViewById(R.id.icon_sound).performClick();
        // The first fix adds 100 m to both trips. Trip B is then reset, and the second fix adds
        // 100 m more, leaving A at 200 m and B at 100 m.
        Drive.fix(100, 0);
        first.get().findViewById(R.id.trip_b).performLongClick();
        Drive.fix(100, 0);
        // Stopping writes the settings. The trips are saved in metres, whatever unit is shown.
        first.pause().stop();

        assertEquals(1, Drive.config().getInt("unit", 0));
        assertEquals(200, Drive.config().getFloat("tripA", 0), 0.001f);
        assertEquals(100, Drive.config().getFloat("tripB", 0), 0.001f);
        assertFalse(Drive.config().getBoolean("isSoundOn", true));

        FreeRoam second = Robolectric.buildActivity(FreeRoam.class).setup().get();
        // Reopened in mph, 200 m and 100 m become 0.124 and 0.062 mi, and both show as 0.1.
        assertEquals("0.1", text(second, R.id.trip_a));
        assertEquals("0.1", text(second, R.id.trip_b));
        assertEquals(R.drawable.ic_volume_off_black_36dp,
                Drive.imageOf((ImageView) second.findViewById(R.id.icon_sound)));
        // The saved sound-off carries over, so this fix at 360 km/h plays nothing.
        Drive.fix(100, 0);
        assertEquals(0, played());
    }
}
