/*
 * Test database for this model that keeps the base class setup and only swaps in the default
 * formatter.
 */
package com.soldarix.bluelogg.md10kvr;

import android.content.Context;

import com.soldarix.bluelogg.base.TestDatabase;
import com.soldarix.defaults.DefaultFormatter;

public class Md10kvrRegisterDatabase extends TestDatabase {
    public Md10kvrRegisterDatabase(Context context, String mac, String dspFile) {
        super(context, mac, dspFile);
        formatter = new DefaultFormatter();
    }
}
