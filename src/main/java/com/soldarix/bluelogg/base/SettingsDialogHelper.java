/*
 * Builds and runs the settings screen's input dialogs, spinners and value labels for a measuring
 * device, reading values out of a Measurement and writing edited values back as label text. Most
 * dialogs follow one pattern: inflate a number layout without a title, keep it open when the user
 * taps outside, prefill it from the target label, and on save snap the entry to a step and check
 * it against a range. A valid value is written to the label and the dialog is dismissed; an
 * invalid one leaves it open and recolors the range warning. The labels hold values as text with a
 * unit suffix such as "1200 V", and several methods parse that text back into integers, so each
 * writer and reader must agree on that format. Only showVoltageStepDialog goes further, storing
 * the value in the Measurement and sending a command through the TestController.
 */
package com.soldarix.bluelogg.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.RangeInputFilter;
import com.soldarix.measure.Measurement;
import com.soldarix.measure.ProtocolCodec;
import com.soldarix.measure.ValueFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class SettingsDialogHelper {

    /**
     * Tag used only by autoSizeText when it logs a caught exception.
     */
    private String logTag = "HELPER";
    /**
     * Context for inflating views, creating dialogs and adapters, and reading strings and colors;
     * every method here depends on it.
     */
    protected Activity activity;
    protected ValueFormatter formatter;
    /**
     * Pads minutes and seconds to two digits in showTimerDialog, so 5 and 7 become "05:07".
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Lower bound, in volts, shared by the voltage dialogs; showTimerDialog and the time dialogs
     * use their own fixed ranges instead.
     */
    protected int minVoltage;
    /**
     * Upper bound for showMaxVoltageDialog and the fallback limit in showVoltageStepDialog when
     * the channel is neither 0 nor 1.
     */
    protected int maxVoltage;

    /**
     * Sets the voltage range to 500 V to 15000 V; being protected, subclasses can narrow it after
     * construction and every dialog opened later uses the new bounds.
     */
    public SettingsDialogHelper(Activity activity) {
        this.activity = activity;
        minVoltage = 500;
        maxVoltage = 15000;
        formatter = new ValueFormatter();
    }

    /**
     * Thin cast over findViewById; it throws ClassCastException if the id belongs to a view that
     * is not a LinearLayout.
     */
    public LinearLayout findLinearLayout(int resid, View parent) {
        return (LinearLayout) parent.findViewById(resid);
    }

    /**
     * resid is the id of the Spinner inside viewRef, while resId is the string-array resource that
     * fills it; swapping them fails at lookup or adapter creation.
     */
    public Spinner setupSpinnerFromResource( int resid, int resId, View viewRef ) {
        ArrayAdapter<CharSequence>  adapter = ArrayAdapter.createFromResource(
                activity,
                resId,
                android.R.layout.simple_spinner_item
        );
        // The drop-down list uses the platform's activated row layout, so the open list highlights
        // the current choice, while the closed spinner keeps the simpler item layout.
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);

        Spinner spinner = (Spinner) viewRef.findViewById(resid);
        spinner.setAdapter( adapter );
        return spinner;
    }

    /**
     * Same as setupSpinnerFromResource but takes the entries as a ready array, which suits options
     * built at run time; the raw ArrayAdapter type works here because the items are strings.
     */
    public Spinner setupSpinnerFromArray( int resid, String[] options, View viewRef ) {
        Spinner spinner = (Spinner) viewRef.findViewById(resid);
        ArrayAdapter adapter = new ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_item,
                options
        );
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Writes the chart's current bitmap as a PNG into parentFolder and returns the written File,
     * or null when external storage is not mounted or writing throws.
     */
    public File exportChart(ChartDisplay chart, File parentFolder) {
        String mode = "";
        // Mode 0, 1 and 2 pick the file name; any other mode leaves it empty, giving a file named
        // just ".png".
        switch (chart.getMode()) {
            case 0:
                mode = "resistance";
                break;
            case 1:
                mode = "voltage";
                break;
            case 2:
                mode = "current";
                break;
        }
        File f = null;
        // The bitmap is fetched before the storage check, so the chart renders even when nothing
        // gets written.
        Bitmap b = chart.getChartBitmap();
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fileName = mode + ".png";
            // The name depends only on the mode, so a second export of the same mode replaces the
            // earlier file, since FileOutputStream truncates an existing file.
            f = new File(parentFolder.getAbsolutePath() + File.separator + fileName);
        }
        if (f != null) {
            try {
                FileOutputStream strm = new FileOutputStream(f);
                // PNG is lossless, so Android ignores the quality argument of 10 for this format
                // and the image is saved at full quality.
                b.compress(Bitmap.CompressFormat.PNG, 10, strm);
                strm.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing f signals failure to the caller, which would otherwise receive a path
                // to a partial or empty file.
                f = null;
            }
        }
        return f;
    }

    /**
     * Inflates a message overlay into the container found by layoutId and uses it to block the
     * screen beneath until the user taps OK, which removes the overlay again through clearAndHide.
     */
    public void showRemoteLockedOverlay(int layoutId) {
        final View view_content = View.inflate( activity, R.layout.md10kvx_fgr_msg, null);
        // AppUtils.setLayoutContent puts the inflated view into a FrameLayout and returns it; that
        // reference is kept so the OK handler can clear the same container.
        final FrameLayout container = AppUtils.setLayoutContent( activity, layoutId, view_content );

        RelativeLayout layout = (RelativeLayout) view_content.findViewById( R.id.overlay_base );
        // Stops parent views from taking over the overlay's touch stream, so scrolling containers
        // underneath do not react either.
        layout.requestDisallowInterceptTouchEvent(true);
        // Swallow all touches so the controls underneath stay locked
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch, including taps on empty areas of the
                // overlay.
                return true;
            }
        });

        ((TextView) view_content.findViewById( R.id.tx_title ))
                .setText( activity.getResources().getString( R.string.md_remote_control_locked ));
        ((TextView) view_content.findViewById( R.id.tx_message ))
                .setText( activity.getResources().getString( R.string.md_remote_control_locked_explained ));

        ((Button) view_content.findViewById( R.id.bt_confirm )).setVisibility(View.GONE);
        // Only one button is kept, since confirm is hidden, and it is relabeled OK; the overlay
        // offers acknowledgement, not a choice.
        Button cancel = (Button) view_content.findViewById( R.id.bt_cancel );
        cancel.setText( activity.getResources().getString( R.string.md_ok ));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAndHide(container);
            }
        });
    }

    /**
     * Shows the test duration for channels 1 and 3 only, reading it from the details or the
     * reading part of the Measurement.
     */
    public void updateLabelFromMeasurement(
            int channel, TextView textView,
            LinearLayout linearLayout, Measurement measurement) {
        // Hiding first means channels 0, 2 and others end up hidden, while the label still gets
        // formatted text for a duration of 0.
        linearLayout.setVisibility(View.GONE);

        int seconds = 0;
        switch (channel) {
            case 1:
                linearLayout.setVisibility(View.VISIBLE);
                seconds = measurement.getDetails().getDuration();
                break;
            case 3:
                linearLayout.setVisibility(View.VISIBLE);
                seconds = measurement.getReading().getDuration();
                break;
        }
        // formatDuration takes a short, so the int duration is cast to 16 bits before formatting.
        textView.setText( formatter.formatDuration((short) seconds) );
    }

    /**
     * Picks the resistance for the channel and shows either the formatted value with the spinner
     * at index 0 and the layout visible, or a fixed "100 kΩ" with the spinner at index 1 and the
     * layout hidden.
     */
    public void updateResistanceView(
            int channel, TextView textView,
            Spinner spinner, LinearLayout linearLayout,
            Measurement m) {
        double value = 0.0;
        switch (channel) {
            case 0:
                value = m.getStatus().getResistance();
                break;
            case 1:
                value = m.getDetails().getResistance();
                break;
            case 2:
                value = m.getSummary().getResistance();
                break;
            case 3:
                value = m.getReading().getResistance();
                break;
        }

        // A zero or negative resistance, including the 0.0 left for an unknown channel, takes the
        // fixed branch; for example, channel 2 with a summary resistance of 0 shows "100 kΩ".
        if (value <= 0.000) {
            textView.setText( "100 k\u03a9" );
            spinner.setSelection(1);

            linearLayout.setVisibility(View.GONE);
        } else  {
            textView.setText( formatter.formatOhmsFloat((float) value) );
            spinner.setSelection(0);

            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Edits the maximum voltage held in label and, for channels 0 and 1, keeps the separate
     * status_limit label from exceeding the new maximum.
     */
    public void showMaxVoltageDialog(
            final int channel, final TextView status_limit,
            final TextView label) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText(activity.getString(R.string.max_voltage));
        // Strips the " V" suffix so the field starts with the current number, for example "1200 V"
        // becomes "1200".
        et_number.setText( label.getText().toString().replace("V", "").trim());
        // The warning states the accepted range; it turns a different color only after a rejected
        // save.
        tv_warning.setText( activity.getString(R.string.range) + ": " + minVoltage + " V - " + maxVoltage + " V (" + activity.getString(R.string.step_25V) + ")");

        int _status_limit = 0;
        if (channel == 0 || channel == 1) {
            // Read once when the dialog opens; for channels 2 and 3 the limit stays 0 and is never
            // compared.
            _status_limit = Integer.parseInt(status_limit.getText().toString().replace("V", "").trim());
        }

        final int status_voltage_limit = _status_limit;
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is ignored without any warning; the dialog stays open.
                if (et_number.getText().toString().equals("")) {
                    return;
                }
                String number = et_number.getText().toString();
                // Left-padding to at least three digits lets the code always split off two
                // trailing digits and keep a non-empty leading part; "5" becomes "005".
                while (number.length() < 3) { number = "0" + number; }
                // Round the last two digits to the nearest 25 V step
                int decimal = Integer.parseInt(number.substring(number.length() - 2, number.length()));

                String _number = "";
                // The bands 0-12, 13-37, 38-62, 63-87 and 88-99 round to 00, 25, 50, 75 or the
                // next hundred; for example 1230 becomes 1225 and 1290 becomes 1300.
                if (decimal <= 12) {
                    _number = number.substring(0, number.length() - 2) + "00";
                } else if (decimal <= 37) {
                    _number = number.substring(0, number.length() - 2) + "25";
                } else if (decimal <= 62) {
                    _number = number.substring(0, number.length() - 2) + "50";
                } else if (decimal <= 87) {
                    _number = number.substring(0, number.length() - 2) + "75";
                } else {
                    // Carrying into the hundreds adds one to the leading part, so 1495 becomes 15
                    // and then "1500".
                    int int_number = Integer.parseInt(number.substring(0, number.length() - 2)) + 1;
                    _number = int_number + "00";
                }
                number = _number;

                // A padded result such as "000" parses to 0 and fails the minimum check, so tiny
                // entries are rejected rather than saved.
                int int_new_number = Integer.parseInt(number);
                if (int_new_number >= minVoltage && int_new_number <= maxVoltage) {
                    // For example, if status_limit shows 5000 V and the new maximum is 3000 V,
                    // status_limit is lowered to 3000 V; a new maximum above the limit leaves it
                    // unchanged.
                    if ((channel == 0 || channel == 1) && (status_voltage_limit > int_new_number)) {
                        status_limit.setText(int_new_number + " V");
                    }
                    label.setText(number + " V");
                    dialogPin.dismiss();
                } else {
                    // The out-of-range path keeps the dialog open and only recolors the range
                    // warning so the user sees which bounds were broken.
                    tv_warning.setTextColor(activity.getResources().getColor(R.color.common_signin_btn_default_background));
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * For channels 0 and 1 shows the main and sub minute values with an " m" suffix; channels 2
     * and 3 hide the layout, and any other channel leaves everything as it was.
     */
    public void updateDistanceView(
            int channel, TextView textViewMain,
            TextView textViewSub, LinearLayout layout,
            Measurement m) {
        switch (channel) {
            case 0:
                layout.setVisibility(View.VISIBLE);
                textViewMain.setText(m.getStatus().getMinutesMain() + " m");
                textViewSub.setText(m.getStatus().getMinutesSub() + " m");
                break;
            case 1:
                layout.setVisibility(View.VISIBLE);
                textViewMain.setText(m.getDetails().getMinutesMain() + " m");
                textViewSub.setText(m.getDetails().getMinutesSub() + " m");
                break;
            case 2:
            case 3:
                layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the measured voltage for the channel and, for channels 0 and 1, lowers the
     * status_limit label to that voltage if it is currently higher.
     */
    public void updateVoltageView(
            int channel, TextView status_limit,
            TextView label, Measurement m) {
        // status_limit is parsed before the switch for every channel, so its text must hold an
        // integer with an optional V even for channels 2 and 3.
        int q_voltage = Integer.parseInt(status_limit.getText().toString().replace("V", "").trim());

        switch (channel) {
            case 0:
                label.setText(m.getStatus().getVoltage() + " V");
                // For example, a limit of 5000 V with a measured 2500 V becomes 2500 V, while a
                // limit of 2000 V stays; the limit only ever moves down here.
                if (q_voltage > m.getStatus().getVoltage()) {
                    status_limit.setText(m.getStatus().getVoltage() + " V");
                    break;
                } else {
                    break;
                }
            case 1:
                label.setText(m.getDetails().getVoltage() + " V");
                if (q_voltage > m.getDetails().getVoltage()) {
                    status_limit.setText(m.getDetails().getVoltage() + " V");
                    break;
                } else {
                    break;
                }
            case 2:
                label.setText(m.getSummary().getVoltage() + " V");
                break;
            case 3:
                label.setText(m.getReading().getVoltage() + " V");
                break;
        }
    }

    /**
     * Removing the children frees the overlay views; hiding the frame as well stops it from taking
     * layout space or touches.
     */
    public void clearAndHide(FrameLayout frameLayout) {
        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.GONE);
    }

    /**
     * Enlarges the text size one pixel at a time until a fixed sample string just fills the parent
     * row, so every value shown later in that size fits.
     */
    public void autoSizeText( TableRow parent, TextView textView ) {

        try {
            // The sample string sets the widest text expected; it is left in the view, so the
            // caller has to set the real text afterwards.
            String widthText = "000.00 MO";
            int currentSize = 1;
            int maxIterations = 100;
            textView.setText(widthText);
            // Measuring with width spec 0, which is MeasureSpec.UNSPECIFIED, lets the view report
            // the width its text needs rather than the width it is given.
            textView.measure(0, textView.getHeight());
            // Growth stops at the first step where the text reaches within 10 px of the parent
            // width or 5 px of its height; if the parent has not been laid out yet, both sizes are
            // 0 and the loop never runs.
            while (textView.getMeasuredWidth() < parent.getWidth() - 10 &&
                    textView.getMeasuredHeight() < parent.getHeight() - 5) {

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 1);
                textView.measure(0, textView.getHeight());

                // Caps growth at about 100 steps, so the size rises by at most about 100 px even
                // if the measurements never reach the bounds.
                if ( currentSize > maxIterations ) break;
                currentSize++;
            }

        } catch ( Exception e ) {
            // Any layout failure is only logged, leaving the text at whatever size it had reached.
            Log.e(logTag, e.getMessage()  );
        }

    }

    /**
     * Edits a seconds value held in _textView, shown as "N s", using steps of 15 s and a range of
     * 30 s to 600 s.
     */
    public void showDaiRaDialog(final TextView _textView) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        // The shared number layout has a unit label; setting it to s makes the field read as
        // seconds.
        final TextView tv_unit = (TextView) dialogPin.findViewById(R.id.tv_unit); tv_unit.setText("s");
        tv_message.setText( "DAI - Ra" );
        tv_warning.setText( activity.getString( R.string.range ) + ": 30 s - 600 s ("+ activity.getString( R.string.step, "15 s" ) +")" );
        // Removing every s character assumes the label holds only digits, spaces and the unit.
        et_number.setText( _textView.getText().toString().replace("s", "").trim() );
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }

                // Integer division rounds down to a 15 s step, not to the nearest one: 47 becomes
                // 45 and 29 becomes 15, which is then rejected.
                int q = Integer.parseInt(""+et_number.getText()) / 15 * 15;
                if ( q >= 30 && q <= 600 ) {
                    _textView.setText( q + " s" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });
        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits a test voltage in _label, capped by the value currently shown in _status_limit rather
     * than by maxVoltage.
     */
    public void showTestVoltageDialog( final TextView _status_limit, final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.Test_voltage) );
        et_number.setText(_label.getText().toString().replace("V", "").trim());
        // The upper bound is taken when the dialog opens; changes to _status_limit while it is
        // open do not affect the check.
        int status_voltage_limit = Integer.parseInt(_status_limit.getText().toString().replace("V", "").trim());
        tv_warning.setText( activity.getString(R.string.range) + ": " + minVoltage + " V - " + status_voltage_limit + " V (" + activity.getString(R.string.step_25V) + ")");
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }
                String number = et_number.getText().toString();
                // Round the last two digits to the nearest 25 V step
                while (number.length() < 3) { number = "0" + number; }
                // Uses the same 25 V rounding as showMaxVoltageDialog, for example 740 becomes 750
                // and 710 becomes 700.
                int decimal = Integer.parseInt(number.substring(number.length() - 2, number.length()));
                String _number = "";
                if(decimal <= 12){
                    _number = number.substring(0,number.length()-2) + "00";
                }else if(decimal <= 37){
                    _number = number.substring(0,number.length()-2) + "25";
                }else if(decimal <= 62){
                    _number = number.substring(0,number.length()-2) + "50";
                }else if(decimal <= 87){
                    _number = number.substring(0,number.length()-2) + "75";
                }else {
                    int int_number = Integer.parseInt(number.substring(0,number.length()-2)) + 1;
                    _number = int_number + "00";
                }
                number = _number;

                int int_new_number = Integer.parseInt(number);
                // Unlike showMaxVoltageDialog, this never writes back to _status_limit; values
                // above it are simply refused.
                if ( int_new_number >= minVoltage && int_new_number <= status_voltage_limit ) {
                    _label.setText( number + " V" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits the test voltage stored in the Measurement and sends it to the device right away,
     * instead of writing it to a label.
     */
    public void showVoltageStepDialog(
            final Measurement setup, final TestController controller, final ProtocolCodec protocol) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.Test_voltage) );
        // The field is prefilled from getSamples, the same property that a valid save writes, so
        // reopening shows the last stored value.
        et_number.setText("" + setup.getSamples() );
        // Channels 0 and 1 cap the value at the voltage they report; any other channel falls back
        // to maxVoltage.
        int limit = maxVoltage;
        switch( setup.getChannel() ) {
            case 0:
                limit = setup.getStatus().getVoltage();
                break;
            case 1:
                limit = setup.getDetails().getVoltage();
                break;
            default:
                break;
        }

        final int voltageLimit = limit;
        tv_warning.setText( activity.getString(R.string.range) + ": " + minVoltage + " V - " + voltageLimit + " V (" + activity.getString(R.string.step_25V) + ")");

        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( et_number.getText().toString().equals("") ){ return; }

                // Rounds down to a 25 V step rather than to the nearest: 1237 becomes 1225, while
                // the label-based voltage dialogs would produce 1225 only for up to 1237 and 1250
                // above it.
                int q = Integer.parseInt(""+et_number.getText()) / 25 * 25;
                if ( q >= minVoltage && q <= voltageLimit ) {
                    // The value is stored first and then read back through getSamples to build the
                    // command sent to the device, so it always carries what was stored.
                    setup.setSamples(q);

                    // The command is sent only after a valid entry; cancel and rejected entries
                    // neither change the Measurement nor send anything.
                    controller.sendCommand( protocol.setCommands.setTestVoltage( setup.getSamples() ) );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor( R.color.common_signin_btn_default_background ));
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Same shape as updateDistanceView, but shows the main and sub second values with an " s"
     * suffix for channels 0 and 1.
     */
    public void updateTimeView(
            int channel, TextView textViewMain,
            TextView textViewSub, LinearLayout layout,
            Measurement m) {
        switch (channel) {
            case 0:
                layout.setVisibility(View.VISIBLE);
                textViewMain.setText(m.getStatus().getSecondsMain() + " s");
                textViewSub.setText(m.getStatus().getSecondsSub() + " s");
                break;
            case 1:
                layout.setVisibility(View.VISIBLE);
                textViewMain.setText(m.getDetails().getSecondsMain() + " s");
                textViewSub.setText(m.getDetails().getSecondsSub() + " s");
                break;
            case 2:
            case 3:
                layout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Edits a seconds value in _label with steps of 5 s and a range of 15 s to 30 s.
     */
    public void showDaiRbDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        final TextView tv_unit = (TextView) dialogPin.findViewById(R.id.tv_unit); tv_unit.setText("s");
        tv_message.setText( "DAI - Rb" );
        tv_warning.setText( activity.getString( R.string.range ) + ": 15 s - 30 s ("+ activity.getString( R.string.step, "5 s" ) +")" );
        et_number.setText( _label.getText().toString().replace("s", "").trim() );
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }

                // Rounds down to a 5 s step, so 29 becomes 25 and 14 becomes 10, which is
                // rejected.
                int q = Integer.parseInt(""+et_number.getText()) / 5 * 5;
                if ( q >= 15 && q <= 30 ) {
                    _label.setText( q + " s" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });
        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }


    /**
     * Edits a minutes value in _label, shown as "N m", with steps of 5 m and a range of 10 m to 90
     * m.
     */
    public void showPiRaDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        final TextView tv_unit = (TextView) dialogPin.findViewById(R.id.tv_unit); tv_unit.setText("m");
        tv_message.setText( "PI - Ra" );
        tv_warning.setText( activity.getString( R.string.range ) + ": 10 m - 90 m ("+ activity.getString( R.string.step, "5 m" ) +")" );
        // Removing every m character gives the number back from text such as "45 m".
        et_number.setText( _label.getText().toString().replace("m", "").trim() );
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }

                // Rounds down to a 5 m step, so 47 becomes 45 and 93 becomes 90.
                int q = Integer.parseInt(""+et_number.getText()) / 5 * 5;
                if ( q >= 10 && q <= 90 ) {
                    _label.setText( q + " m" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });
        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits a minutes value in _label with a range of 1 m to 5 m in whole minutes.
     */
    public void showPiRbDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        final TextView tv_unit = (TextView) dialogPin.findViewById(R.id.tv_unit); tv_unit.setText("m");
        tv_message.setText( "PI - Rb" );
        tv_warning.setText( activity.getString( R.string.range ) + ": 1 m - 5 m ("+ activity.getString( R.string.step, "1 m" ) +")" );
        et_number.setText( _label.getText().toString().replace("m", "").trim() );
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }

                // Dividing and multiplying by 1 leaves the value unchanged, so only the range
                // check applies.
                int q = Integer.parseInt(""+et_number.getText()) / 1 * 1;
                if ( q >= 1 && q <= 5 ) {
                    _label.setText( q + " m" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });
        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits a test duration shown as "MM:SS" in _label, with minutes and seconds entered in
     * separate fields.
     */
    public void showTimerDialog(final TextView _label) {
        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_timer);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText mm = (EditText) dialogPin.findViewById( R.id.et_number_mm );
        final EditText ss = (EditText) dialogPin.findViewById( R.id.et_number_ss );
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.test_duration) );
        // RangeInputFilter limits each field while typing, to 1-90 for minutes and 0-59 for
        // seconds, before the save check.
        mm.setFilters(new InputFilter[]{ new RangeInputFilter( 1, 90 )});
        ss.setFilters(new InputFilter[]{ new RangeInputFilter( 0, 59 )});

        // The label must contain a colon; splitting "05:30" gives "05" and "30", and the minutes
        // are parsed so that the field shows 5.
        String[] _value = _label.getText().toString().split(":");
        mm.setText(""+Integer.parseInt(_value[0])); ss.setText(_value[1]);
        tv_warning.setText( activity.getString(R.string.range) +": 1 m - 90 m" );
        Button btn = (Button) dialogPin.findViewById( R.id.bt_save );
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mm.getText().toString().equals("") || ss.getText().toString().equals("") ) return;

                int _mm = Integer.parseInt(mm.getText().toString());
                int _ss = Integer.parseInt(ss.getText().toString());
                // The combined total must fall between 60 s and 5400 s: 1:00 gives 60 and passes,
                // while 90:30 gives 5430 and is rejected.
                int _total_ss = _mm * 60 + _ss;
                if ( _total_ss >= 60 && _total_ss <= 5400 ) {
                    _label.setText(twoDigitFormat.format(_mm) + ":" + twoDigitFormat.format(_ss));
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });
        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }


    /**
     * Edits a step voltage in _label with steps of 100 V and a fixed range of 100 V to 13000 V,
     * independent of minVoltage and maxVoltage.
     */
    public void showStepVoltageDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.step_voltage) );
        et_number.setText( _label.getText().toString().replace("V", "").trim() );
        tv_warning.setText( activity.getString(R.string.range) + ": 100 V - 13000 V (" + activity.getString(R.string.step_100V) + ")");
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }
                // Rounds down to a 100 V step, so 1299 becomes 1200.
                int q = Integer.parseInt(et_number.getText().toString()) / 100 * 100;
                if ( q >= 100 && q <= 13000 ) {
                    _label.setText( q + " V" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits a step time in _label with steps of 15 s and a range of 15 s to 300 s.
     */
    public void showStepTimeDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.step_time) );
        et_number.setText( _label.getText().toString().replace("s", "").trim() );
        tv_warning.setText( activity.getString(R.string.range) + ": 15 s - 300 s (" + activity.getString(R.string.step_15s) + ")");
        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }
                // Rounds down to a 15 s step, so 44 becomes 30.
                int q = Integer.parseInt(et_number.getText().toString()) / 15 * 15;
                if ( q >= 15 && q <= 300 ) {
                    _label.setText( q + " s" );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

    /**
     * Edits a minimum resistance in _label using a number and a unit spinner, with the result
     * between 100 kΩ and 1 TΩ.
     */
    public void showResistanceDialog( final TextView _label ) {

        final Dialog dialogPin = new Dialog(activity);
        dialogPin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPin.setCanceledOnTouchOutside(false);
        dialogPin.setContentView(R.layout.main_dialog_number_unity_selector);
        dialogPin.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        final EditText et_number = (EditText) dialogPin.findViewById(R.id.et_number);
        TextView tv_message = (TextView) dialogPin.findViewById(R.id.tv_message);
        final TextView tv_warning = (TextView) dialogPin.findViewById(R.id.tv_warning);
        tv_message.setText( activity.getString(R.string.minimum_resistance) );
        tv_warning.setVisibility( View.VISIBLE );
        // The warning is made visible here, which this layout needs so the range shows before any
        // save.
        tv_warning.setText( activity.getString(R.string.range) + ": 100 k\u03A9 - 1 T\u03A9" );

        final Spinner constant_spinner = (Spinner) dialogPin.findViewById( R.id.spManualLimUnity );

        String label_txt = _label.getText().toString();
        // If the label matches entry 1 of the enable_disable array, the dialog starts at 100 k;
        // otherwise the label is parsed as a number, a space and a unit.
        if ( !label_txt.equals( activity.getResources().getStringArray( R.array.enable_disable )[ 1 ]) ) {
            String[] splitTxt = label_txt.split(" ");
            et_number.setText( splitTxt[ 0 ] );
            // The first letter of the unit maps to the spinner index: k is 0, M is 1, G is 2, T is
            // 3; the save handler uses the same order, so both must match the spinner's entries.
            if ( splitTxt[ 1 ].startsWith( "k" )) {
                constant_spinner.setSelection( 0 );
            } else if ( splitTxt[ 1 ].startsWith( "M" ) ) {
                constant_spinner.setSelection( 1 );
            } else if ( splitTxt[ 1 ].startsWith( "G" ) ) {
                constant_spinner.setSelection( 2 );
            } else if ( splitTxt[ 1 ].startsWith( "T" ) ) {
                constant_spinner.setSelection( 3 );
            }
        } else {
            et_number.setText( "100" );
            constant_spinner.setSelection( 0 );
        }

        Button btn = (Button) dialogPin.findViewById(R.id.bt_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( et_number.getText().toString().equals("") ){ return; }

                // The entry is parsed as an int and then kept in a long, so the multiplications
                // below cannot overflow for any int input.
                long _multiplier = Integer.parseInt( ""+et_number.getText() );
                switch ( constant_spinner.getSelectedItemPosition() ) {
                    case 0:
                        _multiplier = _multiplier * 1000;
                        break;
                    case 1:
                        _multiplier = _multiplier * 1000000;
                        break;
                    case 2:
                        // Long times int is computed in long arithmetic, so 999 G gives
                        // 999000000000 without overflow.
                        _multiplier = _multiplier * 1000000000;
                        break;
                    case 3:
                        _multiplier = _multiplier * 1000000000000L;
                        break;
                }
                // For example, 250 with M gives 250000000 and is accepted, 50 with k gives 50000
                // and is refused, and 2 with T gives 2000000000000, above 1 T, and is refused.
                if ( _multiplier >= 100000 && _multiplier <= 1000000000000L ) {
                    _label.setText( formatter.formatOhms(_multiplier) );
                    dialogPin.dismiss();
                } else {
                    tv_warning.setTextColor( activity.getResources().getColor(R.color.common_signin_btn_default_background) );
                }
            }
        });

        Button btn_cancel = (Button) dialogPin.findViewById(R.id.bt_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPin.dismiss();
            }
        });
        dialogPin.show();
    }

}
