/*
 * Checks DeviceSession's three parts: requests builds the idle poll, parser decodes replies into a
 * Device and an ObjectRecord, and commands builds mode writes. Flags and battery go to the Device,
 * and readings go to the record as formatted strings.
 */
package com.soldarix.device.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {
    /**
     * JUnit creates a new instance for each test method, so the session and device never carry
     * flags from one test into another.
     */
    private final DeviceSession session = new DeviceSession();
    private final Device device = new Device();

    @Test
    public void theIdlePollGivesFlagsAndBattery() {
        assertEquals("010303460002B1", session.requests.readMeasurement().getCommand());
        // The flags word 0x0009 is binary 1001, so bits 0 and 3 are set. The battery word 0x0064
        // is 100.
        session.parser.parseReadout(device, "010304000900648B\r\n");
        assertTrue(device.hasFlag(0));
        assertFalse(device.hasFlag(1));
        assertTrue(device.hasFlag(3));
        assertEquals(100, device.getBatteryLevel());
    }

    @Test
    public void aLiveBlockFillsTheReading() {
        ObjectRecord record = new ObjectRecord();
        // R 12.5, Rc 11.75, C 100 nF, L 200 uH, running, battery 80 %
        session.parser.parseRecord(device, record, "01031041480000413C0000006400C80001005069\r\n");
        assertEquals("12.50", record.getResistance());
        assertEquals("11.75", record.getCompensatedResistance());
        assertEquals("100", record.getCapacitance());
        assertEquals("200", record.getInductance());
        assertTrue(device.hasFlag(0));
        assertEquals(80, device.getBatteryLevel());
        // Parsing a live block also stamps the record with a date.
        assertFalse(record.getDate().equals(""));
    }

    @Test
    public void overRangeAndMissingValuesAreMarked() {
        ObjectRecord record = new ObjectRecord();
        // R 400, Rc 500 (not below R), C 0
        session.parser.parseRecord(device, record, "01031043C8000043FA00000000000000000000A4\r\n");
        // 400 is above 300, so it is shown as "> 300". Rc is not below R, and C is 0, so both show
        // "---".
        assertEquals("> 300", record.getResistance());
        assertEquals("---", record.getCompensatedResistance());
        assertEquals("---", record.getCapacitance());
        // a short reply carries no reading
        record.setResistance("1.00");
        // A four-byte reply is too short to hold a reading, so the earlier resistance stays in
        // place.
        session.parser.parseRecord(device, record, "0103040000006494\r\n");
        assertEquals("1.00", record.getResistance());
    }

    @Test
    public void modeTestNumberAndMemoryDecode() {
        assertEquals(1, session.parser.parseMode("0103020001F9\r\n"));
        assertEquals(7, session.parser.parseMeasure("0103020007F3\r\n"));
        assertEquals(100, session.parser.parseStatus("0103020000FA\r\n"));
        // 2048 of 4095 records used
        assertEquals(49, session.parser.parseEquipmentStatus("0103020800F2\r\n"));
    }

    @Test
    public void theTwoModeWritesAnswerDifferently() {
        // The two writes expect different echoes because the value written differs.
        String r = session.commands.selectMode(0).getResponse();
        String rc = session.commands.selectMode(1).getResponse();
        assertNotEquals(r, rc);
        // The RC echo is a write of 1 to register 0x0080, which the controller test reads back
        // from the simulated instrument.
        assertEquals("01060080000178\r\n", rc);
        assertEquals(3, session.commands.selectMode(1).getId());
    }
}
