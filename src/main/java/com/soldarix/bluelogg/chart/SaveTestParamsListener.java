/*
 * Holds two spinners and six text views. On each click it hands them and the clicked view to
 * Hp60kvController.saveTestParams, and it keeps no other state.
 */
package com.soldarix.bluelogg.chart;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final class SaveTestParamsListener implements View.OnClickListener {
    private final Hp60kvController controller;
    private final Spinner firstSpinner;
    private final Spinner secondSpinner;
    private final TextView firstText;
    private final TextView secondText;
    private final TextView thirdText;
    private final TextView fourthText;
    private final TextView fifthText;
    private final TextView sixthText;

    /**
     * Only references are stored, so saveTestParams sees each widget's state at click time rather
     * than at construction.
     */
    public SaveTestParamsListener(Hp60kvController controller, Spinner firstSpinner,
            Spinner secondSpinner, TextView firstText, TextView secondText,
            TextView thirdText, TextView fourthText, TextView fifthText,
            TextView sixthText) {
        this.controller = controller;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
    }

    @Override
    public void onClick(View view) {
        controller.saveTestParams(firstSpinner, secondSpinner, firstText,
                secondText, thirdText, fourthText, fifthText, sixthText, view);
    }
}
