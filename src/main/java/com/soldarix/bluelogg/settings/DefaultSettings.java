/*
 * Subclass of Hp60kvController that only replaces two of the values the superclass constructor
 * sets.
 */
package com.soldarix.bluelogg.settings;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;

import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.chart.Hp60kvController;
import com.soldarix.limits.Limits;

public class DefaultSettings extends Hp60kvController {

	@SuppressLint("CommitPrefEdits")
	public DefaultSettings(FragmentActivity activity, ViewHelper viewHelper, String device, String protocol) {
		super(activity, viewHelper, device, protocol);

		// These assignments run after super returns, so they replace whatever the superclass
		// constructor set.
		timeoutMs = 80000;

		maxLeakageLimit= Limits.maxCount;
	}

}
