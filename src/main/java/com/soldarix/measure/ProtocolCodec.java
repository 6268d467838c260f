/*
 * Translates between meter settings objects and the device's hex-word messages. QueryCommands
 * pairs a command id with a start address and a word count for buildQuery; SetCommands builds
 * single-word writes through buildWrite and block writes through buildBlockWrite from hex strings
 * of four digits per word; ResponseParser strips a reply to its payload with extractPayload and
 * consumes it field by field from the front. The three helpers are inner classes bound to the
 * ProtocolCodec whose constructor creates them. Each block write and its parse method must agree
 * on field order and widths, or every later field shifts.
 */
package com.soldarix.measure;

import com.soldarix.device.AppInfo;
import com.soldarix.device.Codec;
import com.soldarix.bluelogg.DeviceCommand;

public class ProtocolCodec extends AppInfo {

    /**
     * Register addresses that the commands target; a read and its matching write share an address,
     * for example lengthCommand for readOperationMode and setOperationMode. They are static and
     * not final, so a change made anywhere applies to every instance.
     */
    protected static int
        frequencyStart     = 0x2004,
        frequencyStop      = 0x2005,
      
        modeFlag           = 0x0100,
        voltageSetting     = 0x0350,
        currentSetting     = 0x0351,
        resistanceSetting  = 0x0352,
        timeSetting        = 0x0353,

        periodSetting      = 0x0354,
        dutySetting        = 0x0356,
        phaseSetting       = 0x0358,
        triggerSetting     = 0x035a,
        pulseSetting       = 0x035c,
        offsetSetting      = 0x035e,
        sweepSetting       = 0x0360,
        gateSetting        = 0x0362,
        spareSetting       = 0x0364,

        timer              = 0x0400,
        rangeLimit         = 0x2003,
        bufferCommand      = 0x2000,
        spareCommand       = 0x2001,
        lengthCommand      = 0x2002,

        tableAddressA      = 0x2010,
        tableAddressB      = 0x2020,
        tableAddressC      = 0x2030,
        tableAddressD      = 0x2040;

    /**
     * Single-bit words: each string has its one 1 at a different position, so startTest, stopTest,
     * togglePrinter, toggleFilter and acknowledgeStatus send distinct words to the same timer
     * address, and flagsNone is the zero word that acknowledgeChanges sends.
     */
    private static final int
        flagsA = Codec.parseBinary("0000000000000001", 0, 16),
        flagsB = Codec.parseBinary("0000000000000010", 0, 16),
        flagsC = Codec.parseBinary("0000000000000100", 0, 16),
        flagsD = Codec.parseBinary("0000000000001000", 0, 16),
        flagsE = Codec.parseBinary("0000000000010000", 0, 16),
        flagsF = Codec.parseBinary("0000000000100000", 0, 16),
        flagsNone = Codec.parseBinary("0000000000000000", 0, 16),
        flagsHighBit = Codec.parseBinary("1000000000000000", 0, 16);

    public QueryCommands queryCommands;
    public SetCommands setCommands;
    public ResponseParser responseParser;

    public ProtocolCodec() {
        // The helpers are inner instances, so they reach this codec's static addresses and its
        // responseParser field through it.
        queryCommands = new QueryCommands();
        setCommands = new SetCommands();
        responseParser = new ResponseParser();
        maxRawValue = 4095;
    }

    /**
     * Every method here only builds a request: a command id, a start address, and how many words
     * of four hex digits the reply should carry.
     */
    public class QueryCommands extends AppInfo.Queries {
        public QueryCommands() {
        }
        
        /**
         * Asks for one word, which parseCapacitance decodes whole as an int.
         */
        public DeviceCommand readCapacitance() {
            return buildQuery(0x0012, triggerSetting, 1);
        }
        /**
         * The word count comes from the caller, so the reply length varies with it.
         */
        public DeviceCommand readStatus(int responseLength) {
            return buildQuery(0x0001, voltageSetting, responseLength);
        }

