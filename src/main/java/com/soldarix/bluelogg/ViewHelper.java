/*
 * Changes an activity's views: a message banner with an optional spinner, button enabling and
 * images, layers of a LayerDrawable, the keep-screen-on window flag, and a battery icon chosen
 * from a percent. Every id-based method looks views up in the activity passed to the constructor,
 * so that activity's layout must be set first. The indicator methods use layer 3, so their
 * ImageView needs a LayerDrawable with at least four layers. As with any Android view change,
 * calls belong on the main thread.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHelper{
	private Activity activity;
  public ViewHelper(Activity a){
	  activity = a;
	 }

  // Only the message, background and progress flag are used
  public void showUserMessage(int viewId, int textViewId, int iconId, String message, int backgroundId, boolean showProgress) {
      FrameLayout v = (FrameLayout) activity.findViewById(R.id.ct_user_message);
      v.setBackground(activity.getResources().getDrawable(backgroundId));
      
      TextView t = (TextView)activity.findViewById(R.id.lb_user_message);
      t.setText(message);
      
      ProgressBar pBar = (ProgressBar)activity.findViewById(R.id.pBar);
      // A hidden bar is GONE, so it takes no layout space.
      pBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
     }

  public void setImageButtonEnabled(ImageButton ib, boolean enabled) {
      ib.setEnabled(enabled);
      
     }

  public void setLayerVisible(int viewId, int layerIndex, boolean visible) {
      ImageView iv = (ImageView) activity.findViewById(viewId);
      // The cast throws if the drawable is not a LayerDrawable.
      LayerDrawable ld = (LayerDrawable) iv.getDrawable();
      if (visible) {
          // Alpha 255 is fully opaque and 0 fully transparent; the layer stays in the drawable and
          // is only made invisible.
          ld.getDrawable(layerIndex).setAlpha(255);
      } else {
          ld.getDrawable(layerIndex).setAlpha(0);
         }
     }

  public void showSecondIndicator(Handler handler, int viewId) {
      // Switches from layer 3 to layer 2 by hiding 3 first and then showing 2.
      setLayerVisible(viewId, 3, false);
      setLayerVisible(viewId, 2, true);
     }

  public void setImageButtonEnabledState(ImageButton ib, boolean enabled) {
      ib.setEnabled(enabled);
      
     }

  public void setButtonEnabled(Button button, boolean enabled) {
      button.setEnabled(enabled);
     }

  public void hideIndicator(Handler handler, int viewId) {
      // Hides only layer 3, leaving layer 2 as showSecondIndicator set it.
      setLayerVisible(viewId, 3, false);
     }

  public void showIndicator(Handler handler, int viewId) {
      // Makes layer 3 opaque without touching layer 2.
      setLayerVisible(viewId, 3, true);
     }

  public void setImageButtonResource(int viewId, int resourceId, boolean enabled) {
      ImageButton ib = (ImageButton) activity.findViewById(viewId);
      ib.setImageResource(resourceId);
      // Calls the id-based overload, which looks the button up again by the same id.
      setButtonEnabled(viewId, enabled);
     }

  public void setButtonEnabled(int viewId, boolean enabled) {
      ImageButton ib = (ImageButton) activity.findViewById(viewId);
      ib.setEnabled(enabled);
     }

  public void setKeepScreenOn(boolean on) {
      if (on) {
          // The same flag value is added here and cleared below, so the two branches undo each
          // other.
          activity.getWindow().addFlags(128);
      } else {
          activity.getWindow().clearFlags(128);
         }
     }

  public void setViewEnabled(Button button, boolean enabled) {
      button.setEnabled(enabled);
      
     }

  public void setImageButtonResourceState(ImageButton ib, int resourceId, boolean enabled) {
      ib.setImageResource(resourceId);
      setImageButtonEnabledState(ib, enabled);
     }

  // Shorter names some controllers use for the two setters above.
  public void setEnabled(ImageButton ib, boolean enabled) {
      setImageButtonEnabled(ib, enabled);
     }

  public void setIcon(ImageButton ib, int resourceId, boolean enabled) {
      setImageButtonResourceState(ib, resourceId, enabled);
     }

  /**
   * Hides layers 1, 2 and 3, and leaves layer 0 as it is.
   */
  public void hideIndicators(int viewId) {
      setLayerVisible(viewId, 1, false);
      setLayerVisible(viewId, 2, false);
      setLayerVisible(viewId, 3, false);
     }

  public void setBatteryLevel(int viewId, int level) {
      ImageView iv_bat = (ImageView) activity.findViewById(viewId);
      // Maps a percent to the next step at or above it: 85 picks bat_90, 80 picks bat_80 and 7
      // picks bat_10. 5 or less, negatives included, picks bat_0.
      if (level > 99) {
          iv_bat.setImageResource(R.drawable.bat_100);
      } else if (level > 80 && level <= 99) {
          iv_bat.setImageResource(R.drawable.bat_90);
      } else if (level > 70 && level <= 80) {
          iv_bat.setImageResource(R.drawable.bat_80);
      } else if (level > 60 && level <= 70) {
          iv_bat.setImageResource(R.drawable.bat_70);
      } else if (level > 50 && level <= 60) {
          iv_bat.setImageResource(R.drawable.bat_60);
      } else if (level > 40 && level <= 50) {
          iv_bat.setImageResource(R.drawable.bat_50);
      } else if (level > 30 && level <= 40) {
          iv_bat.setImageResource(R.drawable.bat_40);
      } else if (level > 20 && level <= 30) {
          iv_bat.setImageResource(R.drawable.bat_30);
      } else if (level > 10 && level <= 20) {
          iv_bat.setImageResource(R.drawable.bat_20);
      } else if (level > 5 && level <= 10) {
          iv_bat.setImageResource(R.drawable.bat_10);
      } else if (level > 5) {
      } else {
          iv_bat.setImageResource(R.drawable.bat_0);
         }
     }
}
