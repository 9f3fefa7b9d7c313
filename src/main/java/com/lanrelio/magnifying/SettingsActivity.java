/*
 * Shows the stored lens settings in five text fields and writes back the ones that parse. onCreate
 * fills each field from PreferencesManager, or from its default when nothing is stored. The save
 * button's onClick then parses each field on its own and writes the ones that parse. The writes go
 * through the same shared PreferencesManager instance that other screens read.
 */
package com.lanrelio.magnifying;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanrelio.magnifying.util.PreferencesManager;

/**
 * The magnifier's settings, under the keys and with the defaults that MainActivity.onResume reads.
 * Save writes each field that reads as a number (or, for the border, a colour) and closes; a field
 * left empty or unreadable keeps its stored value. Back leaves without saving.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    private PreferencesManager mPm;
    private EditText mScale, mRadius, mBorderColor, mOffsetX, mOffsetY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mPm = PreferencesManager.getInstance(this);

        mScale       = findViewById(R.id.scale);
        mRadius      = findViewById(R.id.radius);
        mBorderColor = findViewById(R.id.border_color);
        mOffsetX     = findViewById(R.id.offset_x);
        mOffsetY     = findViewById(R.id.offset_y);
        findViewById(R.id.save).setOnClickListener(this);

        // These defaults, 2.0 and 110, match MagnifyingCustomView's initial scale and radius, so a
        // fresh form shows what an unconfigured lens draws.
        mScale.setText(String.valueOf(mPm.readFloat("PREFERENCES_KEY_SCALE", 2.0f)));
        mRadius.setText(String.valueOf(mPm.readInteger("PREFERENCES_KEY_RADIUS", 110)));
        // The mask drops alpha so the field reads #RRGGBB. For example, Color.RED (0xFFFF0000)
        // shows as #FF0000, which Color.parseColor reads back as opaque red on save.
        mBorderColor.setText(String.format("#%06X",
                0xFFFFFF & mPm.readInteger("PREFERENCES_KEY_BORDER_COLOR", Color.RED)));
        mOffsetX.setText(String.valueOf(mPm.readInteger("PREFERENCES_KEY_OFFSET_X", 0)));
        mOffsetY.setText(String.valueOf(mPm.readInteger("PREFERENCES_KEY_OFFSET_Y", 0)));
    }

    @Override
    public void onClick(View v) {
        // Each field has its own try, so one unreadable entry skips only its own key and the rest
        // are still written.
        try {
            mPm.writeFloat("PREFERENCES_KEY_SCALE", Float.parseFloat(mScale.getText().toString()));
        } catch (NumberFormatException e) { }
        writeInteger("PREFERENCES_KEY_RADIUS", mRadius);
        try {
            // Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name it knows; other text
            // throws IllegalArgumentException, which this wider catch also covers.
            mPm.writeInteger("PREFERENCES_KEY_BORDER_COLOR", Color.parseColor(mBorderColor.getText().toString()));
        } catch (RuntimeException e) { }   // an empty field throws StringIndexOutOfBoundsException
        writeInteger("PREFERENCES_KEY_OFFSET_X", mOffsetX);
        writeInteger("PREFERENCES_KEY_OFFSET_Y", mOffsetY);
        finish();
    }

    /**
     * An empty field, a fraction or a number outside int range makes parseInt throw, and the key
     * keeps its stored value.
     */
    private void writeInteger(String key, EditText field) {
        try {
            mPm.writeInteger(key, Integer.parseInt(field.getText().toString()));
        } catch (NumberFormatException e) { }
    }
}
