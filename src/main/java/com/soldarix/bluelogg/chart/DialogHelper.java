/*
 * Builds the chart screen's spinners, overlays and input dialogs for one Activity, whose context,
 * resources and system services every method draws on. The spinner helpers bind an adapter to a
 * spinner already present in a given root view. saveChartImage writes the chart provider's bitmap
 * as a PNG into a directory the caller supplies. The dialog methods read a current value from a
 * TextView or a Measurement, let the user edit it, round it down to a step and check it against a
 * range. Only a value that passes is written back, and the measurement dialog also sends a limit
 * command. showLockedScreen places a touch-blocking message into a container, and hideLayout later
 * empties that container.
 */
package com.soldarix.bluelogg.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.RangeInputFilter;
import com.soldarix.measurement.Measurement;
import com.soldarix.measurement.MeterProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

/**
 * Helps creating dialogs on screen
 */
public class DialogHelper {

    /**
     * Every adapter, inflation, dialog and resource lookup below uses this Activity as its
     * context.
     */
    private Activity activity;
    private String tag = "HELPER";
    /**
     * Pads to at least two digits, so the timer dialog writes 5 minutes and 0 seconds as "05:00".
     */
    private DecimalFormat numberFormat = new DecimalFormat("00");

    DialogHelper(Activity activity) {

        this.activity = activity;
    }

    //find linear layout Inflater for scaling
    LinearLayout findLinearLayout(int id, View view) {

        return (LinearLayout) view.findViewById(id);
    }

    //create a spinner from res array
    Spinner createSpinner(int viewId, int arrayId, View rootView) {

        // The spinner must be present under rootView; findViewById returns null otherwise, and
        // setAdapter then throws.
        Spinner spinner;

        // Create an ArrayAdapter using the string array and a spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, arrayId, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);

        // Apply the adapter to the spinner
        spinner = (Spinner) rootView.findViewById(viewId);
        spinner.setAdapter(adapter);

        return spinner;
    }

    //generic method to create spinners from string array
    Spinner createSpinnerFromArray(int id, String[] array, View rootView) {

        // Does the same binding as createSpinner, but from an in-memory array, so the choices can
        // be built at run time instead of coming from resources.
        Spinner spinner = (Spinner) rootView.findViewById(id);

        ArrayAdapter aa = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, array);
        aa.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(aa);

