/*
 * Report generator for this model that adds nothing to its base class and passes all four
 * arguments through unchanged.
 */
package com.soldarix.bluelogg.md10kvr;

import android.app.Activity;
import android.os.Handler;

import com.soldarix.bluelogg.base.ReportGenerator;

import java.io.File;

public class Md10kvrSession extends ReportGenerator {
    public Md10kvrSession(Activity activity, File sessionDir, File tempDir, Handler handler) {
        super(activity, sessionDir, tempDir, handler);

    }
}
