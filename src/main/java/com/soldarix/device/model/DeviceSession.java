package com.soldarix.device.model;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.AppInfo;
import com.soldarix.device.Codec;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The TM25R protocol: the live block at 0x0340 (R and Rc as floats, C in nF, L in uH, the flags
 * word and the battery), the test mode at 0x0080 (0 R, 1 RC), the test number at 0x0081, the
 * command register 0x0082 (1 start, 2 stop, 4 print) and the record count at 0x0200 (4095 at most).
 * Reply ids: 1 readout, 2 mode, 3 mode written, 4 test number, 7 printed, -1/-4 memory.
 */
public class DeviceSession extends AppInfo {
    private static final int LIVE_BLOCK = 0x0340;
    private static final int MODE = 0x0080;
    private static final int TEST_NUMBER = 0x0081;
    private static final int COMMAND = 0x0082;
    private static final int RECORD_COUNT = 0x0200;
    private static final int MAX_RECORDS = 4095;

    public final Requests requests = new Requests();
    public final Commands commands = new Commands();
    public final Parser parser = new Parser();
    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Function 06: one register, echoed whole, so writes of different values answer differently. */
    private DeviceCommand buildSingleWrite(int id, int address, int value, String description) {
        return new DeviceCommand(id, Codec.appendLrc("0106" + Codec.intToHex(address, 4) + Codec.intToHex(value, 4)),
                description);
    }

    public class Requests extends Queries {
        /**
         * the idle poll: flags and battery (the last two words of the live block). It goes out bare,
         * as the legacy ping did, so its reply comes back bare: 16 characters, which the controller
         * tells from a record (longer than 16).
         */
        public DeviceCommand readMeasurement() {
            DeviceCommand poll = buildQuery(1, LIVE_BLOCK + 6, 2);
            return new DeviceCommand(poll.getId(), poll.getHexCommand(), poll.getDescription()) {
                @Override
                public String getFrame() {
                    return getHexCommand();
                }
            };
        }

        /** the whole live block: a reading with its flags and battery */
        public DeviceCommand readNextRecord() {
            return buildQuery(1, LIVE_BLOCK, 8);
        }

        public DeviceCommand readTestStatus() {
            return buildQuery(4, TEST_NUMBER, 1);
        }

        public DeviceCommand readSettings() {
            return buildQuery(2, MODE, 1);
        }

        public DeviceCommand readGeneralStatus() {
            return buildQuery(-1, RECORD_COUNT, 1);
        }

        public DeviceCommand readEquipmentInfo() {
            return buildQuery(-4, RECORD_COUNT, 1);
        }
    }

    public class Commands extends Setters {
        /** 0 R, 1 RC (compensated) */
        public DeviceCommand selectMode(int mode) {
            return buildSingleWrite(3, MODE, mode, "(W) MODE " + mode);
        }

        public DeviceCommand startTest() {
            return buildSingleWrite(5, COMMAND, 1, "(W) START");
        }

        public DeviceCommand stopTest() {
            return buildSingleWrite(6, COMMAND, 2, "(W) STOP");
        }

        public DeviceCommand print() {
            return buildSingleWrite(7, COMMAND, 4, "(W) PRINT");
        }

        /** erases the stored records */
        public DeviceCommand refresh() {
            return eraseMemory();
        }
    }

    public class Parser extends AppInfo.Parser {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        private int word(String payload, int index) {
            return Codec.hexToInt(payload.substring(index * 4, index * 4 + 4));
        }

        /** free memory in percent from the record count */
        public int parseStatus(String message) {
            int records = word(Codec.extractPayload(message), 0);
            return 100 - (int) Math.ceil(records * 100.0 / MAX_RECORDS);
        }

        public int parseEquipmentStatus(String message) {
            return parseStatus(message);
        }

        public int parseMode(String message) {
            return word(Codec.extractPayload(message), 0);
        }

        public int parseMeasure(String message) {
            return word(Codec.extractPayload(message), 0);
        }

        /** flags and battery, from the idle poll (2 words) or the whole live block (8 words) */
        public void parseReadout(Device device, String message) {
            String payload = Codec.extractPayload(message);
            int first = payload.length() >= 32 ? 6 : 0;
            device.setFlags(Codec.hexToFlags(payload.substring(first * 4, first * 4 + 4)));
            device.setBatteryLevel(Math.min(100, word(payload, first + 1)));
        }

        /**
         * R, Rc, C and L of a live block into the record, with the time of reading. R from 310
         * on is over range; Rc is shown only below R; C 0 means none. A reply without the whole
         * block, or no record, leaves nothing to fill.
         */
        public void parseRecord(Device device, ObjectRecord record, String message) {
            String payload = Codec.extractPayload(message);
            if (record == null || payload.length() < 32) return;
            parseReadout(device, message);
            float r = Codec.hexToFloat(payload.substring(0, 8));
            float rc = Codec.hexToFloat(payload.substring(8, 16));
            int c = word(payload, 4);
            record.setResistance(r >= 310 ? "> 300" : formatResolution(r));
            record.setCompensatedResistance(rc >= 310 || rc >= r ? "---" : formatResolution(rc));
            record.setCapacitance(c == 0 ? "---" : String.valueOf(c));
            record.setInductance(String.valueOf(word(payload, 5)));
            record.setDate(dateFormat.format(new Date()));
        }

        /** two decimals below 20, one below 200, none above */
        private String formatResolution(float value) {
            if (value < 20) return String.format(Locale.ENGLISH, "%.2f", value);
            if (value >= 200) return String.valueOf((int) value);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator('.');
            DecimalFormat format = new DecimalFormat("#.0", symbols);
            format.setRoundingMode(RoundingMode.DOWN);
            return format.format(value);
        }
    }
}
