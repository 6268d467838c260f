/*
 * Checks how ProtocolCodec builds Modbus ASCII frames and how Codec checks replies. A frame is ":"
 * plus the hex body, its LRC and CRLF. A command also states the reply it expects: for a write
 * that is the echo, for a read just the header. The validity tests show that Codec.isValid checks
 * the length for each function, as well as the LRC and the hex digits.
 */
package com.soldarix.device;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.measure.ProtocolCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    private final ProtocolCodec codec = new ProtocolCodec();

    @Test
    public void framesCarryTheLrcAndAWriteExpectsItsEcho() {
        DeviceCommand status = codec.queryCommands.readStatus(10);
        // Reads 0x000A registers from address 0x0350.
        assertEquals(":01030350000A9F\r\n", status.getFrame());
        assertEquals(1, status.getId());

        DeviceCommand start = codec.setCommands.startTest();
        assertEquals(":011004000001020001E7\r\n", start.getFrame());
        // getCommand is the frame without the leading ":" and the CRLF, with the LRC kept.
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
        // 6 header characters, 40 data characters (20 bytes) and a 2-character LRC give 48
        // characters, which matches the byte count.
        String reply = "0103140001004D007D002A4F1502F9459C4000360637BD43";
        assertTrue(Codec.isValid(reply));
        assertTrue(Codec.isValid(":" + reply + "\r\n"));
        assertFalse(Codec.isValid(":" + reply.replace("BD43", "BD44") + "\r\n"));
        // Dropping a byte makes the length disagree with the byte count, so the reply is refused
        // even though it ends in the right LRC.
        assertFalse(Codec.isValid(reply.substring(0, reply.length() - 4) + "43"));
        assertFalse(Codec.isValid(":01030200ZZ\r\n"));
        assertFalse(Codec.isValid("01"));
        // A write echo is 14 characters; an exception reply 8.
        assertTrue(Codec.isValid(":011004000001EA\r\n"));
        // The codec built this write request itself, so its LRC is right; it is refused only
        // because its length is not 14.
        assertFalse(Codec.isValid(":011004000001020001E7\r\n"));
        assertTrue(Codec.isValid(":0190026D\r\n"));
    }
}
