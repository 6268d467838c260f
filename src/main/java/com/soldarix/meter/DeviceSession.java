package com.soldarix.meter;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.AppInfo;
import com.soldarix.device.Codec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The MPK256/MPK257 protocol. Its registers follow the family's layout: the status block at
 * 0x0350, the control word at 0x0400, the settings block at 0x2000.
 *
 * Status block (readRegister(n), id 1): w0 flags, w1 measured value, w2 PWM digits, w3 test number,
 * w4-5 test date (local seconds), w6-7 R, w8-9 Rc, w10-11 I, w12-13 T (floats), w14 elapsed s,
 * w15-16 voltage (float). Idle polls ask for 2 words, a test in data hold for all 17.
 *
 * Settings block (readDeviceParams, id 17): w0 flags (bits 1-2 date format, bit 3 time format,
 * bit 4 auto save, bit 5 auto connect), w1 language, w2 temperature unit, w3 reference temperature,
 * w4 metal, w5 current range, w6-7 clock (local seconds). writeSettings (18) writes w0-w5 and
 * setDateTime the clock; the current range alone is read as 8 and written as 22.
 *
 * Stored records (readRecords, -14) are getMemoryMap() registers each, w0 the record type: 204
 * current (I float, elapsed s), 205 resistance (R float, Rc float, status channel), 206
 * temperature (T float).
 */
public class DeviceSession extends AppInfo {

    /** Current ranges by range index, as the gauge presets name them. */
    public static String[] unitLabels = {"1 mA", "10 mA", "100 mA", "1 A", "5 A", "10 A"};
    /** Reference temperatures by unit (0 Celsius, 1 Fahrenheit), two per unit. */
    public static String[] labelPairs = {"20 \u2103", "25 \u2103", "68 \u2109", "77 \u2109"};

    protected static int STATUS = 0x0350;
    protected static int CONTROL = 0x0400;
    protected static int PWM_TARGET = 0x0401;
    protected static int BATTERY = 0x0347;
    protected static int SETTINGS = 0x2000;
    protected static int CURRENT_RANGE = 0x2005;
    protected static int CLOCK = 0x2006;

    private static final int START = 0x0001;
    private static final int STOP = 0x0002;
    private static final int PRINT = 0x0004;
    private static final int FILTER = 0x0008;
    private static final int STORE = 0x0010;
    private static final int BUZZER = 0x0020;

    public Requests queries = new Requests();
    public Commands commands = new Commands();
    public Parser parser = new Parser();

    public DeviceSession() {
        baseAddress = SETTINGS;
    }

    public static void setMemoryLayout(int registers) {
        setMemoryMap(registers);
    }

    /** Removes the first n characters from the builder and returns them. */
    private static String take(StringBuilder s, int n) {
        String part = s.substring(0, n);
        s.delete(0, n);
        return part;
    }

    public class Requests extends RequestBuilder {

        public Requests() {
            super();
        }

        public DeviceCommand readRegister(int words) {
            return buildQuery(1, STATUS, words);
        }

        public DeviceCommand readStatus() {
            return readRegister(2);
        }

        public DeviceCommand readCurrentRange() {
            return buildQuery(8, CURRENT_RANGE, 1);
        }

        public DeviceCommand readDeviceParams() {
            return buildQuery(17, SETTINGS, 8);
        }

        /** The battery level word. */
        public DeviceCommand readSettings() {
            return buildQuery(-1, BATTERY, 1);
        }

        public DeviceCommand readMemoryStatus() {
            return readMemoryUsage();
        }
    }

    public class Commands extends CommandBuilder {

        public Commands() {
            super();
        }

        public DeviceCommand startTest() {
            return buildWrite(10, CONTROL, START);
        }

        public DeviceCommand stopTest() {
            return buildWrite(13, CONTROL, STOP);
        }

        public DeviceCommand print() {
            return buildWrite(13, CONTROL, PRINT);
        }

        public DeviceCommand toggleFilter() {
            return buildWrite(13, CONTROL, FILTER);
        }

        public DeviceCommand storeMeasurement() {
            return buildWrite(14, CONTROL, STORE);
        }

        public DeviceCommand toggleBuzzer() {
            return buildWrite(13, CONTROL, BUZZER);
        }

        /** Clears the flag that asked for it (status flag 12). */
        public DeviceCommand acknowledge() {
            return buildWrite(16, STATUS, 0);
        }

        /** The PWM digits the current source is to reach. */
        public DeviceCommand adjustCurrent(int digits) {
            return buildWrite(13, PWM_TARGET, digits);
        }

        public DeviceCommand setCurrentRange(int range) {
            return buildWrite(22, CURRENT_RANGE, range);
        }

        public DeviceCommand writeSettings(MeterConfig settings) {
            boolean[] flags = Codec.encodeFlags(settings.getPrimaryRange(), settings.getSecondaryRange());
            flags[4] = settings.isActive();
            flags[5] = settings.isLocked();
            String data = Codec.formatWord(Codec.flagsToInt(flags, 0, 16), 4);
            data += Codec.formatWord(settings.getTertiaryRange(), 4);
            data += Codec.formatWord(settings.getMinimumValue(), 4);
            data += Codec.formatWord(settings.getMaximumValue(), 4);
            data += Codec.formatWord(settings.getAverage(), 4);
            data += Codec.formatWord(settings.getRangeIndex(), 4);
            return buildBlockWrite(18, SETTINGS, 6, data);
        }

