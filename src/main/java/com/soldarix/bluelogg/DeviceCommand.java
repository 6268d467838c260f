/*
 * Builds Modbus ASCII-style request frames as hex strings. Each factory joins slave 01, a function
 * code (03 reads registers, 06 writes one, 10 writes several), a register address and a count or
 * data, lets AppUtils.appendChecksum append the LRC, and wraps the result with a numeric id and a
 * label. The constructor works out the reply length from the frame, and matchesResponse and
 * getResponse rebuild the reply's leading fields from the same characters. The separator strings
 * and the nested label indices are static, so every caller in the process shares them.
 */
package com.soldarix.bluelogg;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Encapsulates device commands as hexadecimal frames with their expected response length.
public class DeviceCommand {
    /**
     * Public, mutable and static. toggleSeparators and setSeparators switch this between ':' and
     * empty, and lineEnd between CRLF and empty. getModel copies separator into its label when it
     * is called.
     */
    public static String separator = "";
    public static String lineEnd = "";
    private static boolean separatorsOn = false;
    private final int code;
    private String hexCommand;
    private String description;
    /**
     * Number of hex characters the reply should hold, as computeLength works it out, or -1 for a
     * function code it does not handle.
     */
    private final int expectedLength;

    /**
     * code is the id a reply is reported under, and both getCode and getId return it. description
     * is the display label.
     */
    public DeviceCommand(int code, String hexCommand, String description) {
        // Store command code, frame, and calculate length
        this.code = code;
        this.hexCommand = hexCommand;
        this.description = description;
        this.expectedLength = computeLength(hexCommand);
    }

    // Creates command to read memory pack from device
    public static DeviceCommand getMemoryPack(int index) {
        String startHex = "8000";
        // 0x8000 parsed as an int is 32768, which shortValue turns into -32768. The & 0xFFFF below
        // folds the sum back to 16 bits.
        short s = Integer.valueOf(startHex, 16).shortValue();
        int offset = index * 4;
        // + binds tighter than &, so the mask applies to the sum. Index 3 gives -32768 + 12 =
        // -32756, masked to 0x800C and printed "800C", making the unchecked frame "0103800C0004".
        String addr = String.format("%04X", s + offset & 0xFFFF);
        // Each pack is four registers, matching the step of 4 in offset, so the reply length
        // becomes 6 + 4*4 + 2 = 24.
        String len = String.format("%04X", 4);
        String frame = AppUtils.appendChecksum("0103" + addr + len);
        return new DeviceCommand(15, frame, "(R) GET_MEM_PACK");
    }

    // Toggles the frame separators on or off
    public static void toggleSeparators() {
        // Flips the private flag, which setSeparators keeps in step, so a toggle always switches
        // the current state.
        separatorsOn = !separatorsOn;
        if (separatorsOn) {
            separator = ":";
            lineEnd = "\r\n";
        } else {
            separator = "";
            lineEnd = "";
        }
    }

    /**
     * Sets both strings directly and records the state in separatorsOn.
     */
    public static void setSeparators(boolean on) {
        separatorsOn = on;
        if (on) {
            separator = ":";
            lineEnd = "\r\n";
        } else {
            separator = "";
            lineEnd = "";
        }
    }

    // Generates command to fetch last measurement result
    public static DeviceCommand getLastResult(String totalRecordsHex) {
        // Parsed as hex and cut to a short: "000A" gives 10, and counts above 7FFF turn negative.
        short delta = Integer.valueOf(totalRecordsHex, 16).shortValue();
        String startHex = "8000";
        short s = Integer.valueOf(startHex, 16).shortValue();
        // Targets the record two below the count, four registers per record. Count 10 gives (10 -
        // 2) * 4 = 32, and -32768 + 32 = -32736, which %04X prints as "FFFF8020", trimmed below to
        // "8020".
        int index = (delta - 2) * 4;
        String formatted = String.format("%04X", s + index);
        // The sum may be negative; keep only the last four hex digits
        String addr = formatted.length() > 4 ?
                formatted.substring(formatted.length() - 4, formatted.length()) :
                formatted;
        // Eight registers, twice a memory pack, so the expected reply is 6 + 8*4 + 2 = 40
        // characters.
        String len = "0008";
        String raw = addr.toUpperCase(Locale.getDefault()) + len;
        String frame = AppUtils.appendChecksum("0103" + raw);
        return new DeviceCommand(14, frame, "(R) LAST RESULT");
    }

