package com.soldarix.device;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.measure.ProtocolCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    private final ProtocolCodec codec = new ProtocolCodec();

    @Test
    public void framesCarryTheLrcAndAWriteExpectsItsEcho() {
        DeviceCommand status = codec.queryCommands.readStatus(10);
        assertEquals(":01030350000A9F\r\n", status.getFrame());
        assertEquals(1, status.getId());

        DeviceCommand start = codec.setCommands.startTest();
        assertEquals(":011004000001020001E7\r\n", start.getFrame());
        assertEquals("011004000001020001E7", start.getCommand());
        // The echo is function, address and word count with their own LRC, as the link hands it on.
        assertEquals("011004000001EA\r\n", start.getResponse());
        assertTrue(Codec.isValid(start.getResponse()));
        assertEquals(Codec.extractCode(start.getCommand()), Codec.extractCode(start.getResponse()));
        assertEquals("100400", Codec.extractCode(":011004000001EA\r\n"));

        // A read is known by its header only: slave, function and byte count.
        assertEquals("010314", status.getResponse());
    }

    @Test
    public void repliesAreCheckedForLengthChecksumAndHex() {
        String reply = "0103140001004D007D002A4F1502F9459C4000360637BD43";
        assertTrue(Codec.isValid(reply));
        assertTrue(Codec.isValid(":" + reply + "\r\n"));
        assertFalse(Codec.isValid(":" + reply.replace("BD43", "BD44") + "\r\n"));
        assertFalse(Codec.isValid(reply.substring(0, reply.length() - 4) + "43"));
        assertFalse(Codec.isValid(":01030200ZZ\r\n"));
        assertFalse(Codec.isValid("01"));
        // A write echo is 14 characters; an exception reply 8.
        assertTrue(Codec.isValid(":011004000001EA\r\n"));
        assertFalse(Codec.isValid(":011004000001020001E7\r\n"));
        assertTrue(Codec.isValid(":0190026D\r\n"));
    }

    @Test
    public void payloadLosesColonHeaderChecksumAndLineEnd() {
        assertEquals("00010002", Codec.extractPayload(":01030400010002F5\r\n"));
        assertEquals("00010002", Codec.extractData("01030400010002F5\r\n"));
        assertEquals("", Codec.extractPayload("010300"));
    }

    @Test
    public void wordsFloatsAndFlagsConvertBothWays() {
        assertEquals("00FF", Codec.intToHex(255, 4));
        assertEquals("FFFF", Codec.formatWord(-1, 4));
        assertEquals("4F1502F9", Codec.floatToHex(2.5e9f, 8));
        assertEquals(2.5e9f, Codec.toFloat("4F1502F9"), 0f);
        assertEquals(0x2A, Codec.hexToInt("002A"));

        boolean[] flags = Codec.hexToFlags("8001");
        assertTrue(flags[0] && flags[15] && !flags[1]);
        assertEquals(0x8001, Codec.flagsToInt(flags, 0, 16));
        assertArrayEquals(flags, Codec.intToFlags(0x8001));
        assertEquals(2, Codec.parseBinary("0000000000000010", 0, 16));

        // Date format 0 sets bit 2, 1 sets bit 1, 2 neither; time format 3 sets bit 3.
        assertEquals(0x0004, Codec.flagsToInt(Codec.modeToFlags(0, 4), 0, 16));
        assertEquals(0x000A, Codec.flagsToInt(Codec.encodeFlags(1, 3), 0, 16));
        assertEquals(0x0000, Codec.flagsToInt(Codec.encodeFlags(2, 4), 0, 16));
    }
}
