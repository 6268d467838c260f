/*
 * Builds a horizontally scrolling row of tabs from a ViewPager's adapter and keeps a coloured bar
 * under the page shown. setViewPager creates one tab per page and attaches a page listener, which
 * passes each scroll position to TabStrip.moveTo (store and redraw the bar) and to scrollToTab
 * (scroll the row along). The tab layout, text view id and even distribution are read only while
 * setViewPager builds the tabs, so they must be set before it; the colorizer is read on every
 * draw.
 */
package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title, a tap selects
 * the page, and a bar in the colorizer's colour marks the page shown (following the swipe).
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Colour of the bar under the tab at a position. Callers implement one of the two names.
	 */
	public interface TabColorizer {
		/**
		 * TabStrip.onDraw calls this name, so it is the one that decides the bar colour.
		 */
		default int getIndicatorColor(int position) {
			return getTabColor(position);
		}

		default int getTabColor(int position) {
			return getIndicatorColor(position);
		}
	}

	private final TabStrip strip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	private int tabLayoutId;
	private int tabTextViewId;
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to at least the scroll view's width, so evenly distributed tabs can
		// share the whole width.
		setFillViewport(true);
		strip = new TabStrip(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * A textViewId of 0 means the layout's root is the title TextView.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabLayoutId = layoutResId;
		tabTextViewId = textViewId;
	}

	public void setTabView(int layoutResId, int textViewId) {
		setCustomTabView(layoutResId, textViewId);
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		strip.colorizer = colorizer;
		strip.invalidate();
	}

	public void setViewPager(ViewPager pager) {
		strip.removeAllViews();
		// Detaching the previous pager's listener stops it moving this strip; a null pager then
		// leaves an empty strip.
		if (viewPager != null && pageListener != null)
			viewPager.removeOnPageChangeListener(pageListener);
		viewPager = pager;
		if (pager == null)
			return;
		pager.addOnPageChangeListener(pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// offset runs from 0 toward 1 across the swipe from position to position + 1, so
				// the bar and the scroll follow the finger.
				strip.moveTo(position, offset);
				scrollToTab(position, offset);
			}

			@Override
			public void onPageSelected(int position) {
				strip.moveTo(position, 0f);
				scrollToTab(position, 0f);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View tab = createTab();
			// With a text view id the title is looked up inside the tab; otherwise the tab itself
			// must be the TextView, as createTab's default is.
			TextView title = (TextView) (tabTextViewId != 0 ? tab.findViewById(tabTextViewId) : tab);
			title.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 gives each tab an equal share of the strip.
			if (distributeEvenly)
				strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
			else
				strip.addView(tab);
		}
		// Places the bar under the current page before any page event arrives.
		strip.moveTo(pager.getCurrentItem(), 0f);
	}

	private View createTab() {
		if (tabLayoutId != 0)
			return LayoutInflater.from(getContext()).inflate(tabLayoutId, strip, false);
		TextView tab = new TextView(getContext());
		tab.setGravity(Gravity.CENTER);
		// 16 dp converted to pixels, e.g. 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		tab.setPadding(padding, padding, padding, padding);
		return tab;
	}

	private void scrollToTab(int position, float offset) {
		View tab = strip.getChildAt(position);
		// Puts the row's left edge the swiped fraction into the tab: a tab at left 200, 100 px
		// wide, at offset 0.5 gives scrollTo(250, 0).
		if (tab != null)
			scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
	}

	private static class TabStrip extends LinearLayout {
		private final Paint paint = new Paint();
		private final int barHeight;
		private TabColorizer colorizer;
		private int position;
		private float offset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default, and the bar is drawn there.
			setWillNotDraw(false);
			barHeight = (int) (3 * getResources().getDisplayMetrics().density);
		}

		void moveTo(int position, float offset) {
			this.position = position;
			this.offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View tab = getChildAt(position);
			if (tab == null)
				return;
			int left = tab.getLeft();
			int right = tab.getRight();
			View next = getChildAt(position + 1);
			if (offset > 0f && next != null) {
				// Each edge moves the same fraction toward the next tab's edge: a tab at 0..100
				// and the next at 100..250, at offset 0.5, give a bar from 50 to 175.
				left += (int) (offset * (next.getLeft() - left));
				right += (int) (offset * (next.getRight() - right));
			}
			// Without a colorizer the bar is gray.
			paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : Color.GRAY);
			canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), paint);
		}
	}
}
