/*
 * Encodes and decodes the meter's register traffic. Requests creates read commands, Commands
 * creates write commands whose payloads are strings of 4-character words, and Parser turns
 * response data back into Measurement, Limits, Timing, Thresholds and Metrics objects. Each read
 * and write pair uses the same address and word count, and the parser undoes each builder's
 * scaling. Parser.parseModel also rewrites the static range fields, which every instance shares
 * and ValueFormat.formatCurrent reads.
 */
package com.soldarix.measurement;

import com.soldarix.device.Codec;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.device.AppInfo;

public class MeterProtocol extends AppInfo {

    static {
        // Sets the inherited static model to 5 before any instance exists; 5 is above 4, so it
        // agrees with the µA defaults of the static range fields below.
        deviceModel = 5;
    }

    protected static int TYPE_DEVICE = 0x0350;
    protected static int TYPE_SETTINGS = 0x0351;
    protected static int TYPE_STATUS = 0x0352;
    protected static int TYPE_HISTORY = 0x0353;
    protected static int TYPE_ALARM = 0x0354;
    protected static int TYPE_CALIBRATION = 0x0356;
    protected static int TYPE_ENERGY = 0x0358;
    protected static int TYPE_LIMITS = 0x035A;
    protected static int TYPE_TIMING = 0x035C;
    protected static int TYPE_EXTENDED = 0x035E;
    protected static int TYPE_EXTENDED_ALT = 0x035E;

    protected static int FLAG_HIGH = 0x0400;
    protected static int FLAG_LOW = 0x0401;

    protected static int MODE_READ = 0x2000;
    protected static int MODE_READ_ALT = 0x2001;
    protected static int MODE_WRITE = 0x2005;
    protected static int MODE_WRITE_LIMITS = 0x2010;
    protected static int MODE_WRITE_TIMING = 0x2018;
    protected static int MODE_WRITE_THRESHOLDS = 0x2020;

    /**
     * Each is built by Codec from a 16-character binary string with a single bit set, or none;
     * buildQueryAll, buildQueryFlags and buildQueryStatus send them as write values.
     */
    private static final int FLAG_BIT_0 = Codec.binaryToInt("0000000000000001", 0, 16);
    private static final int FLAG_BIT_1 = Codec.binaryToInt("0000000000000010", 0, 16);
    private static final int FLAG_BIT_2 = Codec.binaryToInt("0000000000000100", 0, 16);
    private static final int FLAG_NONE = Codec.binaryToInt("0000000000000000", 0, 16);

    /**
     * Parser.parseModel switches these to the 0–6 mA range for models 4 or lower. It restores
     * them when a later model is above 4.
     */
    public static int minimumValue = 50;
    public static int maximumValue = 6000;
    public static int resolution = 10;
    public static String unitLabel = "\u00B5A";

    public Requests requests = new Requests();
    public Commands commands = new Commands();
    public Parser parser = new Parser();

    public MeterProtocol() {
        // Starts the inherited base address at MODE_READ, the same address readOperationMode reads
        // and buildWriteMeasurement writes.
        baseAddress = MODE_READ;
    }

    public class Requests extends RequestBuilder {

        public Requests() {
            super();
        }

        /**
         * Reads 6 words, the most parseMeasurement consumes: flags, index, three skipped words and
         * the secondary value.
         */
        public DeviceCommand readOperationMode() {
            return MeterProtocol.this.createReadCommand(4, MODE_READ, 6);
        }

        public DeviceCommand readStatus(int level) {
            return MeterProtocol.this.createReadCommand(1, TYPE_DEVICE, level);
        }

        public DeviceCommand requestClock() {
            return MeterProtocol.this.createReadCommand(5, TYPE_STATUS, 1);
        }

        public DeviceCommand requestLimits() {
            // The counts 2, 3 and 5 here and in the next two requests match the words parseLimits,
            // parseTiming and parseThresholds consume, and the words the matching write commands
            // send.
            return MeterProtocol.this.createReadCommand(6, MODE_WRITE_LIMITS, 2);
        }

        public DeviceCommand requestTiming() {
            return MeterProtocol.this.createReadCommand(7, MODE_WRITE_TIMING, 3);
        }

        public DeviceCommand requestThresholds() {
            return MeterProtocol.this.createReadCommand(8, MODE_WRITE_THRESHOLDS, 5);
        }

        public DeviceCommand requestReset() {
            return MeterProtocol.this.createReadCommand(15, TYPE_TIMING, 1);
        }
    }

    public class Commands extends CommandBuilder {

        public Commands() {
            super();
        }

        public DeviceCommand buildQueryAll() {
            return MeterProtocol.this.createWriteCommand(16, TYPE_DEVICE, FLAG_NONE);
        }

