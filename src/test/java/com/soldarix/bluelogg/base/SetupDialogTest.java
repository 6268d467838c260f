/*
 * Checks the MD15KVR setup screens that TestController shows on Main by feeding it read replies
 * and capturing the frames it would send. connected builds Main over a silent instrument and
 * overrides sendCommand to collect frames. It attaches the controller's buttons and status bar,
 * idles the main looper and sets mode 2. Replies are built as Modbus ASCII read responses with
 * their LRC so the controller parses them as it would real ones. Sent frames are compared as hex,
 * and the clock frame is fed to an Instrument to read back the time it sets.
 */
package com.soldarix.bluelogg.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.host.Host;
import com.soldarix.device.Codec;
import com.soldarix.device.Replies;
import com.soldarix.measure.ValueFormatter;
import com.soldarix.standin.Instrument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupDialogTest {

    /** The frame body with its LRC: two's complement of the byte sum. */
    private static String withLrc(String hex) {
        // Example: the body 0103020001 has bytes summing to 1 + 3 + 2 + 0 + 1 = 7, so the LRC is
        // (-7) & 0xFF = F9.
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        return hex + String.format("%02X", (-sum) & 0xFF);
    }

    /** A read reply as the link hands it to the controller: no ':', CRLF kept. */
    private static String reply(String data) {
        // The byte count is half the data's hex length, so the data 03E8 gives the body 01030203E8
        // before the LRC.
        return withLrc("0103" + String.format("%02X", data.length() / 2) + data) + "\r\n";
    }

    private static String floatHex(float value) {
        // Gives the float's IEEE bits as 8 hex digits, most significant first; 0 gives 00000000.
        return String.format("%08X", Float.floatToIntBits(value));
    }

    private final List<String> sent = new ArrayList<>();
    private Main main;

    /** The MD15KVR controller on Main's screen, connected, with the frames it sends collected. */
    private TestController connected() {
        Host.bond(false, "MD15KVR-00042");
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "00042")
                .putExtra("MODEL", "MD15KVR").putExtra("ID", 15000);
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Frames are collected instead of going to the link, so sent holds exactly what would be
        // written.
        TestController controller = new TestController(main, new ViewHelper(main), "MD15KVR", "00042") {
            @Override
            public void sendCommand(DeviceCommand command) {
                sent.add(command.getFrame());
            }
        };
        controller.attachLayout((LinearLayout) main.findViewById(R.id.controls_buttons));
        controller.reset();
        controller.showStatus(R.id.tool_bar);
        shadowOf(Looper.getMainLooper()).idle();
        controller.setMode(2);
        return controller;
    }

    @Test
    public void theManualSetupGoesOutAsTheTestVoltageAndTheManualBlockWrite() {
        TestController controller = connected();
        controller.showMessage(26, reply("0000"));
        controller.showMessage(14, reply("03E8"));
        // The controller keeps these seven words. The block written back later has only 000A (10)
        // changed to 000F (15), from the 15 m PI time set below.
        controller.showMessage(28, reply("1388" + floatHex(1e8f) + "FFFF" + "000A" + "0001" + "003C" + "001E"));
        controller.showMessage(30, reply("0FA0" + floatHex(0) + "003C" + "000A" + "0001" + "003C" + "001E"));
        controller.showMessage(32, reply("0FA0" + floatHex(0) + "FFFFFFFFFFFFFFFFFFFF" + "000F" + "0064"));
        controller.showMessage(34, reply("0FA0" + floatHex(0) + "003C"));
        sent.clear();

        main.findViewById(R.id.bt_setup).performClick();
        // The maximum voltage through its dialog, which rounds to the 25 V step: a single digit
        // is out of range and keeps the dialog open, 4980 gives 4975 and 4990 gives 5000.
        main.findViewById(R.id.bt_set_max_voltage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("5");
        dialog.findViewById(R.id.bt_save).performClick();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("4980");
        dialog.findViewById(R.id.bt_save).performClick();
        assertEquals("4975 V", ((TextView) main.findViewById(R.id.tvMaxVoltage)).getText().toString());
        main.findViewById(R.id.bt_set_max_voltage).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("4990");
        dialog.findViewById(R.id.bt_save).performClick();
        assertEquals("5000 V", ((TextView) main.findViewById(R.id.tvMaxVoltage)).getText().toString());
        ((TextView) main.findViewById(R.id.tvPiTimeA)).setText("15 m");
        main.findViewById(R.id.buttonSave).performClick();

        // The test voltage 03E8 (1000) from reply 14 goes out as a write of one register (0001) of
        // 2 bytes (02) at 2003.
        assertTrue(sent.toString(), sent.contains(":" + withLrc("011020030001020" + "3E8") + "\r\n"));
        String block = "1388" + floatHex(1e8f) + "FFFF" + "000F" + "0001" + "003C" + "001E";
        // The manual block is 8 registers (0008) of 16 bytes (10) at 2010.
        assertTrue(sent.toString(), sent.contains(":" + withLrc("01102010000810" + block) + "\r\n"));
        // No other frame is sent.
        assertEquals(2, sent.size());
    }

    @Test
    public void aLaterGeneralSettingsReplyOpensTheGeneralSetupOnThePhoneClock() {
        TestController controller = connected();
        // The first general-settings reply only stores the values and opens no date field.
        controller.showMessage(8, reply("0030" + "0002" + "0000"));
        assertEquals(null, main.findViewById(R.id.device_date));

        // A later reply (the options menu asks for one) opens the general setup, here with the
        // 12-hour clock (bit 3).
        controller.showMessage(8, reply("0038" + "0002" + "0000"));
        TextView date = (TextView) main.findViewById(R.id.device_date);
        // The date field starts on the phone's current date in style 2.
        assertEquals(new ValueFormatter().formatDateStyle(2, new Date()), date.getText().toString());
        Host.pickTime(main.findViewById(R.id.overlay), 21, 40);
        Host.pickDate(main.findViewById(R.id.overlay), 2031, 2, 15);
        sent.clear();
        main.findViewById(R.id.buttonSave).performClick();

        // The clock goes out first (two words), then the three general words at 0x2000.
        assertEquals(2, sent.size());
        // The clock write's address is not fixed here, only its shape of two registers and four
        // bytes.
        assertTrue(sent.get(0), sent.get(0).matches(":0110[0-9A-F]{4}000204[0-9A-F]{10}\\r\\n"));
        // The three general words go to 2000 as six bytes and carry the reply's 0002 0000
        // unchanged.
        assertTrue(sent.get(1), sent.get(1).startsWith(":01102000000306") && sent.get(1).contains("00020000"));
        // The instrument's clock, in local seconds, keeps the evening hour.
        Instrument instrument = new Instrument("MD15KVR");
        // A fresh Instrument takes the clock write, and a read of two registers at 000C then
        // returns the seconds as hex.
        instrument.answer(sent.get(0));
        String clock = Codec.extractData(instrument.answer(Replies.frame("0103000C0002")));
        // Read as UTC, the seconds must give 21:40, so the picked local time is stored without a
        // zone shift. Month 2 given to pickDate comes out as 03. Seconds are zeroed before the
        // comparison.
        assertEquals("2031-03-15T21:40", LocalDateTime.ofEpochSecond(Long.parseLong(clock, 16), 0, ZoneOffset.UTC)
                .withSecond(0).toString());
    }
}