        /**
         * Two words give the 8 hex digits that parsePi reads as one float; readCurrent, readDai
         * and readDischarge follow the same shape for their parse methods.
         */
        public DeviceCommand readPi() {
            return buildQuery(0x0013, pulseSetting, 2);
        }
       
        public DeviceCommand readCurrent() {
            return buildQuery(0x0014, offsetSetting, 2);
        }

        public DeviceCommand readDai() {
            return buildQuery(0x0015, sweepSetting, 2);
        }

        public DeviceCommand readDischarge() {
            return buildQuery(0x0016, gateSetting, 2);
        }

        public DeviceCommand readBuzzer() {
            return buildQuery(0x0025, frequencyStart, 1);
        }
        
        /**
         * Asks for one word; parseTimeout reads only the first four digits of the payload.
         */
        public DeviceCommand readTimeout() {
            return buildQuery(0x0027, frequencyStop, 1);
        }
        
        public DeviceCommand readDeviceInfo() {
            return buildQuery(0x000e, rangeLimit, 1);
        }

        public DeviceCommand readOperationMode() {
            return buildQuery(0x001a, lengthCommand, 1);
        }

        public DeviceCommand readGeneralSettings() {
            // 3 words match the flags, delay and channel that writeSettings sends and
            // parseGeneralSettings reads.
            return buildQuery(0x0008, bufferCommand, 3);
        }

        public DeviceCommand readManualParameters() {
            // Eight words, the 32 digits laid out in Profile.
            return buildQuery(0x001c, tableAddressA, 8);
        }

        public DeviceCommand readTimedParameters() {
            return buildQuery(0x001e, tableAddressB, 8);
        }

        public DeviceCommand readSvtParameters() {
            // Ten words cover the 40 digits of the Range layout, including its 20 filler digits.
            return buildQuery(0x0020, tableAddressC, 10);
        }

        public DeviceCommand readRampParameters() {
            // Four words, the 16 digits of the Threshold layout.
            return buildQuery(0x0022, tableAddressD, 4);
        }

        /**
         * The capacitance (bit 5) and dielectric discharge (bit 4) options sit in the flag word
         * of the general settings; each reply comes back under its own id.
         */
        public DeviceCommand readCapacitanceSetting() {
            return buildQuery(-1, bufferCommand, 1);
        }

        /**
         * Reads the same flag word as readCapacitanceSetting; only the id differs, and
         * parseDielectricEnabled then takes bit 4.
         */
        public DeviceCommand readDielectricSetting() {
            return buildQuery(-4, bufferCommand, 1);
        }

    } //QueryCommands

    /**
     * buildWrite sends a single word value, while buildBlockWrite takes a word count and a hex
     * string of four digits per word; the block methods below either state that count or compute
     * it from the string.
     */
    public class SetCommands extends AppInfo.Setters {

        public SetCommands() {
        }

        /**
         * The keep-alive of the hold-to-start countdown is a read of the test number word; its
         * reply (4) is answered with acknowledgeStatus.
         */
        public DeviceCommand keepAlive() {
            return buildQuery(0x0004, timeSetting, 1);
        }

        /**
         * Writes the zero word to voltageSetting, the address that readStatus starts reading from.
         */
        public DeviceCommand acknowledgeChanges() {
            return buildWrite(0x0026, voltageSetting, flagsNone);
        }
        
        public DeviceCommand setBuzzer(int frequencyIndex) {
            // Integer division drops the remainder, so 12345 is sent as 123. parseBuzzer
            // multiplies by 100, giving back 12300.
            int frequency =  frequencyIndex / 100;
            return buildWrite(0x0024,  frequencyStart, frequency);
        }

