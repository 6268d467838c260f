package com.soldarix.bluelogg.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupDialogTest {

    /** The frame body with its LRC: two's complement of the byte sum. */
    private static String withLrc(String hex) {
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        return hex + String.format("%02X", (-sum) & 0xFF);
    }

    /** A read reply as the link hands it to the controller: no ':', CRLF kept. */
    private static String reply(String data) {
        return withLrc("0103" + String.format("%02X", data.length() / 2) + data) + "\r\n";
    }

    private static String floatHex(float value) {
        return String.format("%08X", Float.floatToIntBits(value));
    }

    @Test
    public void theManualSetupGoesOutAsTheTestVoltageAndTheManualBlockWrite() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent().putExtra("MAC", "00:11:22:33:44:01").putExtra("SERIAL", "00042")
                .putExtra("MODEL", "MD15KVR").putExtra("ID", 15000);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        final List<String> sent = new ArrayList<>();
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
        controller.showMessage(26, reply("0000"));
        controller.showMessage(14, reply("03E8"));
        controller.showMessage(28, reply("1388" + floatHex(1e8f) + "FFFF" + "000A" + "0001" + "003C" + "001E"));
        controller.showMessage(30, reply("0FA0" + floatHex(0) + "003C" + "000A" + "0001" + "003C" + "001E"));
        controller.showMessage(32, reply("0FA0" + floatHex(0) + "FFFFFFFFFFFFFFFFFFFF" + "000F" + "0064"));
        controller.showMessage(34, reply("0FA0" + floatHex(0) + "003C"));
        sent.clear();

        main.findViewById(R.id.bt_setup).performClick();
        // The maximum voltage through its dialog, which rounds to the 25 V step: 4990 gives 5000.
        main.findViewById(R.id.bt_set_max_voltage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("4990");
        dialog.findViewById(R.id.bt_save).performClick();
        assertEquals("5000 V", ((TextView) main.findViewById(R.id.tvMaxVoltage)).getText().toString());
        ((TextView) main.findViewById(R.id.tvPiTimeA)).setText("15 m");
        main.findViewById(R.id.buttonSave).performClick();

        assertTrue(sent.toString(), sent.contains(":" + withLrc("011020030001020" + "3E8") + "\r\n"));
        String block = "1388" + floatHex(1e8f) + "FFFF" + "000F" + "0001" + "003C" + "001E";
        assertTrue(sent.toString(), sent.contains(":" + withLrc("01102010000810" + block) + "\r\n"));
        assertEquals(2, sent.size());
    }
}
