/*
 * Supplies a view pager with four ChartFragment pages and icon-only tab titles, and keeps a direct
 * reference to each page so other code can push measurements to it through the getters. The
 * constructor builds the fragments and gives each its mode and label. instantiateItem then
 * replaces each reference with the instance the pager actually attaches, which can be one restored
 * from saved state, so the getters return the live page rather than the one built here.
 */
package com.soldarix.bluelogg;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

/**
 * Four pages in fixed order: resistance, voltage, current, table. The same position indexes
 * chartIcons, the mode given to setMode and the switch in getItem(int), so all three must stay aligned
 * with pageCount.
 */
public class ChartPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    /**
     * Returned by getCount, so it must equal the length of chartIcons and the number of cases in
     * getItem and instantiateItem.
     */
    private int pageCount = 4;
    private Context context;
    private ChartFragment resistanceFragment;
    private ChartFragment voltageFragment;
    private ChartFragment currentFragment;
    private ChartFragment tableFragment;
    /**
     * Indexed by position in getPageTitle, so any position above 3 throws
     * ArrayIndexOutOfBoundsException there.
     */
    private int[] chartIcons = {R.drawable.ic_chart_resistance, R.drawable.ic_chart_voltage, R.drawable.ic_chart_current, R.drawable.ic_table};

    public ChartPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        resistanceFragment = new ChartFragment();
        resistanceFragment.setMode(0, context.getString(R.string.md_resistance));
        voltageFragment = new ChartFragment();
        voltageFragment.setMode(1, context.getString(R.string.md_voltage));
        currentFragment = new ChartFragment();
        currentFragment.setMode(2, context.getString(R.string.md_current));
        tableFragment = new ChartFragment();
        // The table page gets an empty label, unlike the three chart modes.
        tableFragment.setMode(3, "");
    }

    /**
     * Returns the fragment held for positions 0 to 3, created in the constructor or restored
     * by the pager; any other position yields null.
     */
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        switch (position) {
            case 0:
                return resistanceFragment;
            case 1:
                return voltageFragment;
            case 2:
                return currentFragment;
            case 3:
                return tableFragment;
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(android.view.ViewGroup container, int position) {
        // The superclass returns the fragment it already holds for this position or else calls
        // getItem. The casts assume every page is a ChartFragment, which holds for all four
        // positions.
        Object item = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                resistanceFragment = (ChartFragment) item;
                break;
            case 1:
                voltageFragment = (ChartFragment) item;
                break;
            case 2:
                currentFragment = (ChartFragment) item;
                break;
            case 3:
                tableFragment = (ChartFragment) item;
                break;
        }
        return item;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is a single space covered by an ImageSpan of the page icon, so the tab shows
        // only the icon. The bounds are set to the intrinsic size because a drawable with unset
        // bounds has zero size.
        Drawable image = context.getResources().getDrawable(chartIcons[position]);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * The getters return the fragments typed as MeasurementListener. After the pager recreates a
     * page, they return the instance stored by instantiateItem.
     */
    public MeasurementListener getResistanceFragment() {
        return resistanceFragment;
    }

    public MeasurementListener getVoltageFragment() {
        return voltageFragment;
    }

    public MeasurementListener getCurrentFragment() {
        return currentFragment;
    }

    public MeasurementListener getTableFragment() {
        return tableFragment;
    }

}