        public DeviceCommand writeSettings(Measurement measurement) {
            String data;
            boolean[] flags;
            // modeToFlags must return at least 6 entries. Bits 4 and 5 are then overwritten with
            // locked and valid, which parseGeneralSettings reads from the same positions.
            flags = Codec.modeToFlags(measurement.getRange(), measurement.getPrecision());
            flags[4] = measurement.isLocked();
            flags[5] = measurement.isValid();
            // The flags are packed into one int and written as a single word of 4 hex digits.
            data = "" + Codec.intToHex(Codec.flagsToInt(flags, 0, 16), 4);
            // The order flags, delay, channel must match parseGeneralSettings; 12 hex digits make
            // the 3 words passed below.
            data += Codec.intToHex(measurement.getDelay(), 4);
            data += Codec.intToHex(measurement.getChannel(), 4);
            return buildBlockWrite(0x0009, bufferCommand, 3, data);
        }

        public DeviceCommand startTest() {
            // Sends flagsA to the timer address; stopTest, togglePrinter, toggleFilter and
            // acknowledgeStatus use the same address with other bits.
            return buildWrite(0x000a, timer, flagsA);
        }

        public DeviceCommand setTimeout(int frequencyIndex) {
            // Sent unscaled, unlike setBuzzer.
            return buildWrite(0x0028, frequencyStop, frequencyIndex);
        }

        /**
         * Needs measurement.getStatus() set; the payload is 4 + 8 + 4 + 4 × 4 = 32 digits, the
         * fixed 8 words passed below.
         */
        public DeviceCommand writeManualParameters(Measurement measurement) {
            String data;
            data = "" + Codec.intToHex(measurement.getStatus().getTypeCode(), 4);
            // The cast keeps about 7 significant digits, so 123456789.0 goes out as 123456792.
            data += Codec.floatToHex((float) measurement.getStatus().getValue(), 8);
            // Filler word; parseManualParameters skips it at the same position.
            data += "FFFF";
            data += Codec.intToHex(measurement.getStatus().getLowLimit(), 4);
            data += Codec.intToHex(measurement.getStatus().getHighLimit(), 4);
            data += Codec.intToHex(measurement.getStatus().getMinimum(), 4);
            data += Codec.intToHex(measurement.getStatus().getMaximum(), 4);
            return buildBlockWrite(0x001d, tableAddressA, 8, data);
        }

        public DeviceCommand stopTest() {
            return buildWrite(0x000b, timer, flagsB);
        }

        /**
         * Clamps the value into 500 to 15000 before sending: 20000 goes out as 15000, 100 as 500,
         * and 1000 is unchanged.
         */
        public DeviceCommand setTestVoltage(int limit) {
            if(limit > 15000) {
                limit = 15000;
            } //if
            if(limit < 500) {
                limit = 500;
            } //if
            return buildWrite(0x000f,  rangeLimit, limit);
        }

        /**
         * Needs getDetails() set; the word count is taken from the string, where 4 + 8 + 5 × 4 =
         * 32 digits give 8.
         */
        public DeviceCommand writeTimedParameters(Measurement measurement) {
            String data;
            data = "" + Codec.intToHex(measurement.getDetails().getType(), 4);
            data += Codec.floatToHex((float) measurement.getDetails().getScale(), 8);
            data += Codec.intToHex(measurement.getDetails().getRangeCode(), 4);
            data += Codec.intToHex(measurement.getDetails().getSampleRate(), 4);
            data += Codec.intToHex(measurement.getDetails().getSampleCount(), 4);
            data += Codec.intToHex(measurement.getDetails().getTimeout(), 4);
            data += Codec.intToHex(measurement.getDetails().getFlags(), 4);
            return buildBlockWrite(0x001f, tableAddressB, data.length() / 4, data);
        }
        
        public DeviceCommand togglePrinter() {
            return buildWrite(0x000c, timer, flagsC);
        }

        /**
         * Written to lengthCommand, the address that readOperationMode reads back.
         */
        public DeviceCommand setOperationMode(int value) {
            return buildWrite( 0x001b, lengthCommand, value);
        }

