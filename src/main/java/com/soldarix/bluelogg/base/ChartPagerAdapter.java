/*
 * Builds a five-page pager whose first page is a MainResultFragment and whose other four are
 * ChartFragments, each set up in the constructor with a mode number, a localized label and the
 * tera-ohm limit. getItem hands back those prebuilt instances by position. instantiateItem
 * overwrites the same fields with whatever fragment the pager actually attached, so the getters
 * return the pages on screen. getPageTitle turns each position into an icon-only tab label,
 * choosing between two drawable sets by screen size class. The icon arrays and both switches share
 * one position order: analog, resistance, voltage, current, table.
 */
package com.soldarix.bluelogg.base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;

import com.soldarix.bluelogg.R;

public class ChartPagerAdapter extends FragmentStatePagerAdapter {
    private final String tag = "PagerAdapter";
    /**
     * getCount reports this value, so it has to match the five cases in getItem and
     * instantiateItem and the length of both icon arrays, or getPageTitle indexes past the arrays.
     */
    private int pageCount = 5;
    /**
     * Indexed by page position in getPageTitle, so the order follows getItem; used when
     * isLargeScreen is true.
     */
    private int[] icons = {R.drawable.ic_analog,
            R.drawable.ic_chart_resistance,
            R.drawable.ic_chart_voltage,
            R.drawable.ic_chart_current,
            R.drawable.ic_table
    };
    /**
     * Same order as icons; chosen when the screen size class is below large.
     */
    private int[] smallIcons = {R.drawable.ic_analog_20,
            R.drawable.ic_chart_resistance_20,
            R.drawable.ic_chart_voltage_20,
            R.drawable.ic_chart_current_20,
            R.drawable.ic_table_20
    };
    private Context context;
    protected MainResultFragment analogFragment;
    protected ChartFragment tableFragment;
    protected ChartFragment resistanceFragment;
    protected ChartFragment currentFragment;
    protected ChartFragment voltageFragment;

    /**
     * teraOhmLimit goes unchanged to all four ChartFragments; the MainResultFragment does not
     * receive it.
     */
    public ChartPagerAdapter(FragmentManager fm, Context context, int teraOhmLimit) {
        super(fm);
        this.context = context;
        int mode;
        // Create a new Fragment to be displayed
        analogFragment = new MainResultFragment();
        resistanceFragment = new ChartFragment();
        // Mode numbers differ from page positions: resistance is mode 0 at page 1, voltage mode 1
        // at page 2, current mode 2 at page 3, table mode 3 at page 4.
        mode = 0;
        resistanceFragment.setMode(mode, context.getString(R.string.md_resistance));
        resistanceFragment.setTeraOhmLimit(teraOhmLimit);
        currentFragment = new ChartFragment();
        mode = 2;
        currentFragment.setMode(mode, context.getString(R.string.md_current));
        currentFragment.setTeraOhmLimit(teraOhmLimit);
        voltageFragment = new ChartFragment();
        mode = 1;
        voltageFragment.setMode(mode, context.getString(R.string.md_voltage));
        voltageFragment.setTeraOhmLimit(teraOhmLimit);
        tableFragment = new ChartFragment();
        mode = 3;
        // The table mode gets an empty label, unlike the three chart modes.
        tableFragment.setMode(mode, "");
        tableFragment.setTeraOhmLimit(teraOhmLimit);
    }

    /**
     * SIZE_LARGE and SIZE_XLARGE count as large here; smaller screens get the small icon set.
     */
    private boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the constructor's instances rather than new fragments; a position outside 0 to 4
        // yields null.
        switch (position) {
            case 0:
                return analogFragment;
            case 1:
                return resistanceFragment;
            case 2:
                return voltageFragment;
            case 3:
                return currentFragment;
            case 4:
                return tableFragment;
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation the pager restores saved fragments without calling getItem, so keep
        // the fields pointing at the fragments actually shown.
        Object item = super.instantiateItem(container, position);
        // The casts rely on position 0 holding a MainResultFragment and positions 1 to 4 holding
        // ChartFragments, as getItem sets up.
        switch (position) {
            case 0:
                analogFragment = (MainResultFragment) item;
                break;
            case 1:
                resistanceFragment = (ChartFragment) item;
                break;
            case 2:
                voltageFragment = (ChartFragment) item;
                break;
            case 3:
                currentFragment = (ChartFragment) item;
                break;
            case 4:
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
        int[] types;
        if (isLargeScreen(context)) {
            types = icons;
        } else {
            types = smallIcons;
        }
        // types[position] throws for any position outside 0 to 4.
        Drawable image = context.getResources()
                .getDrawable(types[position]);
        // A drawable starts with empty bounds, so without this the ImageSpan would draw nothing;
        // intrinsic size keeps the icon at its natural dimensions.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // Replace blank spaces with image icon
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        // The span covers the single space at index 0, so the tab text is only the icon, aligned
        // to the text bottom.
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Each getter returns the fragment instantiateItem stored last, or the constructor's instance
     * if that page has not been instantiated yet.
     */
    public MainResultFragment getAnalogFragment() {
        return analogFragment;
    }

    public ChartFragment getResistanceFragment() {
        return resistanceFragment;
    }

    public ChartFragment getCurrentFragment() {
        return currentFragment;
    }

    public ChartFragment getVoltageFragment() {
        return voltageFragment;
    }

    public ChartFragment getTableFragment() {
        return tableFragment;
    }
}