        public DeviceCommand buildSetLimit(int value, int maximum) {
            // Clamps to 0..maximum (the model's ceiling: 60000, or 80000 for ID 80), then sends
            // hundreds. For example, 12345 goes out as 123 and the remainder is lost.
            if (value > maximum) { value = maximum; }
            if (value < 0) { value = 0; }

            return MeterProtocol.this.createWriteCommand(14, FLAG_LOW, (value / 100));
        }

        /**
         * Packs count, interval and active into one flag word and appends index, giving two words
         * at MODE_READ; parseMeasurement reads them back from bits 1 to 4 of the first word and
         * from the second word.
         */
        public DeviceCommand buildWriteMeasurement(Measurement values) {
            boolean[] v = Codec.encodeFlags(values.getCount(), values.getInterval());

            // Assigned after encodeFlags, so active always replaces whatever that call put in bit
            // 4.
            v[4] = values.isActive();

            String data = "";

            // flagsToInt packs the first 16 booleans, and formatWord renders each value as 4
            // characters, the fixed width every parser method slices by.
            data += Codec.formatWord(Codec.flagsToInt(v, 0, 16), 4);
            data += Codec.formatWord(values.getIndex(), 4);

            // The 2 is the word count and has to equal the number of 4-character words appended to
            // data; the same holds for the other multi-word writes.
            return MeterProtocol.this.createWriteMultipleCommand(9, MODE_READ, 2, data);
        }

        public DeviceCommand buildQueryFlags() {
            return MeterProtocol.this.createWriteCommand(17, FLAG_HIGH, FLAG_BIT_0);
        }

        public DeviceCommand buildSetCounter(int level) {
            return MeterProtocol.this.createWriteCommand(10, MODE_WRITE, level);
        }

        public DeviceCommand buildWriteLimits(Measurement values) {
            String data = "";

            // min is sent in hundreds and parseLimits multiplies it by 100, so 1250 comes back as
            // 1200; max is sent unscaled.
            data += Codec.formatWord((values.getLimits().getMin() / 100), 4);
            data += Codec.formatWord(values.getLimits().getMax(), 4);

            return MeterProtocol.this.createWriteMultipleCommand(11, MODE_WRITE_LIMITS, 2, data);
        }

        public DeviceCommand buildQueryStatus() {
            return MeterProtocol.this.createWriteCommand(3, FLAG_HIGH, FLAG_BIT_1);
        }

        public DeviceCommand buildWriteTiming(Measurement values) {
            String data = "";

            // Only endTime is divided by 100, mirroring parseTiming; startTime and interval go out
            // as they are.
            data += Codec.formatWord((values.getTiming().getEndTime() / 100), 4);
            data += Codec.formatWord(values.getTiming().getStartTime(), 4);
            data += Codec.formatWord(values.getTiming().getInterval(), 4);

            return MeterProtocol.this.createWriteMultipleCommand(12, MODE_WRITE_TIMING, 3, data);
        }

        public DeviceCommand buildWriteThresholds(Measurement values) {
            String data = "";

            // voltageHigh, powerHigh and powerLow lose their last two digits to integer division,
            // e.g. 2599 is sent as 25 and parsed back as 2500; voltageLow and currentHigh are sent
            // unscaled.
            data += Codec.formatWord((values.getThresholds().getVoltageHigh() / 100), 4);
            data += Codec.formatWord(values.getThresholds().getVoltageLow(), 4);
            data += Codec.formatWord(values.getThresholds().getCurrentHigh(), 4);
            data += Codec.formatWord((values.getThresholds().getPowerHigh() / 100), 4);
            data += Codec.formatWord((values.getThresholds().getPowerLow() / 100), 4);

            return MeterProtocol.this.createWriteMultipleCommand(13, MODE_WRITE_THRESHOLDS, 5, data);
        }
    }

    public class Parser extends ResponseParser {

        public Parser() {
            super();
        }

        // Maps bits 1 and 2 to 0 (only bit 2), 1 (only bit 1) or 2 (otherwise).
        private int parseDirection(boolean[] flags) {
            if ((!flags[1]) && (flags[2])) {
                return 0;
            }

            if ((flags[1]) && (!flags[2])) {
                return 1;
            }

            return 2;
        }

        // Removes the first i characters from the builder and returns them.
        private String takeChars(StringBuilder s, int i) {
            // substring throws StringIndexOutOfBoundsException when fewer than i characters
            // remain, which is why optional fields are length-checked before this is called.
            String part = s.substring(0, i);
            s.delete(0, i);
            return part;
        }

        private int parseFlagBit(boolean[] flags) {
            // Bit 3 set gives 3 and clear gives 4, the Measurement default interval.
            return flags[3] ? 3 : 4;
        }