        /**
         * Needs getSummary() set; 4 + 8 + 20 + 4 + 4 = 40 digits give 10 words, matching
         * readSvtParameters.
         */
        public DeviceCommand writeSvtParameters(Measurement measurement) {
            String data;
            data = "" + Codec.intToHex(measurement.getSummary().getLow(), 4);
            data += Codec.floatToHex((float) measurement.getSummary().getScale(), 8);
            // 20 filler digits (5 words), which parseSvtParameters skips.
            data += "FFFFFFFFFFFFFFFFFFFF";
            data += Codec.intToHex(measurement.getSummary().getHigh(), 4);
            data += Codec.intToHex(measurement.getSummary().getStep(), 4);
            return buildBlockWrite(0x0021, tableAddressC, data.length() / 4, data);
        }

        public DeviceCommand toggleFilter() {
            return buildWrite(0x0018, timer, flagsD);
        }

        /**
         * Needs getReading() set; 4 + 8 + 4 = 16 digits give 4 words.
         */
        public DeviceCommand writeRampParameters(Measurement measurement) {
            String data;
            data = "" + Codec.intToHex(measurement.getReading().getCode(), 4);
            data += Codec.floatToHex((float) measurement.getReading().getThreshold(), 8);
            data += Codec.intToHex(measurement.getReading().getCount(), 4);
            return buildBlockWrite(0x0023, tableAddressD, data.length() / 4, data);
        }

        /**
         * Sends flagsF to the timer address, the answer that keepAlive's reply calls for.
         */
        public DeviceCommand acknowledgeStatus() {
            return buildWrite(0x0017, timer, flagsF);
        }
    } //SetCommands

    /**
     * Each parse starts from extractPayload's hex string and walks it left to right with
     * readField; the widths it consumes mirror the matching write.
     */
    public class ResponseParser extends AppInfo.Parser {

        public ResponseParser() {
        }

        /**
         * offset is a length: the first offset characters are returned and removed, so consecutive
         * calls step through the payload. If fewer remain, StringBuilder.substring throws
         * StringIndexOutOfBoundsException before anything is deleted; parseMemoryUsage,
         * parseTestNumber and parseReading test the length before some reads.
         */
        protected String readField(StringBuilder buffer, int offset) {
            String string;
            string = buffer.substring(0, offset);
            buffer.delete(0, offset);
            return string;
        } //readField
        
        /**
         * Uses bits 1 and 2: bit 2 alone gives 0, bit 1 alone gives 1, and both set or both clear
         * give 2.
         */
        private int decodeMode(boolean[] map) {
            if(!map[1]) {
                if(map[2]) {
                    return 0;
                } //if
            } else
                if(!map[2]) {
                    return 1;
                } //if
            return 2;
        } //decodeMode
        
        /**
         * Bit 3 set gives 3; clear gives 4.
         */
        private int decodeSpeed(boolean[] map) {
            if(map[3]) {
                return 3;
            }
            return 4;
        } //decodeSpeed

        public void parseGeneralSettings(Measurement measurement, String responseMessage) {
            StringBuilder buffer;
            boolean[] flags;

            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            // The first word holds the flags: bits 1 to 3 feed decodeMode and decodeSpeed, and
            // bits 4 and 5 are locked and valid.
            flags = Codec.hexToFlags(readField(buffer, 4));
            if(measurement == null) {
                measurement = new Measurement();
            } //if
            measurement.setRange(responseParser.decodeMode(flags));
            measurement.setPrecision(responseParser.decodeSpeed(flags));
            measurement.setLocked(flags[4]);
            measurement.setValid(flags[5]);
            // Delay then channel, the order writeSettings sends them in.
            measurement.setDelay(Codec.hexToInt(readField(buffer, 4)));
            measurement.setChannel(Codec.hexToInt(readField(buffer, 4)));
            return;
        } //parseGeneralSettings

