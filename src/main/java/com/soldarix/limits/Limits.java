/*
 * Subclass of MeterProtocol that adds one shared, writable maxCount, initially 10000.
 */
package com.soldarix.limits;

import com.soldarix.measurement.MeterProtocol;

public class Limits extends MeterProtocol {
    public static int maxCount = 10000;

    public Limits() {
        super();
    }

}
