/*
 * Checks MeterProtocol's parser and command builders. parseModel rewrites range, unit and
 * resolution in static fields of MeterProtocol, and AppInfo holds the device model, so the @After
 * method sets them back. Without that, a test that ran after the model-4 tests would see a
 * milliampere range. The write builders take the same Measurement or Thresholds that parsing
 * filled, and tests compare their data words with the words that were read.
 */
package com.soldarix.measurement;

import com.soldarix.device.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Observable;
import java.util.Observer;

import static com.soldarix.device.Replies.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeterProtocolTest {

    private final MeterProtocol protocol = new MeterProtocol();
    private final MeterProtocol.Parser parser = protocol.parser;

    @After
    public void restoreTheSharedRange() {
        // These are the values that model 5 leaves behind, according to the model tests below.
        MeterProtocol.minimumValue = 50;
        MeterProtocol.maximumValue = 6000;
        MeterProtocol.resolution = 10;
        MeterProtocol.unitLabel = "\u00B5A";
        AppInfo.deviceModel = 5;
    }

    @Test
    public void statusReplyGivesFlagsAlarmsAndMetrics() {
        // flags, ramp phase, 50 (x100 V), 125 s, 5000 V, 0.5 mA, 10.0, two skipped words, test 42, stage 30 s
        String reply = read("000300020032007D459C40003A03126F4120000000000000002A001E");
        // The flags word 0x0003 sets bits 0 and 1.
        boolean[] flags = parser.parseFlags(reply);
        assertTrue(flags[0] && flags[1] && !flags[2]);
        assertTrue(parser.parseAlarmFlags(reply)[1]);

        Metrics metrics = parser.parseMetrics(reply);
        assertEquals(2, metrics.getGroup());
        assertEquals(125, metrics.getIndex());
        assertEquals(5000, metrics.getRawValue());
        assertEquals(0.0005, metrics.getPower(), 1e-9);
        assertEquals(10.0, metrics.getEnergy(), 0);
        assertEquals(30, metrics.getStatus());

        // An idle reply of two words leaves the measured fields at 0.
        assertEquals(0, parser.parseMetrics(read("000000020032")).getRawValue());
        // The limit is in hundreds of volts: 0x32 is 50, which gives 5000.
        assertEquals(5000, parser.parseLimitValue(read("0032")));
    }

    @Test
    public void aModelAboveFourAfterASmallerOneUsesTheMicroampereRangeAgain() {
        parser.parseModel(read("0004"));
        assertEquals("mA", MeterProtocol.unitLabel);
        // parseModel sets the maximum and the unit for models above 4 as well, so a model-4 reply
        // does not linger.
        parser.parseModel(read("0005"));
        assertEquals(6000, MeterProtocol.maximumValue);
        assertEquals("\u00B5A", MeterProtocol.unitLabel);
    }

    @Test
    public void generalSettingsRoundTripAndNotifyTheOperationMode() {
        Measurement settings = new Measurement();
        final int[] changed = new int[1];
        // The second argument registers the observer for type 2, and the callback records the type
        // of the observable that notified it.
        settings.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                changed[0] = ((com.soldarix.device.TypedObservable) o).type;
            }
        }, 2);
        parser.parseMeasurement(settings, read("001A00010000000000000002"));
        assertEquals(1, settings.getCount());
        assertEquals(3, settings.getInterval());
        assertTrue(settings.isActive());
        assertEquals(1, settings.getIndex());
        assertEquals(2, settings.getSecondary());
        // Parsing the general settings fires a notification for type 2.
        assertEquals(2, changed[0]);
        // Only the 14-character header and the first two words are compared: a write of two
        // registers at 0x2000.
        assertEquals("01102000000204001A0001", protocol.commands.buildWriteMeasurement(settings).getCommand().substring(0, 22));
    }

    @Test
    public void rampBlockRoundTripsWithItsScales() {
        String words = "0032012C003C00190014";
        Measurement settings = new Measurement();
        settings.setThresholds(parser.parseThresholds(read(words)));
        Thresholds ramp = settings.getThresholds();
        // The scales differ by word: 0x32 (50) ×100 gives 5000, 0x12C is 300 as it stands, 0x3C is
        // 60, and 0x19 and 0x14 ×100 give 2500 and 2000.
        assertEquals(5000, ramp.getVoltageHigh());
        assertEquals(300, ramp.getVoltageLow());
        assertEquals(60, ramp.getCurrentHigh());
        assertEquals(2500, ramp.getPowerHigh());
        assertEquals(2000, ramp.getPowerLow());
        // The write at 0x2020 (five registers, 0x0A bytes) undoes each scale and gives back the
        // raw words.
        assertEquals("0110202000050A" + words, protocol.commands.buildWriteThresholds(settings).getCommand().substring(0, 34));
    }

    @Test
    public void testVoltageIsClampedAndSentInHundreds() {
        // 70000 is clamped to the maximum of 60000, and 60000 / 100 = 600 = 0x0258.
        assertEquals("0258", protocol.commands.buildSetLimit(70000, 60000).getCommand().substring(14, 18));
        // Negative values are clamped to 0.
        assertEquals("0000", protocol.commands.buildSetLimit(-5, 60000).getCommand().substring(14, 18));
    }

    @Test
    public void oldModelsSwitchTheLeakageRangeToMilliamperes() {
        assertEquals(4, parser.parseModel(read("0004")));
        assertEquals("mA", MeterProtocol.unitLabel);
        // Model 4 also lowers the maximum from 6000 to 6.
        assertEquals(6, MeterProtocol.maximumValue);
        assertFalse(parser.parseModel(read("0007")) <= 4);
    }
}
