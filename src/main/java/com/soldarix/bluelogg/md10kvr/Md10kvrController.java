/*
 * Configures the shared test controller for one device model: a poller, a register database file,
 * a report session, a log tag and a capacity of 10. The database is built first because the
 * session takes its session and temp directories.
 */
package com.soldarix.bluelogg.md10kvr;

import android.support.v4.app.FragmentActivity;

import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.base.TestController;

public class Md10kvrController extends TestController {
    public Md10kvrController(FragmentActivity activity, ViewHelper handler, String mac, String dspFile) {
        super(activity, handler, mac, dspFile);

        helper = new Md10kvrPoller(activity);
        deviceFiles = new Md10kvrRegisterDatabase(activity, mac, "MD10KVR_REGISTERS.db");
        reportGenerator = new Md10kvrSession(activity, deviceFiles.getSessionDirectory(), deviceFiles.getTempDirectory(), this.handler);

        logTag = "md10kvr.Controller";
        maxCapacity = 10;
    }
}
