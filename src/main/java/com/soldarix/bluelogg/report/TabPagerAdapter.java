/*
 * Holds the screen's page fragments in a list and serves them to a ViewPager by position; addPage
 * appends one and notifies the pager. Titles come from a fixed pair of string ids, so any page
 * past the second gets an empty title.
 */
package com.soldarix.bluelogg.report;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.soldarix.bluelogg.R;

import java.util.ArrayList;

/** Pages of the TM25R screen in the order added: the readout page, then the results table. */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final int[] titles = {R.string.general_information, R.string.results};
    private ArrayList<Fragment> pages = new ArrayList<>();
    private Context context;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public void addPage(Fragment page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // SlidingTabLayout reads these titles only when it builds its tabs, so pages go in before
        // it is attached.
        return position < titles.length ? context.getString(titles[position]) : "";
    }
}