        /** The clock sits at the end of the settings block, so the settings read returns it. */
        @Override
        public DeviceCommand setDateTime(Date date) {
            return buildBlockWrite(-2, CLOCK, 2, Codec.formatWord((int) localSeconds(date), 8));
        }
    }

    public class Parser extends ResponseParser {

        public Parser() {
            super();
        }

        public int parseMemoryLayout(String message) {
            return parseMemoryMap(message);
        }

        /** Battery level in %. */
        public short parseFunction(String message) {
            return (short) Codec.toInt(Codec.extractData(message).substring(0, 4));
        }

        public int parseCurrentRange(String message) {
            return Codec.toInt(Codec.extractData(message).substring(0, 4));
        }

        public boolean[] parseFlags(String message) {
            return Codec.toBits(Codec.extractData(message).substring(0, 4));
        }

        /** The status word after the flags; 0 when the reply stops before it. */
        public double parseMeasuredValue(String message) {
            return word(message, 1);
        }

        public int parsePwm(String message) {
            return word(message, 2);
        }

        public short parseTestNumber(String message) {
            return (short) word(message, 3);
        }

        public Date parseDate(String message) {
            String data = Codec.extractData(message);
            return parseDateTime(data.substring(16, 24));
        }

        public float parseVoltage(String message) {
            return floatAt(message, 15);
        }

        public Reading parseReading(String message) {
            Reading reading = new Reading();
            reading.setIndex(parseTestNumber(message));
            reading.setValue(floatAt(message, 6));
            reading.setDeviation(floatAt(message, 8));
            reading.setAverage(floatAt(message, 10));
            reading.setScale(floatAt(message, 12));
            reading.setCode((short) word(message, 14));
            return reading;
        }

        public void parseSettings(MeterConfig settings, String message) {
            StringBuilder s = new StringBuilder(Codec.extractData(message));
            boolean[] flags = Codec.toBits(take(s, 4));
            if (!flags[1] && flags[2]) {
                settings.setPrimaryRange(0);
            } else if (flags[1] && !flags[2]) {
                settings.setPrimaryRange(1);
            } else {
                settings.setPrimaryRange(2);
            }
            settings.setSecondaryRange(flags[3] ? 3 : 4);
            settings.setActive(flags[4]);
            settings.setLocked(flags[5]);
            settings.setTertiaryRange(Codec.toInt(take(s, 4)));
            settings.setMinimumValue(Codec.toInt(take(s, 4)));
            settings.setMaximumValue(Codec.toInt(take(s, 4)));
            settings.setAverage(Codec.toInt(take(s, 4)));
            settings.setRangeIndex(Codec.toInt(take(s, 4)));
            if (s.length() >= 8) {
                settings.setTimestamp(parseDateTime(take(s, 8)));
            }
        }

        /** The records of a record read, getMemoryMap() registers each. */
        public Iterable<String> splitFrames(String message) {
            StringBuilder s = new StringBuilder(Codec.extractData(message));
            int size = getMemoryMap() * 4;
            List<String> frames = new ArrayList<String>();
            while (size > 0 && s.length() >= size) {
                frames.add(take(s, size));
            }
            return frames;
        }

        public int parseFrameType(String frame) {
            return Codec.toInt(frame.substring(0, 4));
        }

        public void parseCurrent(String frame, Reading reading) {
            StringBuilder s = new StringBuilder(frame.substring(4));
            reading.setAverage(Codec.toFloat(take(s, 8)).floatValue());
            if (s.length() >= 4) {
                reading.setCode((short) Codec.toInt(take(s, 4)));
            }
        }

        /** The range and the compensation the record was taken with come from the settings. */
        public void parseResistance(String frame, MeterConfig settings, Reading reading) {
            StringBuilder s = new StringBuilder(frame.substring(4));
            reading.setValue(Codec.toFloat(take(s, 8)).floatValue());
            if (s.length() >= 8) {
                reading.setDeviation(Codec.toFloat(take(s, 8)).floatValue());
            }
            if (s.length() >= 4) {
                reading.setChannel(Codec.toInt(take(s, 4)));
            }
            reading.setStatus((short) settings.getRangeIndex());
            reading.setValid(settings.isBeep());
        }

        public void parseTemperature(String frame, Reading reading) {
            reading.setScale(Codec.toFloat(frame.substring(4, 12)).floatValue());
        }

        /** Status word n, or 0 when the reply stops before it. */
        private int word(String message, int n) {
            String data = Codec.extractData(message);
            if (data.length() < (n + 1) * 4) {
                return 0;
            }
            return Codec.toInt(data.substring(n * 4, n * 4 + 4));
        }

        /** The float in status words n and n+1, or 0 when the reply stops before them. */
        private float floatAt(String message, int n) {
            String data = Codec.extractData(message);
            if (data.length() < (n + 2) * 4) {
                return 0f;
            }
            return Codec.toFloat(data.substring(n * 4, n * 4 + 8)).floatValue();
        }
    }
}
