/*
 * Checks the meter DeviceSession's parser, its commands and its queries. The memory layout is
 * static and set through setMemoryLayout, and parseFirmwareVersion writes AppInfo.revision, so
 * @After restores both. The tests cover a hold-status reply against an idle one, and a settings
 * write and a clock write whose data words together make a settings read. They also cover stored
 * records, which are read by layout and joined by frame type into one Reading, and the firmware,
 * memory and erase commands.
 */
package com.soldarix.meter;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static com.soldarix.device.Replies.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

    private final DeviceSession session = new DeviceSession();
    private final DeviceSession.Parser parser = session.parser;

    @After
    public void restoreTheSharedState() {
        // The stored-records test sets the layout to 6 from a parsed reply, and this puts it back
        // to 4.
        DeviceSession.setMemoryLayout(4);
        AppInfo.revision = 0;
    }

    @Test
    public void holdStatusGivesTheWholeReadingAndIdleStatusOnlyFlags() {
        // flags (hold, acknowledge), measured 500, PWM 800, test 7, date, R, Rc, I, T, 125 s, 10 V
        String reply = read("100101F40320000765A0BC00" + "3C4CCCCD3AC49BA63F00000041CC0000007D41200000");
        // The full hold form is longer than 68 characters. The short idle reply further down still
        // parses, and gives 0 for PWM and voltage.
        assertTrue(reply.length() > 68);
        boolean[] flags = parser.parseFlags(reply);
        // The flags word 0x1001 sets bits 0 and 12.
        assertTrue(flags[0] && flags[12] && !flags[13]);
        assertEquals(500, parser.parseMeasuredValue(reply), 0);
        assertEquals(800, parser.parsePwm(reply));
        assertEquals(7, parser.parseTestNumber(reply));
        assertEquals(10f, parser.parseVoltage(reply), 0);
        Reading reading = parser.parseReading(reply);
        assertEquals(0.0125, reading.getValue(), 1e-7);
        assertEquals(0.0015, reading.getDeviation(), 1e-7);
        assertEquals(0.5, reading.getAverage(), 0);
        assertEquals(25.5f, reading.getScale(), 0);
        // The 0x7D word (125 s) comes back through getCode.
        assertEquals(125, reading.getCode());

        String idle = read("000101F4");
        assertEquals(0, parser.parsePwm(idle));
        assertEquals(0f, parser.parseVoltage(idle), 0);
    }

    @Test
    public void settingsWriteAndClockComeBackFromTheSettingsRead() {
        MeterConfig written = new MeterConfig();
        written.setPrimaryRange(1);
        written.setSecondaryRange(3);
        written.setActive(true);
        written.setTertiaryRange(2);
        written.setMinimumValue(1);
        written.setMaximumValue(0);
        written.setAverage(1);
        written.setRangeIndex(4);
        // The timestamp is a whole number of minutes, with no seconds or milliseconds.
        Date clock = new Date(1704991740000L);

        DeviceCommand write = session.commands.writeSettings(written);
        DeviceCommand setClock = session.commands.setDateTime(clock);
        assertEquals(18, write.getId());
        // Writes six registers at 0x2000 (12 bytes).
        assertTrue(write.getCommand().startsWith("0110200000060C001A"));
        // The clock goes in two registers at 0x2006, right after the six settings registers.
        assertTrue(setClock.getCommand().startsWith("011020060002"));

        MeterConfig read = new MeterConfig();
        // The six settings words (characters 14 to 38) and the two clock words (14 to 22) together
        // form the eight-word reply that parseSettings expects.
        parser.parseSettings(read, read(write.getCommand().substring(14, 38) + setClock.getCommand().substring(14, 22)));
        assertEquals(1, read.getPrimaryRange());
        assertEquals(3, read.getSecondaryRange());
        assertTrue(read.isActive());
        // The written config never set the lock, so it reads back false.
        assertFalse(read.isLocked());
        assertEquals(2, read.getTertiaryRange());
        assertEquals(1, read.getMinimumValue());
        assertEquals(1, read.getAverage());
        assertEquals(4, read.getRangeIndex());
        assertEquals(clock, read.getTimestamp());
    }

    @Test
    public void storedRecordsAreReadByLayoutAndJoinedIntoOneReading() {
        DeviceSession.setMemoryLayout(parser.parseMemoryLayout(read("0006")));
        // The count 0x12 is 18 registers: three records of six words each, matching the layout of
        // 6.
        DeviceCommand command = session.queries.readRecords(38, 3);
        assertEquals(-14, command.getId());
        assertTrue(command.getCommand().startsWith("010380DE0012"));

        String reply = read("00CC3F000000007D00000000" + "00CD3C4CCCCD3AC49BA60002" + "00CE41CC0000000000000000");
        MeterConfig settings = new MeterConfig();
        settings.setRangeIndex(4);
        Reading reading = new Reading();
        int frames = 0;
        // splitFrames cuts the reply into six-word frames. The first word of each (0xCC, 0xCD,
        // 0xCE, that is 204 to 206) chooses which parser fills its share of the reading.
        for (String frame : parser.splitFrames(reply)) {
            frames++;
            switch (parser.parseFrameType(frame)) {
                case 204:
                    parser.parseCurrent(frame, reading);
                    break;
                case 205:
                    parser.parseResistance(frame, settings, reading);
                    break;
                case 206:
                    parser.parseTemperature(frame, reading);
                    break;
            }
        }
        assertEquals(3, frames);
        assertEquals(0.5, reading.getAverage(), 0);
        assertEquals(125, reading.getCode());
        assertEquals(0.0125, reading.getValue(), 1e-7);
        assertEquals(0.0015, reading.getDeviation(), 1e-7);
        assertEquals(2, reading.getChannel());
        // parseResistance is the only parse that receives the settings, and the status matches
        // their range index of 4.
        assertEquals(4, reading.getStatus());
        assertEquals(25.5f, reading.getScale(), 0);
    }

    @Test
    public void sharedFirmwareMemoryAndEraseCommands() {
        assertEquals(":010300020001F9\r\n", session.queries.readFirmwareVersion().getFrame());
        assertEquals(3, parser.parseFirmwareVersion(read("0003")));
        // Parsing the firmware version also stores it in AppInfo.revision.
        assertEquals(3, AppInfo.revision);

        String memory = read("00280032");
        assertEquals(-4, session.queries.readMemoryStatus().getId());
        // The two words are 0x28 (40 records) and 0x32 (50).
        assertEquals(40, parser.parseRecordCount(memory));
        assertEquals(50, parser.parseMemoryUsage(memory));

        DeviceCommand erase = session.commands.eraseMemory();
        assertEquals(-12, erase.getId());
        // The erase writes the single register 0x0200 with 0x0000.
        assertEquals(":011002000001020000EA\r\n", erase.getFrame());
    }
}
