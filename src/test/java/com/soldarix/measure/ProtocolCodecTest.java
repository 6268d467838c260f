/*
 * Checks ProtocolCodec's ResponseParser on read replies that Replies.read builds, and the write
 * frames that setCommands builds. Most blocks are parsed and then written back, to show the same
 * words come out again. The setting writes are checked for scaling and clamping by their first
 * data word, which starts at character 14 after slave, function, address, count and byte count.
 */
package com.soldarix.measure;

import com.soldarix.device.Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.soldarix.device.Replies.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {

    private final ProtocolCodec codec = new ProtocolCodec();
    private final ProtocolCodec.ResponseParser parser = codec.responseParser;

    @Test
    public void statusReplyGivesFlagsMemoryTestNumberAndReading() {
        // flags 0x0011, memory 77 %, 125 s, test 42, 2.5 GOhm, 5000 V, 2 uA
        String reply = read("0011004D007D002A4F1502F9459C4000360637BD");
        assertTrue(Codec.isValid(reply));
        boolean[] flags = parser.parseFlags(reply);
        // The flags word 0x0011 sets bits 0 and 4.
        assertTrue(flags[0] && flags[4] && !flags[1]);
        assertEquals(77, parser.parseMemoryUsage(reply));
        assertEquals(42, parser.parseTestNumber(reply));

        DualReading reading = parser.parseReading(reply);
        assertEquals(125, reading.getTime());
        // The resistance is a float, so it is compared within 1000 of 2.5e9.
        assertEquals(2.5e9, reading.getResistance(), 1e3);
        assertEquals(5000, reading.getVoltage());
        assertEquals(2e-6, reading.getCurrent(), 1e-12);
    }

    @Test
    public void readingWithoutCurrentDerivesItAndShortRepliesGiveZero() {
        DualReading reading = parser.parseReading(read("00010000000A00034F1502F9459C4000"));
        // This reply has no current word, so the current comes from voltage over resistance: 5000
        // / 2.5e9 = 2e-6 A.
        assertEquals(5000 / 2.5e9, reading.getCurrent(), 1e-12);
        // A two-word reply does not reach the test-number word and gives 0 instead of failing.
        assertEquals(0, parser.parseTestNumber(read("00010000")));
    }

    @Test
    public void singleWordAndFloatResults() {
        // 0x01D6 is 470.
        assertEquals(470, parser.parseCapacitance(read("01D6")));
        assertEquals(12.5, parser.parsePi(read("41480000")), 0);
        assertEquals(3.75, parser.parseDai(read("40700000")), 0);
        // The buzzer word counts hundreds: 2 reads as 200, and setBuzzer(250) below writes 2.
        assertEquals(200, parser.parseBuzzer(read("0002")));
        // Bit 5 of the general flag word is the capacitance option, bit 4 the dielectric one.
        assertTrue(parser.parseCapacitanceEnabled(read("0020")));
        assertFalse(parser.parseDielectricEnabled(read("0020")));
    }

    @Test
    public void generalSettingsRoundTrip() {
        Measurement settings = new Measurement();
        // The first word packs range, precision, lock and validity; delay and channel are the next
        // two words.
        parser.parseGeneralSettings(settings, read("001A00020003"));
        assertEquals(1, settings.getRange());
        assertEquals(3, settings.getPrecision());
        assertTrue(settings.isLocked());
        assertFalse(settings.isValid());
        assertEquals(2, settings.getDelay());
        assertEquals(3, settings.getChannel());
        // A write of three registers at 0x2000 carries the same three words back.
        assertEquals(":01102000000306001A00020003A7\r\n", codec.setCommands.writeSettings(settings).getFrame());
    }

    @Test
    public void modeBlocksRoundTrip() {
        String manual = "13884E6E6B28FFFF000A0001003C001E";
        Measurement settings = new Measurement();
        settings.setStatus(parser.parseManualParameters(read(manual)));
        assertEquals(5000, settings.getStatus().getVoltage());
        assertEquals(1e9, settings.getStatus().getResistance(), 0);
        assertEquals(60, settings.getStatus().getDaiFirstInterval());
        // Writes eight registers at 0x1010. The first word is the voltage 0x1388 (5000), and the
        // other words are the ones parsed, unchanged.
        assertEquals(":011020100008101388" + manual.substring(4) + "5A\r\n",
                codec.setCommands.writeManualParameters(settings).getFrame());

        // The low limit 0x03E8 is 1000, the step time 0x003C is 60, and the step value 0x01F4 is
        // 500.
        Range svt = parser.parseSvtParameters(read("03E84E6E6B28FFFFFFFFFFFFFFFFFFFF003C01F4"));
        assertEquals(1000, svt.getLow());
        assertEquals(60, svt.getStepTime());
        assertEquals(500, svt.getStepValue());
    }

    @Test
    public void settingWritesScaleAndClampTheirValue() {
        // 5000 goes out as 0x1388.
        assertEquals(":0110200300010213882E\r\n", codec.setCommands.setTestVoltage(5000).getFrame());
        // 20000 comes out as 0x3A98, which is 15000.
        assertEquals("3A98", codec.setCommands.setTestVoltage(20000).getCommand().substring(14, 18));
        // 100 comes out as 0x01F4, which is 500.
        assertEquals("01F4", codec.setCommands.setTestVoltage(100).getCommand().substring(14, 18));
        assertEquals("0002", codec.setCommands.setBuzzer(250).getCommand().substring(14, 18));
    }
}
