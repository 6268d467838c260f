/*
 * Builds the app's modal dialogs on the shared yes/no layout: an exit confirmation for each of
 * three activity types and a Bluetooth error notice. Each method fills the title, icon and message
 * views and wires the buttons. The dialog is returned without being shown, so the caller must call
 * show(). A touch outside never closes these dialogs; the back key cancels them, which only
 * dismisses.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.em4058.EM4058;
import com.soldarix.bluelogg.report.del_TM25R;

public class DialogFactory {

    /**
     * Shared setup, called from showBluetoothErrorDialog: no title bar, a window sized to wrap its
     * content, and title and icon set from resource ids. The layout must contain dlg_title and
     * dlg_icon views, or the cast call on null throws.
     */
    private static Dialog buildDialog(final Activity activity, final int layout, int icon, int message) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(message);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Exit confirmation for Main. No only dismisses; Yes dismisses and then calls closeApp. The
     * window spans the full width.
     */
    public static Dialog showExitDialog(final Main main) {
        final Dialog dialog = new Dialog(main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);

        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.closing_app);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_exit);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.closing_app_message);

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so its window is gone before the activity closes.
                dialog.dismiss();
                main.closeApp();
            }
        });

        return dialog;
    }

    /**
     * Same as the Main version, except that Yes calls shutdown on the EM4058 activity.
     */
    public static Dialog showExitDialog(final EM4058 em4058) {
        final Dialog dialog = new Dialog(em4058);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);

        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.closing_app);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_exit);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.closing_app_message);

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Called after dismiss, in the same order as the other exit dialogs.
                em4058.shutdown();
            }
        });

        return dialog;
    }

    /**
     * Same again for del_TM25R, whose closeApp runs when Yes is pressed.
     */
    public static Dialog showExitDialog(final del_TM25R tm25r) {
        final Dialog dialog = new Dialog(tm25r);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);

        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.closing_app);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_exit);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.closing_app_message);

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tm25r.closeApp();
            }
        });

        return dialog;
    }

    /**
     * Single-button notice: No is hidden, and Yes, relabelled OK, dismisses the dialog and
     * finishes the activity. The back key only cancels, which dismisses through buildDialog's
     * listener and leaves the activity running.
     */
    public static Dialog showBluetoothErrorDialog(final Activity activity) {
        final Dialog dialog = buildDialog(activity, R.layout.dialog_yes_no, R.drawable.ic_bluetooth_error,
                R.string.bluetooth_not_found);

        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.bluetooth_not_found_dlg);

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setVisibility(View.GONE);

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_yes.setText(R.string.ok);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });

        return dialog;
    }
}