        public int parseBuzzer(String responseMessage) {
            // Inverse of the division in setBuzzer: a reply of 123 gives 12300.
            return Codec.hexToInt(Codec.extractPayload(responseMessage)) * 100;
        } //parseBuzzer

        public int parseCapacitance(String responseMessage) {
            return Codec.hexToInt(Codec.extractPayload(responseMessage));
        } //parseCapacitance

        /**
         * Only the first word counts; a payload under 4 digits throws from substring.
         */
        public int parseTimeout(String responseMessage) {
            return Codec.hexToInt(Codec.extractPayload(responseMessage).substring(0, 4));
        } //parseTimeout

        public int parseOperationMode(String responseMessage) {
            return Codec.hexToInt(Codec.extractPayload(responseMessage));
        } //parseOperationMode

        /**
         * Decodes only the first word; any further digits are ignored.
         */
        public boolean[] parseFlags(String responseMessage) {
            return Codec.hexToFlags(readField(new StringBuilder(Codec.extractPayload(responseMessage)), 4));
        } //parseFlags

        /**
         * Bit 5 of the flag word, the reply to readCapacitanceSetting.
         */
        public boolean parseCapacitanceEnabled(String responseMessage) {
            return parseFlags(responseMessage)[5];
        } //parseCapacitanceEnabled

        public boolean parseDielectricEnabled(String responseMessage) {
            return parseFlags(responseMessage)[4];
        } //parseDielectricEnabled
        
        /**
         * Skips the first word and returns the second, or 0 when the second is missing. The short
         * cast wraps values over 32767, so 65535 becomes -1.
         */
        public short parseMemoryUsage(String responseMessage) {
            StringBuilder buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            readField(buffer, 4);
            if(buffer.length() >= 4) {
                return (short) Codec.hexToInt(readField(buffer, 4));
            } //if
            return 0;
        } //parseMemoryUsage

        /**
         * Needs at least 16 digits; it skips the first three words and returns the fourth, so a
         * 12-digit payload gives 0. The short cast wraps as in parseMemoryUsage.
         */
        public short parseTestNumber(String responseMessage) {
            StringBuilder buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            short result = 0;
            if(buffer.length() >= 16) {
                readField(buffer, 12);
                result = (short) Codec.hexToInt(readField(buffer, 4));
            } //if
            return result;
        } //parseTestNumber