    // Calculates expected response length based on command type
    private int computeLength(String cmd) {
        // Drops any ':' and CRLF so the prefix tests see the bare frame starting at the slave
        // address.
        String clean = cmd.replace(":", "").replace("\r\n", "");
        // Write replies count as 14 characters: slave 2, function 2, address 4, count or value 4,
        // and LRC 2.
        if (clean.startsWith("0110") || clean.startsWith("0106")) {
            return 14;
        }
        if (clean.startsWith("0103")) {
            // Characters 8 to 12 are the register count. Each register is four hex characters; 6
            // covers slave, function and byte count, and 2 the LRC. Ping's count 0002 gives 6 + 8
            // + 2 = 16.
            String hexLen = clean.substring(8, 12);
            int val = AppUtils.parseHex(hexLen);
            return 6 + val * 4 + 2;
        }
        // Any other function code gets -1.
        return -1;
    }

    // Basic status queries
    public static DeviceCommand ping() {
        // Reads two registers from 0346; getPrintStatus reads one from the same address.
        String frame = AppUtils.appendChecksum("010303460002");
        return new DeviceCommand(1, frame, "(R) PING (SHORT STATUS)");
    }

    // System control commands
    public static DeviceCommand start() {
        // Function 06 writes 0001 to register 0082; stop writes 0002 and print writes 0004 to the
        // same register.
        String frame = AppUtils.appendChecksum("010600820001");
        return new DeviceCommand(2, frame, "(W) START");
    }

    public static DeviceCommand getTestNumber() {
        // Reads one register at 0081; TestSetupCommands.getTestNumber reads 2001 instead.
        String frame = AppUtils.appendChecksum("010300810001");
        return new DeviceCommand(3, frame, "(R) TEST NUMBER");
    }

    public static DeviceCommand getFullStatus() {
        // Eight registers from 0340, so the reply is 40 characters.
        String frame = AppUtils.appendChecksum("010303400008");
        return new DeviceCommand(4, frame, "(R) FULL STATUS");
    }

    public static DeviceCommand setCompensationMode() {
        // Function 10 with address 0080, one register, byte count 02 and value 0001. setNormalMode
        // sends 0000, and getTestMode reads the same register.
        String frame = AppUtils.appendChecksum("011000800001020001");
        return new DeviceCommand(5, frame, "(W) COMPENSATION MODE");
    }

    public static DeviceCommand setNormalMode() {
        String frame = AppUtils.appendChecksum("011000800001020000");
        return new DeviceCommand(6, frame, "(W) NORMAL MODE");
    }

    public static DeviceCommand print() {
        String frame = AppUtils.appendChecksum("010600820004");
        return new DeviceCommand(7, frame, "(W) PRINT");
    }

    public static DeviceCommand getBatteryStatus() {
        String frame = AppUtils.appendChecksum("010303470001");
        return new DeviceCommand(8, frame, "(R) BATTERY STATUS");
    }

    public static DeviceCommand getDateTime() {
        String frame = AppUtils.appendChecksum("0103000C0002");
        return new DeviceCommand(9, frame, "(R) DATE/TIME");
    }

    public static DeviceCommand setDateTime() {
        // Long.toHexString gives lowercase digits without leading zeros. Only a seconds count of
        // 0x10000000 or more fills the eight characters for the four bytes that the 04 announces.
        String hex = Long.toHexString(currentTimeSeconds());
        // Writes two registers at 000C, the same block getDateTime reads.
        String frame = AppUtils.appendChecksum("0110000C000204" + hex);
        return new DeviceCommand(10, frame, "(W) DATE/TIME");
    }

    public static DeviceCommand getTestMode() {
        String frame = AppUtils.appendChecksum("010300800001");
        return new DeviceCommand(11, frame, "(R) TEST MODE");
    }

    public static DeviceCommand getMemoryPointer() {
        // Reads register 0200. getFreeMemory sends the same frame under id 919, and eraseMemory
        // writes this register.
        String frame = AppUtils.appendChecksum("010302000001");
        return new DeviceCommand(13, frame, "(R) MEMORY POINTER");
    }

