/*
 * Static helpers for the app: overlay panels on an activity, file-name cleanup, an appended error
 * log, file copying, and hex-string device frames. A frame is a run of two-character hex bytes. It
 * has a three-byte header whose second byte is the frame type, then a payload, then one checksum
 * byte. appendChecksum produces that last byte, and isValidFrame checks it along with the length.
 * extractPayload, hexToFloat, hexToFloatString and hexToBits decode the bytes in between.
 * logException formats an exception record and passes it to writeErrorLog, which appends it to the
 * log file.
 */
package com.soldarix.bluelogg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Shows the FrameLayout with this id as a blocking overlay. The listener returns true for
     * every touch, so touches stop at the layout and never reach the views behind it, and parents
     * are asked not to intercept them.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static FrameLayout showLayout(Activity activity, int layout) {
        FrameLayout fl = (FrameLayout)activity.findViewById(layout);
        fl.setVisibility(View.VISIBLE);
        fl.requestDisallowInterceptTouchEvent(true);
        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return fl;
    }

    /**
     * Same overlay as showLayout, but every child is first replaced by the given view. That view
     * must not already have a parent, or addView throws.
     */
    public static FrameLayout setLayoutContent(Activity activity, int layout, View view) {
        FrameLayout fl = (FrameLayout)activity.findViewById(layout);
        fl.removeAllViews();
        fl.addView(view);
        fl.setVisibility(View.VISIBLE);
        fl.requestDisallowInterceptTouchEvent(true);
        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return fl;
    }

    public static String sanitizeFileName(String str) {
        // Spaces become underscores and each listed character is dropped, so "a b:c" becomes
        // "a_bc". Any other character passes through unchanged, and a null argument throws.
        return str.replace(" ","_")
                .replace("|","")
                .replace("\\","")
                .replace("/","")
                .replace(":","")
                .replace("*","")
                .replace("?","")
                .replace("\"","")
                .replace("<","")
                .replace(">","")
                .replace(";","")
                .replace("+","")
                .replace("¨","")
                .replace("%","")
                .replace("$","")
                .replace("#","")
                .replace("'","");
    }

    public static void writeErrorLog(Activity activity, String err){
        try {
            String raiz = Environment.getExternalStorageDirectory().toString() + "/";
            // The log sits in a folder named by the company string at the root of external
            // storage. If that folder is absent, createNewFile throws and the catch drops the
            // entry without notice.
            File error_file = new File(raiz + activity.getResources().getString(R.string.company) + "/error.log");
            // Past 1,000,000 bytes the file is deleted before this write, so the log restarts with
            // the new entry.
            if (error_file.exists() && error_file.length() > 1000000){
                //arquivo acima de 1mb então apago
                error_file.delete();
            }
            if (!error_file.exists()){
                error_file.createNewFile();
            }
            FileWriter writer = new FileWriter(error_file.toString(), true); //enables append
            try {
                writer.write(err);
                writer.flush();
            } finally {
                writer.close();
            }
        }catch (Exception e){
        }
    }

    public static void logException(Activity activity, String caller, Exception e){
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
            String brand = activity.getResources().getString(R.string.company);
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            String clazz = activity.getClass().getName();
            String method = caller;
            String cause = e.toString();
            String date_time = formatter.format(new Date());
            StackTraceElement[] elements = e.getStackTrace();
            String callstack = "";

            // Each record is a block of tab-aligned CRLF lines: date, company, app version,
            // activity class, caller and exception text. After them comes one line per stack
            // frame, and a blank line ends the record.
            String err = "DATE\t: \t" + date_time + "\r\n"
                    + "BRAND\t: \t" + brand + "\r\n"
                    + "VERSION\t: \t" + version + "\r\n"
                    + "CLASS\t: \t" + clazz + "\r\n"
                    + "METHOD\t: \t" + method + "\r\n"
                    + "CAUSE\t: \t" + cause + "\r\n"
                    + "STACK: \r\n";

            for (StackTraceElement el : elements)
                callstack += el.toString() + "\r\n";

            err += callstack + "\r\n";
            writeErrorLog(activity, err);
        }catch (Exception ex){
            // If building the record fails, for example in the package lookup, the failure reaches
            // logcat only.
            Log.e("error log", ex.toString());
        }
    }

    public static boolean copyFile(File src, File dst){
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst.getAbsolutePath());
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of file. Both streams are closed in finally blocks,
                    // output before input.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Success means the destination exists afterwards; any exception, such as a missing
            // source, yields false.
            return dst.exists();
        }catch (Exception e){
            Log.e("MUtils", e.getMessage());
            return false;
        }
    }

    /**
     * Appends a byte chosen so that all bytes sum to zero modulo 256, which is what isValidFrame
     * tests. For "0103" the sum is 4 and (255 - 4 + 1) & 0xff is 0xFC, giving "0103FC". Input of
     * odd length returns null.
     */
    public static String appendChecksum(String hex){
        if (hex.length() % 2 == 0) {
            int sum = 0;
            for (int i = 0; i < hex.length(); i += 2) {
                sum += Integer.valueOf(hex.substring(i, i + 2), 16).byteValue();
            }
            byte b = (byte) (sum & 0xff);
            // & binds after the arithmetic, so a low sum byte of 0 gives 256 & 0xff, written as
            // "00".
            return (hex + String.format("%02X", (byte) (0xff - b + 1 & 0xff))).toUpperCase(Locale.getDefault());
        } else {
            return null;
        }
    }

    /**
     * Strips separators and line ends, then checks length and type before the checksum. Characters
     * that are not hex throw NumberFormatException instead of returning false.
     */
    public static boolean isValidFrame(String _result){
        int bytes_len;
        int checksum = 0;

        _result = _result.replace(DeviceCommand.separator, "");
        _result = _result.replace(DeviceCommand.lineEnd, "");

        if (_result.length() < 6)
            return false;

        String frame_type = _result.substring(2, 4);

        if (frame_type.equals("10") || frame_type.equals("06")) {
            if (_result.length() != 14)
                return false;
        } else if (frame_type.equals("03")){
            // For type 03 the third byte gives the payload length. A length of 4 requires 6 + 8 +
            // 2 = 16 characters. Types 10 and 06 are fixed at 14 characters.
            bytes_len = parseLengthByte(_result);
            if (_result.length() != 6 + bytes_len * 2 + 2)
                return false;
        } else
            return false;

        if (_result.length() % 2 == 0) {
            for (int i = 0; i < _result.length(); i += 2) {
                checksum += Integer.valueOf(_result.substring(i, i + 2), 16).byteValue();
            }
            return (checksum & 0xff) == 0;
        } else
            return false;
    }

    public static String nullToEmpty(String str){
        if (str != null)
            return str;
        else
            return "";
    }

    private static int parseLengthByte(String frame){
        return parseHex(frame.substring(4, 6));
    }

    /**
     * The hex is the IEEE 754 bit pattern of a float, and only the low 32 bits of the parsed long
     * are kept. The value is truncated to two decimals, and a locale comma is turned into a dot,
     * so "3FC00000" gives "1.50".
     */
    public static String hexToFloatString(String s){
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.DOWN);
        return df
                .format(Float.intBitsToFloat(Long.valueOf(Long.parseLong(s, 16)).intValue()))
                .replace(",",".");
    }

    public static Float hexToFloat(String s){
        return Float.intBitsToFloat(Long.valueOf(Long.parseLong(s, 16)).intValue());
    }

    public static int parseHex(String s){
        return Integer.valueOf(s, 16);
    }

    /**
     * Reads the first four characters as a 16-bit value and returns its bits, least significant
     * first. Indexes 0 to 7 come from the second byte and 8 to 15 from the first. For "0102", only
     * indexes 1 and 8 are true.
     */
    public static boolean[] hexToBits(String hex){
        byte[] bytes = new byte[] {
                Integer.valueOf(hex.substring(0, 2), 16).byteValue(),
                Integer.valueOf(hex.substring(2, 4), 16).byteValue()
        };

        boolean[] arr = new boolean[bytes.length * 8];

        for (int l = bytes.length - 1, bit; l >= 0; l--){
            for (int z = 0; z < 8; z++){
                bit = ((1 << z) & bytes[l]);

                if (bit != 0)
                    arr[((bytes.length - l - 1) * 8) + z] = true;
                else
                    arr[((bytes.length - l - 1) * 8) + z] = false;
            }
        }
        return arr;
    }

    /**
     * Drops the three-byte header and the checksum byte. A string too short for this yields ""
     * because the substring exception is caught.
     */
    public static String extractPayload(String hex){
        String result = "";
        try {
            result = hex.substring(6, hex.length() - 2);
        }catch (Exception e){}
        return result;
    }

}
