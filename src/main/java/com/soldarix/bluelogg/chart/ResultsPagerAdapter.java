/*
 * Supplies the four pages of a swipe pager, the main screen followed by voltage, current and table
 * charts. The constructor creates all the fragments once, and getItem returns those same instances
 * by position. Page titles are icon-only spans, chosen from one of two icon sets by screen size.
 * The getters give the owner the exact instances the pager shows, so data pushed through them
 * reaches the visible pages.
 */
package com.soldarix.bluelogg.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.soldarix.bluelogg.R;

public class ResultsPagerAdapter extends FragmentStatePagerAdapter {
    private final String TAG = "PagerAdapter";

    private Context context;
    private ChartFragment currentFragment;
    private ChartFragment voltageFragment;
    private ChartFragment tableFragment;
    private MainFragment mainFragment;

    /**
     * Must match the four cases in getItem and the length of both icon arrays, because
     * getPageTitle indexes the arrays by position.
     */
    private int pageCount = 4;
    /**
     * Order follows getItem: main, voltage, current, table.
     */
    private int[] activeIcons = {
            R.drawable.ic_analog,
            R.drawable.ic_chart_voltage,
            R.drawable.ic_chart_current,
            R.drawable.ic_table
    };
    private int[] inactiveIcons = {
            R.drawable.ic_analog_20,
            R.drawable.ic_chart_voltage_20,
            R.drawable.ic_chart_current_20,
            R.drawable.ic_table_20
    };

    private boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public ResultsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Chart modes 1, 0 and 2 go to the current, voltage and table fragments; the table gets an
        // empty title.
        this.mainFragment = new MainFragment();
        this.currentFragment = new ChartFragment();
        this.currentFragment.setChartMode(1, context.getString(R.string.md_current));
        this.voltageFragment = new ChartFragment();
        this.voltageFragment.setChartMode(0, context.getString(R.string.md_voltage));
        this.tableFragment = new ChartFragment();
        this.tableFragment.setChartMode(2, "");
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return this.mainFragment;
            case 1:
                return this.voltageFragment;
            case 2:
                return this.currentFragment;
            case 3:
                return this.tableFragment;
        }
        // Positions outside 0 to 3 return null; the pager asks only for positions below getCount.
        return null;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Screen sizes of SCREENLAYOUT_SIZE_LARGE and above match the mask test. Every smaller
        // size gets the inactive icons.
        int[] icons = this.isLargeScreen(this.context) ? this.activeIcons : this.inactiveIcons;

        Drawable drawable = this.context.getResources().getDrawable(icons[position]);
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size;
        // empty bounds would draw nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The single space is the character the image span replaces, covering offsets 0 to 1.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public MainFragment getMainFragment() {
        return this.mainFragment;
    }

    public ChartFragment getCurrentFragment() {
        return this.currentFragment;
    }

    public ChartFragment getVoltageFragment() {
        return this.voltageFragment;
    }

    public ChartFragment getTableFragment() {
        return this.tableFragment;
    }
}
