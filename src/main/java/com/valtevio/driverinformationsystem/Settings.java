/*
 * Edits the shared "config" preferences that Hud reads: speed unit, GPS update interval, screen
 * brightness, two trip distances and a sound flag. onCreate finds the views, attaches listeners,
 * then loads the saved values into the widgets. Values are written back only when Confirm is
 * pressed, while brightness is previewed live on this page's window as the slider or checkbox
 * changes. Trip distances stay stored as loaded and are only converted for display in the selected
 * unit.
 */
package com.valtevio.driverinformationsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * Page showing all settings.
 */
public class Settings extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener {

    private Spinner spUnit;
    private Spinner spInterval;
    private SeekBar seekBar;
    private Button btnCancel;
    private Button btnConfirm;
    private CheckBox checkBox;
    private TextView tvTripA;
    private TextView tvTripB;

    /**
     * Trip distance units; the order matches the unit spinner positions and Hud's mUnit values
     * 0 km/h, 1 mph and 2 knots.
     */
    private String[] units = {"km", "mi", "nmi"};

    /**
     * Working copies of the saved settings; mUnit also follows the unit spinner while the page is
     * open.
     */
    private int mUnit;
    private int mInterval;
    private int mBright;
    /**
     * Loaded and saved unchanged; nothing on this page alters it.
     */
    private boolean mIsSoundOn;

    /**
     * Stored unconverted; updateTrip converts copies for display only, so changing the unit never
     * changes these.
     */
    private float mTripA;
    private float mTripB;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Listeners are attached before loading, so restoring saved values can fire them, for
        // example setChecked(true) runs the checkbox listener.
        initViews();
        setOnClickListeners();
        loadConfiguration();
    }

    /**
     * Initialize the layout.
     */
    private void initViews() {
        spUnit = findViewById(R.id.spinner_unit);
        spInterval = findViewById(R.id.spinner_interval);
        seekBar = findViewById(R.id.seekBar);
        btnCancel = findViewById(R.id.button_cancel);
        btnConfirm = findViewById(R.id.button_confirm);
        checkBox = findViewById(R.id.checkbox);
        tvTripA = findViewById(R.id.trip_a);
        tvTripB = findViewById(R.id.trip_b);
    }

    /**
     * Initialize setting of this activity
     */
    private void loadConfiguration() {
        //Load configuration from app data.
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Defaults match the ones Hud uses, so both pages agree when nothing has been saved.
        mUnit = pref.getInt("unit", 0);
        mTripA = pref.getFloat("tripA", 0);
        mTripB = pref.getFloat("tripB", 0);
        mIsSoundOn = pref.getBoolean("isSoundOn", true);
        mInterval = pref.getInt("interval", 1);
        mBright = pref.getInt("bright", 0);

        //Update view according to saved data.
        spUnit.setSelection(mUnit);
        spInterval.setSelection(mInterval);
        // A non-zero saved value fires onProgressChanged and applies that brightness to the window
        // at once.
        seekBar.setProgress(mBright);
        // Needs mUnit loaded first, since it picks the conversion and the unit label.
        updateTrip();

        //Brightness 0 means follow the system brightness
        if (mBright == 0) {
            // Fires the checkbox listener, which keeps mBright at 0 and sets the window to follow
            // system brightness.
            checkBox.setChecked(true);
            seekBar.setEnabled(false);
        }
    }

    /**
     * Set listeners to buttons in setting layout.
     */
    private void setOnClickListeners() {
        // Leaves the preferences untouched; only this page's window brightness was previewed.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Notice: Any changes made in current activity will not be saved automatically.
                finish();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before finishing so the values are queued for writing when this page
                // closes.
                saveConfiguration();
                finish();
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When unchecked, setProgress(50) fires onProgressChanged if the value changes,
                // which sets mBright and previews half brightness.
                if (isChecked) {
                    mBright = 0;
                    seekBar.setEnabled(false);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    getWindow().setAttributes(lp);
                } else {
                    seekBar.setEnabled(true);
                    seekBar.setProgress(50);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(this);
        spUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position is the unit index, 0 to 2, that updateTrip and Hud use.
                mUnit = position;
                updateTrip();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Save current configuration to local data.
     */
    private void saveConfiguration() {
        SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Unit and interval come straight from the spinners, not from the fields.
        editor.putInt("unit", spUnit.getSelectedItemPosition());
        editor.putFloat("tripA", mTripA);
        editor.putFloat("tripB", mTripB);
        editor.putBoolean("isSoundOn", mIsSoundOn);
        editor.putInt("interval", spInterval.getSelectedItemPosition());
        editor.putInt("bright", mBright);
        // apply writes in the background; Hud sees the new values the next time it loads them.
        editor.apply();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        mBright = progress;
        // Progress maps linearly to window brightness, so 75 becomes 0.75.
        lp.screenBrightness = progress * (1f / 100f);
        getWindow().setAttributes(lp);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reset the trip indicated by given view id.
     *
     * @param v the view which is clicked.
     */
    public void resetTrip(View v) {
        // Any other view id only refreshes the display.
        switch (v.getId()) {
            case R.id.button_reset_a:
                mTripA = 0;
                break;
            case R.id.button_reset_b:
                mTripB = 0;
                break;
        }
        // A reset is shown at once but kept only if Confirm saves it.
        updateTrip();
    }

    /**
     * Update trip view according to current unit.
     */
    private void updateTrip() {
        float tripA = Converter.getDistance(mTripA, mUnit);
        float tripB = Converter.getDistance(mTripB, mUnit);
        // One decimal with the unit's label, for example 12.34 at unit 0 shows as "12.3 km";
        // Locale.ENGLISH keeps a dot as the decimal separator.
        String tripAString =
                String.format(Locale.ENGLISH, "%.1f", tripA) + " " + units[mUnit];
        String tripBString =
                String.format(Locale.ENGLISH, "%.1f", tripB) + " " + units[mUnit];

        tvTripA.setText(tripAString);
        tvTripB.setText(tripBString);
    }
}
