/*
 * Turns frames carried as hex text in an Android Message (obj holds the string, arg2 a small
 * signed number) into fixed-width columns and writes them to the error log under the tags Tx and
 * Rx. logSent and logReceived apply the static logLevel/filterAddress filter, then call formatSent
 * or formatReceived, which strip spaces and cut the string by fixed character positions chosen
 * from its first four characters. Both formatters share lastTime, so each row shows milliseconds
 * since the previous formatted frame in either direction, and the firstLine flag puts a column
 * header before each sent frame that follows a received one.
 */
package com.soldarix.bluelogg.extended;

import android.os.Message;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Date;

public class ModbusFrameLogger {


    /**
     * Static, so every instance reads the same filter: 2 logs every frame, 1 skips frames whose
     * arg2 equals filterAddress, and any other value logs nothing.
     */
    public static short logLevel = 2; //0=nothing 1=filtering adress 2=ALL
    public static int filterAddress = -1;

    private final String tag = "Log";
    /**
     * Time of the last successfully formatted frame, shared by both directions; the first interval
     * is measured from construction.
     */
    private Date lastTime = new Date();
    /**
     * Shows arg2 with a sign and at least two digits, e.g. 5 becomes +05 and -3 becomes -03.
     */
    private DecimalFormat signedFormat = new DecimalFormat("+00;-00");
    /**
     * Nine columns: elapsed ms, arg2, slave, function, address, registers, byte count, data,
     * check; the header in logSent uses this same format so its labels line up with the rows.
     */
    private String lineFormat = "%6s  %3s  %2s  %2s  %4s  %-4s  %2s  %-50s  %-3s";

    /**
     * Each call both returns the interval and starts the next one, so it must run once per
     * formatted frame.
     */
    private String elapsedSinceLast() {
        Date current = new Date();
        String str = (current.getTime() - lastTime.getTime()) +"";
        lastTime = current;
        return str;
    }

    /**
     * True at start-up and after each logged received frame, false after a logged sent frame.
     */
    private boolean firstLine = true;



    private String formatReceived(Message message) {

        // The cast sits outside the try, so a non-String obj throws ClassCastException up to the
        // caller, whose own try swallows it and nothing is logged.
        String logStr = ((String) message.obj);

        try {
            logStr = logStr.replaceAll(" ", "");
            // Received text may end with CR LF; removing it keeps the last two characters on the
            // check value.
            logStr = logStr.replaceAll("\r\n", "");
            String slave;
            String func;
            String address;
            String regs;
            String bytes;
            String data;
            String crc;

            String format = lineFormat;

            // Split by position: slave 0–2, function 2–4, byte count 4–6, then 4-character data
            // words up to the last two characters, which become the check; e.g. 01030400010002AB
            // gives bytes 04, data "0001 0002 " and check AB.
            if (logStr.startsWith("0103")) {
                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                bytes = logStr.substring(4, 6);
                data = "";

                // If the data part is not a multiple of four characters, substring throws and the
                // catch returns the text unformatted.
                for (int i = 6; i < logStr.length() - 2; i += 4)
                    data += logStr.substring(i, i + 4) + " ";

                address = "    ";
                regs = "    ";

                crc = logStr.substring(logStr.length() - 2);

            } else if (logStr.startsWith("0110")) {

                // Address 4–8 and register count 8–12, with no data column.
                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                address = logStr.substring(4, 8);
                regs = logStr.substring(8, 12);
                bytes = "  ";

                data = "";
                crc = logStr.substring(logStr.length() - 2);
            } else {
                // Any other prefix takes an address at 4–8 and one data word at 8–12; text shorter
                // than 12 characters throws and falls back to the raw string.
                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                address = logStr.substring(4, 8);
                regs = "    ";
                bytes = "  ";
                data = logStr.substring(8, 12);
                crc = logStr.substring(logStr.length() - 2);
            }

            format = format.replace("ip", slave);
            format = format.replace("fc", func);
            format = format.replace("addr", address);
            format = format.replace("regs", regs);
            format = format.replace("byt", "" + bytes);
            format = format.replace("data", data);
            format = format.replace("crc", crc);

            // elapsedSinceLast is reached only after every substring succeeded, so a frame that
            // falls back to raw text does not reset the timer.
            return String.format(lineFormat, elapsedSinceLast(), signedFormat.format(message.arg2), slave, func, address, regs, bytes, data, crc);

        } catch (Exception ex) {
            // The fallback is the space-stripped text, not the original.
            return logStr;
        }
    }

    /**
     * Mirrors formatReceived with the request layout: a 0110 frame carries address, register
     * count, byte count and data, a 0103 frame only address and count; CR LF is not stripped here.
     */
    private String formatSent(Message message) {

        String logStr = ((String) message.obj);

        try {
            logStr = logStr.replaceAll(" ", "");
            String slave;
            String func;
            String address;
            String regs;
            String bytes;
            String data;
            String crc;

            String format = lineFormat;

            StringBuilder sb = new StringBuilder(logStr);

            if (logStr.startsWith("0110")) {
                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                address = logStr.substring(4, 8);
                regs = logStr.substring(8, 12);
                bytes = logStr.substring(12, 14);

                data = "";
                // Example: 0110000A00020400010002AB gives address 000A, registers 0002, bytes 04,
                // data "0001 0002 " and check AB.
                for (int i = 14; i < logStr.length() - 2; i += 4)
                    data += logStr.substring(i, i + 4) + " ";

                crc = logStr.substring(logStr.length() - 2);

            } else if (logStr.startsWith("0103")) {

                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                address = logStr.substring(4, 8);
                regs = logStr.substring(8, 12);
                bytes = "  ";
                data = "";
                crc = logStr.substring(logStr.length() - 2);
            } else {
                slave = logStr.substring(0, 2);
                func = logStr.substring(2, 4);
                address = logStr.substring(4, 8);
                regs = "    ";
                bytes = "  ";
                data = logStr.substring(8, 12);
                crc = logStr.substring(logStr.length() - 2);
            }

            format = format.replace("ip", slave);
            format = format.replace("fc", func);
            format = format.replace("addr", address);
            format = format.replace("regs", regs);
            format = format.replace("byt", "" + bytes);
            format = format.replace("data", data);
            format = format.replace("crc", crc);

            return String.format(lineFormat, elapsedSinceLast(), signedFormat.format(message.arg2), slave, func, address, regs, bytes, data, crc);

        } catch (Exception ex) {
            return logStr;
        }
    }


    public void logReceived(Message message) {
        try {
            String logStr = ((String) message.obj);

            // Same filter in both directions: level 2 logs all, level 1 logs only when arg2
            // differs from filterAddress.
            if (logLevel == 2 || (logLevel == 1 && message.arg2 != filterAddress)) {
                Log.e("Rx", formatReceived(message));
                firstLine = true;
            }
        } catch (Exception ex) {

        }
    }


    public void logSent(Message message) {
        try {
            String logStr = ((String) message.obj);

            if (logLevel == 2 || (logLevel == 1 && message.arg2 != filterAddress)) {

                // Separator and column labels, printed only before the first sent frame after
                // start-up or after a received frame.
                if (firstLine) {
                    Log.e("--", "________________________________________________________________________________________________________");
                    Log.e("--", String.format(lineFormat, "MS", "COD", "IP", "FC", "ADDR", "REG", "BY", "DATA", "CRC"));
                }
                Log.e("Tx", formatSent(message));
                firstLine = false;
            }
        } catch (Exception ex) {

        }
    }
}