        @Override
        public int parseModel(String source) {
            deviceModel = Codec.toInt(Codec.extractData(source));

            if (deviceModel <= 4) {
                minimumValue = 0;
                maximumValue = 6;
                resolution = 1;
                unitLabel = "mA";
            } else {
                minimumValue = 50;
                maximumValue = 6000;
                resolution = 10;
                unitLabel = "\u00B5A";
            }

            return deviceModel;
        }

        /**
         * The first two words are required and throw if absent; each of the remaining four is
         * taken only when a full word is left. Words three to five are consumed and dropped so the
         * sixth lands in the secondary value.
         */
        public void parseMeasurement(Measurement values, String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));
            boolean[] flags = Codec.toBits(takeChars(s, 4));
            Measurement i = (values == null) ? new Measurement() : values;

            // Count comes from bits 1 and 2 (0, 1 or 2), interval from bit 3 and active from bit
            // 4, the bits buildWriteMeasurement encodes.
            i.setCount(parseDirection(flags)); // Count
            i.setInterval(parseFlagBit(flags)); // Interval
            i.setIndex(Codec.toInt(takeChars(s, 4)));
            i.setActive(flags[4]);

            if (s.length() >= 4) {
                takeChars(s, 4);
            }

            if (s.length() >= 4) {
                takeChars(s, 4);
            }

            if (s.length() >= 4) {
                takeChars(s, 4);
            }

            if (s.length() >= 4) {
                i.setSecondary(Codec.toInt(takeChars(s, 4)));
            }
        }

        public boolean[] parseFlags(String source) {
            return Codec.toBits(takeChars(new StringBuilder(Codec.extractData(source)), 4));
        }

        /**
         * Skips the first word, which parseFlags returns, and decodes the second.
         */
        public boolean[] parseAlarmFlags(String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));

            takeChars(s, 4);
            return Codec.toBits(takeChars(s, 4));
        }

        /**
         * Layout: three fixed words, the second being group, then index (4 characters), raw value,
         * power and energy (8-character floats), an unused 8-character field, an unused word and
         * status. Only the first three words are required; each later field is read only if enough
         * characters remain, so a short response leaves the rest at 0.
         */
        public Metrics parseMetrics(String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));

            takeChars(s, 4);
            int group = Codec.toInt(takeChars(s, 4));
            takeChars(s, 4);

            Metrics i = new Metrics();

            if (s.length() >= 4) {
                i.setIndex(Codec.toInt(takeChars(s, 4)));
            }

            if (s.length() >= 8) {
                // The float is cast to int, which truncates toward zero: 12.9 becomes 12.
                i.setRawValue((int) Codec.toFloat(takeChars(s, 8)).floatValue());
            }

            if (s.length() >= 8) {
                i.setPower(Codec.toFloat(takeChars(s, 8)).floatValue());
            }

            if (s.length() >= 8) {
                i.setEnergy(Codec.toFloat(takeChars(s, 8)).floatValue());
            }

            if (s.length() >= 8) {
                takeChars(s, 8);
            }

            if (s.length() >= 4) {
                takeChars(s, 4);
            }

            if (s.length() >= 4) {
                i.setStatus(Codec.toInt(takeChars(s, 4)));
            }

            i.setGroup(group);

            return i;
        }

        public int parseLimitValue(String source) {
            // Undoes buildSetLimit's division, so a first word of 123 yields 12300; characters
            // after the first four are ignored.
            return (Codec.toInt(Codec.extractData(source).substring(0, 4)) * 100);
        }

        public Limits parseLimits(String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));
            Limits i = new Limits();

            // Unlike the optional fields in parseMeasurement, both words here are required, and
            // fewer than 8 characters throws.
            i.setMin(Codec.toInt(takeChars(s, 4)) * 100);
            i.setMax(Codec.toInt(takeChars(s, 4)));

            return i;
        }

        public Timing parseTiming(String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));
            Timing i = new Timing();

            i.setEndTime(Codec.toInt(takeChars(s, 4)) * 100);
            i.setStartTime(Codec.toInt(takeChars(s, 4)));
            i.setInterval(Codec.toInt(takeChars(s, 4)));

            return i;
        }

        public Thresholds parseThresholds(String source) {
            StringBuilder s = new StringBuilder(Codec.extractData(source));
            Thresholds i = new Thresholds();

            i.setVoltageHigh(Codec.toInt(takeChars(s, 4)) * 100);
            i.setVoltageLow(Codec.toInt(takeChars(s, 4)));
            i.setCurrentHigh(Codec.toInt(takeChars(s, 4)));
            i.setPowerHigh(Codec.toInt(takeChars(s, 4)) * 100);
            i.setPowerLow(Codec.toInt(takeChars(s, 4)) * 100);

            return i;
        }

        public int parseCount(String source) {
            return Codec.toInt(Codec.extractData(source));
        }
    }
}
