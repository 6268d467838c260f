package com.soldarix.device;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.meter.UnitFormat;

import java.util.Date;
import java.util.Locale;

/**
 * Modbus ASCII helpers shared by every protocol class. A frame is ":" + hex + LRC + CRLF, slave 01;
 * data words are 4 hex digits, floats 8. The members come under two naming sets (the ProtocolCodec
 * names and the MeterProtocol names); each pair is one operation.
 */
public class Codec {

    public static final String START = ":";
    public static final String END = "\r\n";

    private Codec() {
    }

    /**
     * Appends the LRC (two's complement of the byte sum), as AppUtils.appendChecksum: "0103" gives
     * "0103FC".
     */
    public static String appendLrc(String hex) {
        return AppUtils.appendChecksum(hex);
    }

    /** Removes a leading ":" and a trailing CRLF, the way a frame travels on the link. */
    public static String strip(String frame) {
        String s = frame.trim();
        if (s.startsWith(START)) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * A reply or request frame is valid when its length fits its function code (03: byte count,
     * 06/10: 14 characters, 90: exception) and all its bytes with the LRC sum to 0. ":" and CRLF
     * are allowed; text that is not hex gives false.
     */
    public static boolean isValid(String frame) {
        if (frame == null) {
            return false;
        }
        String s = strip(frame);
        if (s.length() < 6 || s.length() % 2 != 0) {
            return false;
        }
        try {
            String function = s.substring(2, 4);
            if (function.equals("10") || function.equals("06")) {
                if (s.length() != 14) {
                    return false;
                }
            } else if (function.equals("03")) {
                if (s.length() != 6 + parseHex(s.substring(4, 6)) * 2 + 2) {
                    return false;
                }
            } else if (function.equals("90")) {
                if (s.length() != 8) {
                    return false;
                }
            } else {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < s.length(); i += 2) {
                sum += Integer.parseInt(s.substring(i, i + 2), 16);
            }
            return (sum & 0xff) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The data of a read reply: ":" and CRLF removed, then the 6 header characters (slave,
     * function, byte count) and the 2 LRC characters dropped. Shorter text gives "".
     */
    public static String extractPayload(String reply) {
        String s = strip(reply);
        if (s.length() < 8) {
            return "";
        }
        return s.substring(6, s.length() - 2);
    }

    public static String extractData(String reply) {
        return extractPayload(reply);
    }

    /**
     * Function code and register address (characters 2..8 of the bare frame), the part a write
     * request and its echo share.
     */
    public static String extractCode(String frame) {
        String s = strip(frame);
        return s.length() >= 8 ? s.substring(2, 8) : s;
    }

    public static int parseBinary(String bits, int start, int end) {
        return Integer.parseInt(bits.substring(start, end), 2);
    }

    public static int binaryToInt(String bits, int start, int end) {
        return parseBinary(bits, start, end);
    }

    /** Zero-padded upper-case hex of the given width; wider values keep their low digits. */
    public static String intToHex(int value, int width) {
        String hex = Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
        if (hex.length() > width) {
            return hex.substring(hex.length() - width);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = hex.length(); i < width; i++) {
            builder.append('0');
        }
        return builder.append(hex).toString();
    }

    public static String formatWord(int value, int width) {
        return intToHex(value, width);
    }

    public static String toBytes(int value, int width) {
        return intToHex(value, width);
    }

    /** IEEE-754 single bits as hex, high word first: 1.0f gives "3F800000". */
    public static String floatToHex(float value, int width) {
        return intToHex(Float.floatToIntBits(value), width);
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    public static int toInt(String hex) {
        return hexToInt(hex);
    }

    public static int parseHex(String hex) {
        return hexToInt(hex);
    }

    public static Float hexToFloat(String hex) {
        return AppUtils.hexToFloat(hex);
    }

    public static Float toFloat(String hex) {
        return hexToFloat(hex);
    }

    /** Bit i of the first 4-digit word, bit 0 the lowest: "8001" sets 0 and 15. */
    public static boolean[] hexToFlags(String hex) {
        return AppUtils.hexToBits(hex);
    }

    public static boolean[] toBits(String hex) {
        return hexToFlags(hex);
    }

    public static boolean[] intToFlags(int value) {
        return toBits(toBytes(value, 4));
    }

    /** The inverse of hexToFlags over flags[start..end). */
    public static int flagsToInt(boolean[] flags, int start, int end) {
        int value = 0;
        for (int i = start; i < end && i < flags.length; i++) {
            if (flags[i]) {
                value |= 1 << (i - start);
            }
        }
        return value;
    }

    /**
     * The general-settings flag word for a date format (0 sets bit 2, 1 sets bit 1, 2 neither) and a
     * time format (3 sets bit 3, 4 clears it): the inverse of the parsers' decoding.
     */
    public static boolean[] modeToFlags(int dateFormat, int timeFormat) {
        boolean[] flags = new boolean[16];
        flags[1] = dateFormat == 1;
        flags[2] = dateFormat == 0;
        flags[3] = timeFormat == 3;
        return flags;
    }

    public static boolean[] encodeFlags(int dateFormat, int timeFormat) {
        return modeToFlags(dateFormat, timeFormat);
    }

    /**
     * Date in the device's format code (0 yyyy-MM-dd, 1 MM/dd/yyyy, 2 dd/MM/yyyy) followed by the
     * time in its code (4 the 24-hour clock, otherwise the 12-hour one).
     */
    public static String formatDate(Date date, int dateFormat, int timeFormat) {
        return UnitFormat.formatDateStyle(dateFormat, date) + " " + UnitFormat.formatTimeOfDay(timeFormat, date);
    }
}
