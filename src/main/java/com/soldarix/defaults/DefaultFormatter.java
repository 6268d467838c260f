/*
 * Lowers the formatOhms ceiling from 15 TΩ to 10 TΩ.
 */
package com.soldarix.defaults;

import com.soldarix.measure.ValueFormatter;

public class DefaultFormatter extends ValueFormatter {
    public DefaultFormatter() {
        maxValueScale = 10;
    }
}
