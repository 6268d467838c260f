/*
 * Turns a button into a press-and-hold control timed by the countdown. Pressing starts the
 * countdown, and each tick while the button is held sends the remaining time to the handler.
 * Releasing early clicks the button and reports the full duration, while holding to the end
 * reports completion. The touch listener, release, onTick and onFinish share the finished flag,
 * which decides whether a release also sends the full-duration message.
 */
package com.soldarix.bluelogg.extended;

import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * 
 * Implements a custom CountDownTimer
 */
public class HoldCountDownTimer extends CountDownTimer {
	private Button button;
	private Handler handler;
	private long totalMillis;

	private final String timerTag = "CountDown";

	private HoldCountDownTimer self;
	private boolean finished = false;

	private Rect touchArea;
	/**
	 * HoldCountDownTimer Constructor
	 * @param millisInFuture
	 * @param countDownInterval
	 * @param holdButton
	 * @param hdlr
	 */
	public HoldCountDownTimer(long millisInFuture, long countDownInterval, Button holdButton, Handler hdlr) {
		super(millisInFuture, countDownInterval);
		totalMillis = millisInFuture;
		button = holdButton;
		handler = hdlr;
		self = this;

		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button btn = (Button) v;
				switch(event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture stops the countdown without a click.
					self.cancel();
					btn.setPressed(false);
					if(!finished)
						handler.obtainMessage(1, -1, -1, (totalMillis/1000) + "s").sendToTarget();
					break;

				case MotionEvent.ACTION_DOWN: 
					// These bounds are in parent coordinates, so move events convert their
					// view-relative point by adding getLeft and getTop before testing it.
					touchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					self.start();
					btn.setPressed(true);
					break; 

				case MotionEvent.ACTION_MOVE:
					// moving inside the button keeps it held, leaving it releases
					if(touchArea.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
						return true;
					
				// A move outside the recorded bounds has no break and falls through here, so
				// dragging off the button releases it just like lifting the finger.
				case MotionEvent.ACTION_UP:
					if(btn.isPressed())
						release(btn);
				}
				return true;
			}

			
		});
	}

	private void release(Button btn) {
		btn.performClick();
		self.cancel();
		btn.setPressed(false);
		if(finished) return;
		// Message 1 carries the full duration in whole seconds, so 5500 ms gives "5s"; it is
		// skipped when the countdown already ran to onFinish.
		handler.obtainMessage(1, -1, -1, (totalMillis/1000) + "s").sendToTarget();
	}

	@Override
	public void onFinish() {
		if(button.isPressed()) {
			handler.obtainMessage(2, -1, 1).sendToTarget();
			finished = true;
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if(button.isPressed()) {
			handler.obtainMessage(0, -1, -1, millisUntilFinished + "ms").sendToTarget();
		}
		// Any tick clears finished, so a later hold released early sends message 1 again.
		finished = false;
	}
}
