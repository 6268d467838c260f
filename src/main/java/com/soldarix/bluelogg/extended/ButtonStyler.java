package com.soldarix.bluelogg.extended;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Enables and disables dialog buttons so that the state shows: text colour for buttons, opacity
 * (and visibility) for image buttons.
 */
public class ButtonStyler {

	public static void setButtonEnabled(Button b, boolean e) {
		// Enabled buttons get opaque white text, disabled ones dark grey.
		int color = e ? 0xFFFFFFFF : 0xFF444444;
		b.setEnabled(e);
		b.setTextColor(color);
	}

	public static void setImageButtonEnabled(ImageButton b, boolean e) {
		// Disabled image buttons are drawn at 20% opacity.
		float alpha = e ? (float)1.0 : (float)0.2;
		b.setEnabled(e);
		b.setAlpha(alpha);
	}

	public static void setImageButtonState(ImageButton b, boolean e, boolean s) {
		float alpha = e ? (float)1.0 : (float)0.2;
		// s controls visibility. GONE also removes the button from the layout.
		b.setVisibility(s ? View.VISIBLE : View.GONE);
		b.setEnabled(e);
		b.setAlpha(alpha);
	}
}
