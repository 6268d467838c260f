/*
 * Feeds ModbusFrameLogger sent and received frames as Messages and reads back the lines it logs
 * under the tags Tx, Rx and "--". Each check strips the varying time column, so only the code and
 * the split hex fields are compared. The static logLevel and filterAddress are reset after every
 * test.
 */
package com.soldarix.bluelogg.extended;

import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModbusFrameLoggerTest {

    /**
     * The hex frame travels in obj and the code in arg2.
     */
    private static Message frame(String hex, int code) {
        Message m = new Message();
        m.obj = hex;
        m.arg2 = code;
        return m;
    }

    private static String columns(String tag, int index) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // The first column is the elapsed time, which varies
        return logs.get(index).msg.trim().replaceFirst("^\\d+\\s+", "").replaceAll("\\s+", " ").trim();
    }

    @After
    public void resetLevel() {
        // These fields are static, so a changed setting would otherwise carry over into the next
        // test.
        ModbusFrameLogger.logLevel = 2;
        ModbusFrameLogger.filterAddress = -1;
    }

    @Test
    public void splitsReadAndWriteFramesIntoColumns() {
        ModbusFrameLogger logger = new ModbusFrameLogger();
        logger.logSent(frame("010303500002A7", 104));
        // The trailing CR LF ends up in no column.
        logger.logReceived(frame("010304000A00147B\r\n", 104));
        logger.logSent(frame("0110200300030600C800050000F6", 110));
        logger.logReceived(frame("011020030003C9", 110));

        assertEquals("+104 01 03 0350 0002 A7", columns("Tx", 0));
        assertEquals("+104 01 03 04 000A 0014 7B", columns("Rx", 0));
        // The write frame splits into two two-digit fields, two four-digit fields, a two-digit
        // field, three four-digit fields and a final two-digit field.
        assertEquals("+110 01 10 2003 0003 06 00C8 0005 0000 F6", columns("Tx", 1));
        assertEquals("+110 01 10 2003 0003 C9", columns("Rx", 1));
        // A header opens each exchange: before the first frame sent and after each one received
        assertEquals(4, ShadowLog.getLogsForTag("--").size());
    }

    @Test
    public void levelOneSkipsTheFilteredCode() {
        ModbusFrameLogger.logLevel = 1;
        ModbusFrameLogger.filterAddress = 104;
        ModbusFrameLogger logger = new ModbusFrameLogger();
        logger.logSent(frame("010303500002A7", 104));
        logger.logSent(frame("010320010001DA", 107));
        // At level 1 the frame whose code equals filterAddress is skipped, so only the 107 frame
        // is logged.
        assertEquals(1, ShadowLog.getLogsForTag("Tx").size());
        assertTrue(columns("Tx", 0).startsWith("+107"));
    }
}
