package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ViewGroup;

import com.soldarix.bluelogg.R;

/**
 * Two fixed pages, 0 the gauge and 1 the table. pageCount, both icon arrays and the switch in getItem()
 * must keep this order and length.
 */
public class ResultsPagerAdapter extends FragmentStatePagerAdapter {
    private final String tag = "mpk257.PagerAdapter";
    private GaugeFragment analogFragment;
    private TableFragment tableFragment;
    private int pageCount = 2;
    private Context context;

    private int[] tabIconsLarge = {R.drawable.ic_analog, R.drawable.ic_table};
    private int[] tabIconsSmall = {R.drawable.ic_analog_20, R.drawable.ic_table_20};

    public ResultsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        // Both fragments are built here for a fresh pager; instantiateItem() swaps in any fragments
        // the pager restores, so the getters hand out the same instances the pager shows.
        analogFragment = new GaugeFragment();
        tableFragment = new TableFragment();
        tableFragment.init(3, "");
    }

    private boolean isLargeScreen(Context context){
        // The "large" and "xlarge" size buckets match; smaller buckets get the small icons.
        return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    // Fragment shown on the given page
    @Override
    public Fragment getItem(int position) {

        switch(position){
            case 0:
                return analogFragment;
            case 1:
                return tableFragment;
        }

        return null;
    }

    // Keep the fields on the fragments the pager actually shows, including restored ones
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            analogFragment = (GaugeFragment) item;
        } else if (position == 1) {
            tableFragment = (TableFragment) item;
        }
        return item;
    }

    // Number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // Page title made of the tab icon only
    @Override
    public CharSequence getPageTitle(int position) {

        int[] tabIcons = isLargeScreen(context) ? tabIconsLarge : tabIconsSmall;

        Drawable tabIcon = context.getResources().getDrawable(tabIcons[position]);
        // ImageSpan draws within the drawable's bounds, which are empty on a fresh drawable, so
        // without this the tab shows nothing.
        tabIcon.setBounds(0, 0, tabIcon.getIntrinsicWidth(), tabIcon.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(tabIcon, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    public GaugeFragment getAnalogFragment(){
        return this.analogFragment;
    }

    public MeasurementPanel getTableFragment(){
        return this.tableFragment;
    }

}
