package com.soldarix.protocol;

import com.soldarix.device.ObservableValue;

/**
 * The ObservableValue of the MD15KVR settings (id 1: the test voltage), the type its screen
 * tells apart from its other observables.
 */
public class SettingsObservable extends ObservableValue {

    public SettingsObservable(int id) {
        super(id);
    }
}
