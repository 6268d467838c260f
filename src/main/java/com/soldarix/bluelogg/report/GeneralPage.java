package com.soldarix.bluelogg.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.device.model.Device;
import com.soldarix.device.model.ObjectRecord;

/**
 * First page of the TM25R screen: the test and object names, the R/RC mode and the last reading
 * (test number, date, R, Rc, C, L). Values set before the view exists are shown once it does.
 */
public class GeneralPage extends Fragment {
    private static final String EMPTY = "- - -";
    private String header = EMPTY, subheader = EMPTY;
    private int mode = -1;
    private ObjectRecord record;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tm25r_fgr_general, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public void showRecord(Device device, ObjectRecord item) {
        mode = device.getMode();
        record = item;
        refresh();
    }

    public void setMode(int mode) {
        this.mode = mode;
        refresh();
    }

    public void setHeader(String text) {
        header = text;
        refresh();
    }

    public void setSubheader(String text) {
        subheader = text;
        refresh();
    }

    /** empties the reading fields */
    public void clearResults() {
        record = null;
        refresh();
    }

    /** forgets the shown object: its name and its reading */
    public void clearRecord() {
        subheader = EMPTY;
        clearResults();
    }

    private void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text == null || text.equals("") ? EMPTY : text);
    }

    /** shows the held state; does nothing while the page has no view */
    public void refresh() {
        View view = getView();
        if (view == null) return;
        setText(view, R.id.tv_header, header);
        setText(view, R.id.tv_subheader, subheader);
        setText(view, R.id.tv_mode, mode < 0 ? "" : getString(mode == 1 ? R.string.mode_rc : R.string.mode_r));
        setText(view, R.id.tv_number, record == null ? "" : record.getNumber());
        setText(view, R.id.tv_date, record == null ? "" : record.getDate());
        setText(view, R.id.tv_r, record == null ? "" : record.getResistance());
        setText(view, R.id.tv_rc, record == null ? "" : record.getCompensatedResistance());
        setText(view, R.id.tv_c, record == null ? "" : record.getCapacitance());
        setText(view, R.id.tv_l, record == null ? "" : record.getInductance());
    }
}