    public static DeviceCommand getPrintStatus() {
        String frame = AppUtils.appendChecksum("010303460001");
        return new DeviceCommand(16, frame, "(R) PRINT STATUS");
    }

    // Local time in seconds, including the raw offset and, when active, the DST savings
    private static long currentTimeSeconds() {
        // True only while daylight time is in effect now in the default zone.
        boolean canUseDST = TimeZone.getDefault().inDaylightTime(new Date());
        long nowMs = new Date().getTime();
        long offset;
        if (canUseDST) {
            offset = nowMs + TimeZone.getDefault().getRawOffset()
                    + TimeZone.getDefault().getDSTSavings();
        } else {
            offset = nowMs + TimeZone.getDefault().getRawOffset();
        }
        // Milliseconds are shifted to local wall time and then cut to whole seconds. In UTC+2
        // outside daylight time, 7,200,000 ms are added before dividing by 1000.
        return offset / 1000;
    }

    public static DeviceCommand getModel() {
        String frame = AppUtils.appendChecksum("010300020005");
        // separator is read when the method is called, so the label ends with ':' only while
        // separators are on.
        return new DeviceCommand(17, frame, "(R) MODEL " + separator);
    }

    public static DeviceCommand getFreeMemory() {
        // Same frame as getMemoryPointer, so a reply is told apart only by which command was sent.
        String frame = AppUtils.appendChecksum("010302000001");
        return new DeviceCommand(919, frame, "(R) FREE MEMORY");
    }

    // System control commands
    public static DeviceCommand eraseMemory() {
        // Writes 0000 to register 0200, the one getMemoryPointer reads.
        String frame = AppUtils.appendChecksum("011002000001020000");
        return new DeviceCommand(20, frame, "(W) ERASE MEMORY");
    }

    public static DeviceCommand stop() {
        String frame = AppUtils.appendChecksum("010600820002");
        return new DeviceCommand(21, frame, "(W) STOP");
    }

