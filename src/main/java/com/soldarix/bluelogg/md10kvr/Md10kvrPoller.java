/*
 * Settings helper for this model with voltage limits of 500 and 10000, formatting values with the
 * default formatter.
 */
package com.soldarix.bluelogg.md10kvr;

import android.app.Activity;

import com.soldarix.bluelogg.base.SettingsDialogHelper;
import com.soldarix.defaults.DefaultFormatter;

public class Md10kvrPoller extends SettingsDialogHelper {
    public Md10kvrPoller(Activity activity) {
        super(activity);
        minVoltage = 500;
        maxVoltage = 10000;
        formatter = new DefaultFormatter();
    }
}