        /**
         * Layout: 2 skipped words, primaryIndex as an int word, 1 skipped word, then three floats
         * for primaryValue, secondaryIndex and secondaryValue, each read only if 8 digits remain.
         */
        public DualReading parseReading(String responseMessage) {
            StringBuilder buffer;
            DualReading dualReading;

            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            readField(buffer, 8);
            dualReading = new DualReading();
            if(buffer.length() >= 4) {
                dualReading.setPrimaryIndex(Codec.hexToInt(readField(buffer, 4)));
            } //if
            readField(buffer, 4);
            if(buffer.length() >= 8) {
                dualReading.setPrimaryValue(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            } //if
            if(buffer.length() >= 8) {
                // The float is truncated toward zero, so 499.7 becomes 499.
                dualReading.setSecondaryIndex((int) Codec.hexToFloat(readField(buffer, 8)).floatValue());
            } //if
            if(buffer.length() >= 8) {
                dualReading.setSecondaryValue(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            } else {
                // Without a fourth float the value is derived: secondaryIndex 1000 over
                // primaryValue 2.0E9 gives 5.0E-7. If primaryValue is still 0, the quotient is
                // Infinity, or NaN when secondaryIndex is 0 too.
                dualReading.setSecondaryValue(
                    dualReading.getSecondaryIndex() / dualReading.getPrimaryValue()
                );
            } //if
            return dualReading;
        } //parseReading

        /**
         * Reads the 32-digit layout that writeManualParameters sends; the value comes back through
         * float, so a written 123456789.0 reads as 123456792.0.
         */
        public Profile parseManualParameters(String responseMessage) {
            StringBuilder buffer;
            Profile profile;
            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            profile = new Profile();
            profile.setTypeCode(Codec.hexToInt(readField(buffer, 4)));
            profile.setValue(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            // Reads and drops the filler word that writeManualParameters fills with FFFF.
            Codec.hexToInt(readField(buffer, 4)); //unused
            profile.setLowLimit(Codec.hexToInt(readField(buffer, 4)));
            profile.setHighLimit(Codec.hexToInt(readField(buffer, 4)));
            profile.setMinimum(Codec.hexToInt(readField(buffer, 4)));
            profile.setMaximum(Codec.hexToInt(readField(buffer, 4)));
            return profile;
        } //parseManualParameters

        public Configuration parseTimedParameters(String responseMessage) {
            StringBuilder buffer;
            Configuration config;
            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            config = new Configuration();
            // Same field order as writeTimedParameters; changing one without the other shifts every
            // later field.
            config.setType(Codec.hexToInt(readField(buffer, 4)));
            config.setScale(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            config.setRangeCode(Codec.hexToInt(readField(buffer, 4)));
            config.setSampleRate(Codec.hexToInt(readField(buffer, 4)));
            config.setSampleCount(Codec.hexToInt(readField(buffer, 4)));
            config.setTimeout(Codec.hexToInt(readField(buffer, 4)));
            config.setFlags(Codec.hexToInt(readField(buffer, 4)));
            return config;
        } //parseTimedParameters

        /**
         * Reads the 40-digit layout of writeSvtParameters: low, float scale, 20 skipped digits,
         * high, step.
         */
        public Range parseSvtParameters(String responseMessage) {
            StringBuilder buffer;
            Range range;
            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            range = new Range();
            range.setLow(Codec.hexToInt(readField(buffer, 4)));
            range.setScale(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            // The 20 filler digits written by writeSvtParameters.
            readField(buffer, 20); //unused
            range.setHigh(Codec.hexToInt(readField(buffer, 4)));
            range.setStep(Codec.hexToInt(readField(buffer, 4)));
            return range;
        } //parseSvtParameters

        public Threshold parseRampParameters(String responseMessage) {
            StringBuilder buffer;
            Threshold threshold;

            buffer = new StringBuilder(Codec.extractPayload(responseMessage));
            threshold = new Threshold();
            // Mirrors writeRampParameters: code, float threshold, count.
            threshold.setCode(Codec.hexToInt(readField(buffer, 4)));
            threshold.setThreshold(Codec.hexToFloat(readField(buffer, 8)).floatValue());
            threshold.setCount(Codec.hexToInt(readField(buffer, 4)));
            return threshold;
        } //parseRampParameters

        public int parseTestVoltage(String responseMessage) {
            return Codec.hexToInt(Codec.extractPayload(responseMessage));
        } //parseTestVoltage

        /**
         * The whole payload is one 8-digit float widened to double, so 0.1 arrives as
         * 0.10000000149011612; parseCurrent, parseDai and parseDischarge decode the same way.
         */
        public double parsePi(String responseMessage) {
            return Codec.hexToFloat(Codec.extractPayload(responseMessage)).floatValue();
        } //parsePi

        public double parseCurrent(String responseMessage) {
            return Codec.hexToFloat(Codec.extractPayload(responseMessage)).floatValue();
        } //parseCurrent

        public double parseDai(String responseMessage) {
            return Codec.hexToFloat(Codec.extractPayload(responseMessage)).floatValue();
        } //parseDai

        public double parseDischarge(String responseMessage) {
            return Codec.hexToFloat(Codec.extractPayload(responseMessage)).floatValue();
        } //parseDischarge
    } //ResponseParser
} //ProtocolCodec