        return spinner;
    }

    // Takes the chart bitmap and saves it as a png image in the given directory.
    File saveChartImage(ChartProvider chartProvider, File tempDir) {

        // The result is the written file, or null when external storage is not mounted or writing
        // fails.
        Bitmap bitmap;
        String chartLabel;
        FileOutputStream out = null;
        File chartImage = null;

        switch (chartProvider.getChartType()) {

            // Chart type 0 yields "voltage.png" and 1 yields "current.png"; any other type yields
            // the bare name ".png".
            case 0:
                chartLabel = "voltage";
                break;
            case 1:
                chartLabel = "current";
                break;

            default:
                chartLabel = "";
        }

        bitmap = chartProvider.getChartBitmap();

        // A file is named only when external storage reports MEDIA_MOUNTED, even though tempDir is
        // given; otherwise chartImage stays null and the method returns null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File root = tempDir;
            String fName = chartLabel + ".png";
            // An existing file with the same name in tempDir is overwritten, so each chart type
            // keeps only its latest image there.
            chartImage = new File(root.getAbsolutePath() + File.separator + fName);
        }

        if (chartImage == null) {
            return null;
        }

        try {
            out = new FileOutputStream(chartImage);
            // PNG is lossless, so Android ignores the quality argument of 10 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, out);
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        } finally {
            // Closes the stream if an exception skipped the close above; closing a
            // FileOutputStream that is already closed has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

        return chartImage;
    }

    //show locked panel in case device is in remote mode
    void showLockedScreen(int container){

        // AppUtils.setLayoutContent places the inflated message panel into the view with id
        // container and returns the FrameLayout that the OK button later clears.
        final View inflated = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);
        final FrameLayout layout = AppUtils.setLayoutContent(activity, container, inflated);

        RelativeLayout rl;
        TextView tx_title, tx_message;
        Button bt_confirm, bt_cancel;

        rl = (RelativeLayout) inflated.findViewById(R.id.overlay_base);
        // Stops parents from intercepting touches on the overlay, and the listener returns true to
        // consume every touch, so controls beneath the panel get no input while it shows.
        rl.requestDisallowInterceptTouchEvent(true);
        rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        tx_title = (TextView) inflated.findViewById(R.id.tx_title);
        tx_message = (TextView) inflated.findViewById(R.id.tx_message);
        bt_confirm = (Button) inflated.findViewById(R.id.bt_confirm);
        bt_cancel = (Button) inflated.findViewById(R.id.bt_cancel);

        tx_title.setText(activity.getResources().getString(R.string.md_remote_control_locked));
        tx_message.setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        // Only one button stays visible: the confirm button is hidden, and the cancel button is
        // relabelled OK and closes the panel.
        bt_confirm.setVisibility(View.GONE);
        bt_cancel.setText(activity.getResources().getString(R.string.md_ok));
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideLayout(layout);
            }
        });
    }

    //hide overlay
    void hideLayout(FrameLayout container) {

        // Removing the children before hiding discards the inflated panel, so the next
        // showLockedScreen call starts with an empty container.
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    //display timer setup panel
    void showTimerDialog(final TextView tvTime) {

        //number picker main dialog
        final Dialog timerDialog = new Dialog(activity); //dialog
        // The dialog has no title bar, is not closed by outside touches and is widened to full
        // screen width, so only Save or Cancel closes it.
        timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timerDialog.setCanceledOnTouchOutside(false);
        timerDialog.setContentView(R.layout.main_dialog_timer);
        timerDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        final EditText etMM, etSS;
        final TextView tvDescription, tvWarning;

        etMM = (EditText) timerDialog.findViewById(R.id.et_number_mm);
        etSS = (EditText) timerDialog.findViewById(R.id.et_number_ss);
        tvDescription = (TextView) timerDialog.findViewById(R.id.tv_message);
        tvWarning = (TextView) timerDialog.findViewById(R.id.tv_warning);

        tvDescription.setText(activity.getString(R.string.test_duration));

        // The minutes field gets a RangeInputFilter with bounds 0 and 20, and the seconds field
        // one with 0 and 59, matching the 20 minute ceiling checked on save.
        etMM.setFilters(new InputFilter[]{new RangeInputFilter(0, 20)});
        etSS.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

        // tvTime must hold "minutes:seconds" with a colon, or reading valSplited[1] throws;
        // "05:30" splits into "05" and "30".
        String[] valSplited = tvTime.getText().toString().split(":");

        // Parsing drops the leading zero, so "05" shows as "5", while the seconds text is copied
        // as it stands.
        etMM.setText("" + Integer.parseInt(valSplited[0]));
        etSS.setText(valSplited[1]);

        etMM.setSelectAllOnFocus(true);
        etSS.setSelectAllOnFocus(true);

        // clears the field on focus and restores the last value if left empty
        View.OnFocusChangeListener clearEditText = new View.OnFocusChangeListener() {

            // One listener instance serves both fields, so this value is shared and holds the text
            // of whichever field most recently gained focus.
            String lastFilledValue = "";

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                EditText myEditText = (EditText) v;

                // Gaining focus saves the text and clears the field so the user types a fresh
                // value; this clearing overrides the select-all set above.
                if (hasFocus) {

                    lastFilledValue = myEditText.getText().toString();
                    myEditText.setText("");
                    return;
                }

                // A field left with text keeps that text; only an empty field gets the saved value
                // back, so focusing "30" and leaving without typing restores "30".
                if (!myEditText.getText().toString().equals("")) {
                    return;
                }

                myEditText.setText(lastFilledValue);
            }
        };

        etMM.setOnFocusChangeListener(clearEditText);
        etSS.setOnFocusChangeListener(clearEditText);

        // The text shows the 15 second to 20 minute span and the 15 second step that the Save
        // handler enforces.
        tvWarning.setText(activity.getString(R.string.range) + ": 15 s - 20 m (" + activity.getString(R.string.step, "15 s)"));

        //define button to save the set value and close the dialog
        Button saveNumber = (Button) timerDialog.findViewById(R.id.bt_save);
        saveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty field leaves the dialog open without any feedback.
                if (etMM.getText().toString().equals(""))
                    return;

                if (etSS.getText().toString().equals(""))
                    return;

                int minutes = Integer.parseInt(etMM.getText().toString());
                // Seconds round down to a multiple of 15: 44 becomes 30 and 14 becomes 0.
                int seconds = (Integer.parseInt(etSS.getText().toString())/15)*15;

                int totalSeconds = minutes*60+seconds;

                // The total must lie within 15..1200 seconds: 0:10 rounds to 0 and is rejected,
                // 20:45 gives 1245 and is rejected, and 20:00 passes. A rejected value recolours
                // the warning and keeps the dialog open.
                if ((totalSeconds < 15) || (totalSeconds > 1200)) {

                    tvWarning.setTextColor(activity.getResources().getColor(R.color.common_signin_btn_default_background));
                    return;
                }

                // Writes the rounded value back in the same "MM:SS" shape it was read in, so 2
                // minutes and 30 seconds become "02:30".
                tvTime.setText(numberFormat.format(minutes) + ":" + numberFormat.format(seconds));
                timerDialog.dismiss();
            }
        });

        //define button to cancel the set value and close the dialog
        Button cancelNumber = (Button) timerDialog.findViewById(R.id.bt_cancel);
        cancelNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                timerDialog.dismiss();
            }
        });

        timerDialog.show();
    }

    //dialog method to display a custom, configurable, numeric value changer panel
    void showNumberDialog(final TextView tvUpdateValue, int descriptionId, final String unit, final int minValue, final int maxValue, final int step) {

        //number picker main dialog
        final Dialog numberDialog = new Dialog(activity); //dialog
        // Uses the same window setup as the timer dialog: no title, not closed by outside touches,
        // full width.
        numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        numberDialog.setCanceledOnTouchOutside(false);
        numberDialog.setContentView(R.layout.main_dialog_number);
        numberDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        final EditText etNumber;
        final TextView tvDescription, tvWarning, tvUnit;

        etNumber = (EditText) numberDialog.findViewById(R.id.et_number);
        tvDescription = (TextView) numberDialog.findViewById(R.id.tv_message);
        tvWarning = (TextView) numberDialog.findViewById(R.id.tv_warning);
        tvUnit = (TextView) numberDialog.findViewById(R.id.tv_unit);

        tvDescription.setText(activity.getString(descriptionId));
        tvUnit.setText(unit);
        // Strips the unit from the current label to prefill the field, so "150 V" with unit "V"
        // becomes "150"; the selection then covers the whole text, so typing replaces it.
        etNumber.setText(tvUpdateValue.getText().toString().replace(unit, "").trim());
        etNumber.setSelection(0, etNumber.getText().length());

        etNumber.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open; because it is forced, both Save and Cancel hide it
        // explicitly before dismissing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

        tvWarning.setText(activity.getString(R.string.range) + ": " + minValue + " " + unit + " - " + maxValue + " " + unit + " (" + activity.getString(R.string.step, step + " " + unit) + ")");

        //define button to save the set value and close the dialog
        Button saveNumber = (Button) numberDialog.findViewById(R.id.bt_save);
        saveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (etNumber.getText().toString().equals(""))
                    return;

                int number = Integer.parseInt(etNumber.getText().toString().replace(unit, "").trim());
                // Integer division truncates toward zero, so with step 10, 157 becomes 150 and -7
                // becomes 0; a step of 0 throws ArithmeticException.
                int rounded = (number/step)*step;

                // The check uses the rounded value, so with step 10 and a maximum of 150, 157
                // passes as 150 while 165 rounds to 160 and fails.
                if ((rounded < minValue) || (rounded > maxValue)) {

                    tvWarning.setTextColor(activity.getResources().getColor(R.color.common_signin_btn_default_background));
                    return;
                }

                // The label is rewritten as number, space and unit, the form the prefill step
                // strips when the dialog next opens.
                tvUpdateValue.setText(rounded + " " + unit);

                imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
                numberDialog.dismiss();
            }
        });

        //define button to cancel the set value and close the dialog
        Button cancelNumber = (Button) numberDialog.findViewById(R.id.bt_cancel);
        cancelNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
                numberDialog.dismiss();
            }
        });

        numberDialog.show();
    }

    //dialog method to display a custom, configurable, numeric value changer panel for the measurement level
    void showMeasureDialog(final Hp60kvController controller, final MeterProtocol protocol, final Measurement measurement, int descriptionId, final String unit, final int minValue, final int maxValue, final int step) {

        //number picker main dialog
        final Dialog numberDialog = new Dialog(activity); //dialog
        numberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        numberDialog.setCanceledOnTouchOutside(false);
        numberDialog.setContentView(R.layout.main_dialog_number);
        numberDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        final EditText etNumber;
        final TextView tvDescription, tvWarning, tvUnit;

        etNumber = (EditText) numberDialog.findViewById(R.id.et_number);
        tvDescription = (TextView) numberDialog.findViewById(R.id.tv_message);
        tvWarning = (TextView) numberDialog.findViewById(R.id.tv_warning);
        tvUnit = (TextView) numberDialog.findViewById(R.id.tv_unit);

        tvDescription.setText(activity.getString(descriptionId));
        tvUnit.setText(unit);
        // Prefills from the measurement's current level rather than from a label, so no unit has
        // to be stripped here.
        etNumber.setText("" + measurement.getLevel());
        etNumber.setSelection(0, etNumber.getText().length());

        etNumber.requestFocus();

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);

        tvWarning.setText(activity.getString(R.string.range) + ": " + minValue + " " + unit + " - " + maxValue + " " + unit + " (" + activity.getString(R.string.step, step + " " + unit) + ")");

        //define button to save the set value and close the dialog
        Button saveNumber = (Button) numberDialog.findViewById(R.id.bt_save);
        saveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (etNumber.getText().toString().equals(""))
                    return;

                int number = Integer.parseInt(etNumber.getText().toString().replace(unit, "").trim());
                // Uses the same truncating round and range check as showNumberDialog: with step
                // 50, 1234 becomes 1200.
                int rounded = (number/step)*step;

                if ((rounded < minValue) || (rounded > maxValue)) {

                    tvWarning.setTextColor(activity.getResources().getColor(R.color.common_signin_btn_default_background));
                    return;
                }

                // The level must be set first, because the command passed to
                // controller.sendCommand is built from measurement.getLevel().
                measurement.setLevel(rounded);

                imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
                // The limit command carries the new level together with maxValue and is sent
                // before the dialog closes; Cancel sends nothing and leaves the level unchanged.
                controller.sendCommand(protocol.commands.buildSetLimit(measurement.getLevel(), maxValue));
                numberDialog.dismiss();
            }
        });

        //define button to cancel the set value and close the dialog
        Button cancelNumber = (Button) numberDialog.findViewById(R.id.bt_cancel);
        cancelNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
                numberDialog.dismiss();
            }
        });

        numberDialog.show();
    }
}