    // Validates if response frame matches this command
    public boolean matchesResponse(String resp) {
        try {
            // isValidFrame runs first. Any exception after it, such as a substring past the end of
            // a short reply, is caught and gives false.
            if (AppUtils.isValidFrame(resp)) {
                // Characters 2 to 4 must hold the function code, so resp has to start at the slave
                // address, without ':'.
                String cmdCode = resp.substring(2, 4);
                String expected = "";
                if (cmdCode.equals("10")) {
                    // A write-multiple reply echoes slave, function, address and count, which are
                    // the request's first 12 characters.
                    expected = hexCommand.substring(0, 12);
                } else if (cmdCode.equals("03")) {
                    // A read reply must start with the command's first four characters plus
                    // the byte count, twice characters 8 to 12. For ping that prefix is "010304".
                    expected = hexCommand.substring(0, 4) +
                            String.format("%02X", 2 * AppUtils.parseHex(hexCommand.substring(8, 12)));
                }
                // For function 06 or any other code, expected stays empty, and every string starts
                // with the empty string, so a valid frame is accepted.
                return resp.startsWith(expected);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Getters for command components
    public int getCode() {
        return code;
    }

    public String getHexCommand() {
        return hexCommand;
    }

    public String getDescription() {
        return description;
    }

    /**
     * -1 when computeLength did not know the function code.
     */
    public int getExpectedLength() {
        return expectedLength;
    }

    // The id a reply to this command is reported under
    public int getId() {
        return code;
    }

    // The hex frame, LRC included, without ":" and CRLF
    public String getCommand() {
        return hexCommand;
    }

    // The bytes that go on the link
    public String getFrame() {
        // Always adds ':' and CRLF itself, whatever the separator strings hold.
        return ":" + hexCommand + "\r\n";
    }

    /**
     * The reply as the link hands it on (no ":", CRLF kept). A write is answered with its function,
     * address and word count (06: the whole request) and their LRC; a read reply can only be told
     * by its header, slave, function and byte count, which is what this returns for one.
     */
    public String getResponse() {
        String function = hexCommand.substring(2, 4);
        if (function.equals("10")) {
            // Recomputes the LRC over the 12 echoed characters, since the reply's check digits
            // differ from the request's.
            return AppUtils.appendChecksum(hexCommand.substring(0, 12)) + "\r\n";
        } else if (function.equals("06")) {
            // A single-register write is answered with the request unchanged.
            return hexCommand + "\r\n";
        }
        // For a read only the prefix is known. getFullStatus's count 0008 gives "0103" + "10", and
        // no LRC or CRLF is added.
        return hexCommand.substring(0, 4) + String.format("%02X", 2 * AppUtils.parseHex(hexCommand.substring(8, 12)));
    }

    // Commands for test configuration setup
    public static class TestSetupCommands {
        /**
         * Index 0 of both tables is the placeholder "- - -". The label getters index these arrays
         * directly, so an index outside 0..7 or 0..4 throws.
         */
        private static final String[] timeoutLabels = {"- - -", "SVT1", "SVT2", "00:30", "01:00", "03:00", "10:00", "30:00"};
        private static final String[] resistanceLabels = {"- - -", "10 MΩ", "100 MΩ", "1 GΩ", "10 GΩ"};
        /**
         * These are static, so one set of indices is shared by every caller in the process; the
         * setters store any int as given.
         */
        private static int timeoutIndex = 0;
        private static int resistanceIndex = 0;
        private static int filterIndex = 0;
        private static int buzzerIndex = 0;

        public static int getTimeoutIndex() {
            return timeoutIndex;
        }

        // Index setters
        public static void setTimeoutIndex(int index) {
            timeoutIndex = index;
        }

        public static int getResistanceIndex() {
            return resistanceIndex;
        }

        public static void setResistanceIndex(int index) {
            resistanceIndex = index;
        }

        public static int getFilterIndex() {
            return filterIndex;
        }

        public static void setFilterIndex(int index) {
            filterIndex = index;
        }

        public static int getBuzzerIndex() {
            return buzzerIndex;
        }

        public static void setBuzzerIndex(int index) {
            buzzerIndex = index;
        }

        // Returns human-readable labels
        public static String getTimeoutLabel(int index) {
            return timeoutLabels[index];
        }

        public static String getResistanceLabel(int index) {
            return resistanceLabels[index];
        }

        // Configuration command generators
        public static DeviceCommand writeSetup(int timeoutIdx, int resIdx, int thirdSetting) {
            // One register per argument: writeSetup(3, 2, 1) sends 0003 0002 0001 to registers
            // 2003 to 2005 with byte count 06.
            String payload = String.format("%04X", timeoutIdx) +
                    String.format("%04X", resIdx) +
                    String.format("%04X", thirdSetting);
            String frame = AppUtils.appendChecksum("01102003000306" + payload);
            return new DeviceCommand(110, frame, "(W) WRITE SETUP");
        }

        public static DeviceCommand printerOnOff() {
            // Function 10 writes one register at 2002. stopTest, startTest, buzzer and filterOnOff
            // write 0002, 0001, 0020 and 0008 to the same register, each value with a single bit
            // set.
            String frame = AppUtils.appendChecksum("011020020001020004");
            return new DeviceCommand(101, frame, "(W) PRINTER ON/OFF");
        }

        public static DeviceCommand stopTest() {
            String frame = AppUtils.appendChecksum("011020020001020002");
            return new DeviceCommand(102, frame, "(W) STOP TEST");
        }

        public static DeviceCommand startTest() {
            String frame = AppUtils.appendChecksum("011020020001020001");
            return new DeviceCommand(103, frame, "(W) START TEST");
        }

        public static DeviceCommand getShortStatus() {
            // Two registers from 0350; getFullStatus reads 0x12 = 18 from the same address.
            String frame = AppUtils.appendChecksum("010303500002");
            return new DeviceCommand(104, frame, "(R) SHORT STATUS");
        }

        public static DeviceCommand setEquipmentTimeout(int seconds) {
            // Integer division: 120 gives 2, sent as "0002"; partial minutes are dropped.
            int minutes = seconds / 60;
            String payload = String.format("%04X", minutes);
            String frame = AppUtils.appendChecksum("01102007000102" + payload);
            return new DeviceCommand(108, frame, "(W) SET EQUIPMENT TIMEOUT (" + minutes + ")");
        }

        public static DeviceCommand setBuzzerTime(int durationMs) {
            // Sent in tenths of a second: 1500 ms gives 15, "000F", and remainders under 100 ms
            // are dropped.
            String payload = String.format("%04X", durationMs / 100);
            String frame = AppUtils.appendChecksum("01102006000102" + payload);
            return new DeviceCommand(112, frame, "(W) SET BUZZER TIME");
        }

        public static DeviceCommand getFullStatus() {
            // 18 registers, so the expected reply is 6 + 18*4 + 2 = 80 characters.
            String frame = AppUtils.appendChecksum("010303500012");
            return new DeviceCommand(106, frame, "(R) FULL STATUS");
        }

        public static DeviceCommand getTestNumber() {
            // Reads register 2001, next to the 2002 register that the control writes use.
            String frame = AppUtils.appendChecksum("010320010001");
            return new DeviceCommand(107, frame, "(R) TEST NUMBER");
        }

        public static DeviceCommand readSetup() {
            // The frame carries a trailing 06 after count 0003. computeLength still reads 0003 and
            // expects 6 + 12 + 2 = 20.
            String frame = AppUtils.appendChecksum("01032003000306");
            return new DeviceCommand(109, frame, "(R) READ SETUP");
        }

        public static DeviceCommand buzzer() {
            String frame = AppUtils.appendChecksum("011020020001020020");
            return new DeviceCommand(111, frame, "(W) BUZZER");
        }

        public static DeviceCommand filterOnOff() {
            String frame = AppUtils.appendChecksum("011020020001020008");
            return new DeviceCommand(114, frame, "(W) FILTER ON/OFF");
        }

        public static DeviceCommand getCapacitance() {
            // Same frame as getFullStatus; only id 115 and the label differ.
            String frame = AppUtils.appendChecksum("010303500012");
            return new DeviceCommand(115, frame, "(R) CAPACITANCE");
        }

        public static DeviceCommand reset() {
            // Writes 0000 to 0350, where getShortStatus and getFullStatus start reading.
            String frame = AppUtils.appendChecksum("011003500001020000");
            String desc = "(R) RESET";
            return new DeviceCommand(116, frame, desc);
        }
    }

    // Commands for measurement operations
    public static class MeasurementCommands {
        // Frequency labels for UI display
        private static final String[] frequencyLabels = {"270 Hz", "570 Hz", "870 Hz", "1170 Hz", "1470 Hz", "SCAN"};

        public static String getFrequencyLabel(int frequencyIndex) {
            // Only the upper bound is checked. An index of 6 or more gives "--- Hz", while a
            // negative index throws.
            if (frequencyIndex >= frequencyLabels.length) {
                return "--- Hz";
            } else {
                return frequencyLabels[frequencyIndex];
            }
        }

        public static String[] getFrequencyLabels() {
            // Returns the array itself, so changing an element changes later labels.
            return frequencyLabels;
        }

        // Configuration commands
        public static DeviceCommand writeSetupValue(String hexValue, int length) {
            // Four registers from 2000 with byte count 08: hexValue, eight zeros and length as
            // four digits. hexValue must be four characters for the data to make 16.
            String lenHex = String.format("%04X", length);
            String frame = AppUtils.appendChecksum("01102000000408" + hexValue + "00000000" + lenHex);
            return new DeviceCommand(210, frame, "(W) WRITE SETUP");
        }

        public static DeviceCommand writeSetupDistance(String hexPrefix, String distanceText) {
            String hexDist = "0000";
            // Only text containing "m" is parsed. " m" is stripped and the rest must be a decimal
            // integer, so "150 m" gives 150, sent as "0096". Any other text sends 0000.
            if (distanceText.contains("m")) {
                String cleaned = distanceText.replace(" m", "");
                int val = Integer.parseInt(cleaned);
                Log.e("Command", "DISTANCE----: " + val);
                hexDist = String.format("%04X", val);
                Log.e("Command", "DISTANCE----: " + hexDist);
            }
            // Five registers with byte count 0A: a four-character prefix, 12 zeros and the
            // distance make the 20 data characters.
            String frame = AppUtils.appendChecksum("0110200000050A" + hexPrefix + "000000000000" + hexDist);
            String desc = "(W) WRITE SETUP";
            return new DeviceCommand(210, frame, desc);
        }

        // Value formatting helpers
        public static String formatResistance(float value) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            // The decimal point is '.' whatever the locale.
            symbols.setDecimalSeparator('.');
            DecimalFormat dfA = new DecimalFormat("0.00", symbols);
            DecimalFormat dfB = new DecimalFormat("#.0", symbols);
            // dfC gets no symbols, but its pattern prints no decimals.
            DecimalFormat dfC = new DecimalFormat("#");
            // All three truncate rather than round.
            dfA.setRoundingMode(RoundingMode.DOWN);
            dfB.setRoundingMode(RoundingMode.DOWN);
            dfC.setRoundingMode(RoundingMode.DOWN);

            // Ranges are checked from the top. 19999 gives "19.99 kΩ", exactly 2000 falls to "2000
            // Ω", 150.79 gives "150.7 Ω" and 5.678 gives "5.67 Ω".
            if (value >= 20000.0f) {
                return "> 20kΩ";
            }

            if (value > 2000.0f) {
                return dfA.format(value / 1000.0f) + " kΩ";
            }

            if (value > 200.0f) {
                return dfC.format(value) + " Ω";
            }

            if (value > 20.0f) {
                return dfB.format(value) + " Ω";
            }

            return dfA.format(value) + " Ω";
        }

        public static String formatResistanceMeter(float value) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator('.');
            DecimalFormat dfA = new DecimalFormat("0.00", symbols);
            DecimalFormat dfB = new DecimalFormat("#.0", symbols);
            DecimalFormat dfC = new DecimalFormat("#");
            dfA.setRoundingMode(RoundingMode.DOWN);
            dfB.setRoundingMode(RoundingMode.DOWN);
            dfC.setRoundingMode(RoundingMode.DOWN);

            // Same steps as formatResistance but capped at 50 kΩ.m. 35000 gives "35.00 kΩ.m",
            // where formatResistance would return "> 20kΩ".
            if (value >= 50000.0f) {
                return "> 50kΩ.m";
            }

            if (value > 2000.0f) {
                return dfA.format(value / 1000.0f) + " kΩ.m";
            }

            if (value > 200.0f) {
                return dfC.format(value) + " Ω.m";
            }

            if (value > 20.0f) {
                return dfB.format(value) + " Ω.m";
            }

            return dfA.format(value) + " Ω.m";
        }

        // Operation commands
        public static DeviceCommand printerOnOff() {
            // printerOnOff, stopTest, startTest and getTestNumberCommand send the same frames as
            // in TestSetupCommands; only the ids differ.
            String frame = AppUtils.appendChecksum("011020020001020004");
            return new DeviceCommand(201, frame, "(W) PRINTER ON/OFF");
        }

        public static DeviceCommand stopTest() {
            String frame = AppUtils.appendChecksum("011020020001020002");
            return new DeviceCommand(202, frame, "(W) STOP TEST");
        }

        public static DeviceCommand startTest() {
            String frame = AppUtils.appendChecksum("011020020001020001");
            return new DeviceCommand(203, frame, "(W) START TEST");
        }

        public static DeviceCommand getShortStatus() {
            // Three registers from 0343; reset here writes 0000 to that register.
            String frame = AppUtils.appendChecksum("010303430003");
            return new DeviceCommand(204, frame, "(R) SHORT STATUS");
        }

        public static DeviceCommand getOperationMode() {
            // Reads the five registers from 2000 that writeSetupDistance writes. The trailing 0A
            // leaves computeLength at 6 + 20 + 2 = 28.
            String frame = AppUtils.appendChecksum("0103200000050A");
            return new DeviceCommand(205, frame, "(R) OPERATION MODE");
        }

        public static DeviceCommand getFullStatusExtended() {
            // 16 registers from 0340, twice the count of the outer getFullStatus, so 72 characters
            // are expected.
            String frame = AppUtils.appendChecksum("010303400010");
            return new DeviceCommand(206, frame, "(R) FULL STATUS");
        }

        public static DeviceCommand getTestNumberCommand() {
            String frame = AppUtils.appendChecksum("010320010001");
            return new DeviceCommand(207, frame, "(R) TEST NUMBER");
        }

        public static DeviceCommand reset() {
            String frame = AppUtils.appendChecksum("011003430001020000");
            String desc = "(R) RESET";
            return new DeviceCommand(216, frame, desc);
        }
    }
}
