/*
 * A loading dialog that plays a frame animation and counts nested show and dismiss calls. Only the
 * first show makes it visible, and only the matching last dismiss hides it. Each first show also
 * starts a 30-second timer thread. When the timer runs out, it posts dismiss() to the UI thread. A
 * real dismiss interrupts that thread, so an early close cancels the timeout.
 */
package com.cymetro.wankasportwristlet.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

public class LoadingDialog extends Dialog
{
  /**
   * The animation is taken from the image view's background, so the layout must give that view an
   * animation-list background or the cast in the constructor fails.
   */
  AnimationDrawable loadingAnimation;
  private ImageView waitingImage;
  private TextView messageText;
  /**
   * This is the number of outstanding show calls. It is reset to 1 whenever the dialog goes from
   * hidden to visible.
   */
  int showCount = 0;
  private Thread timeoutThread;
  private Context context;
  private boolean autoDismissEnabled  = true;

  public LoadingDialog(Context context)
  {
    super(context, R.style.dialog);
    this.setContentView(R.layout.running_animation_layout);
    this.context = context;
    waitingImage = (ImageView) this.findViewById(R.id.iv_waiting_dialog_show);
    messageText = (TextView) this.findViewById(R.id.text);

    loadingAnimation = (AnimationDrawable) waitingImage.getBackground();
    setCanceledOnTouchOutside(false);
  }

  @Override
  public void show()
  {
    // The text is reset on every call, including nested ones, so any message set earlier is
    // overwritten with the loading string.
    messageText.setText(App.getInstance().getString(R.string.pulldown_header_jiaZaiZhong) + "...");
    try
    {
      if (!this.isShowing())
      {
        showCount = 1;
        // Starting the animation is posted to the view's queue rather than run directly, so it
        // runs after the pending UI work and once the dialog is shown.
        waitingImage.post(new Runnable()
        {
          @Override
          public void run()
          {
            loadingAnimation.start();
          }
        });

        timeoutThread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              Thread.sleep(30000);
              // The thread's own identity is captured so the posted check below can tell whether a
              // later first show has replaced this timer.
              final Thread self = Thread.currentThread();
              waitingImage.post(new Runnable()
              {
                @Override
                public void run()
                {
                  // An older timer whose field slot has since been reassigned does nothing, so
                  // only the newest timer can close the dialog.
                  if (timeoutThread == self)
                  {
                    dismiss();
                  }
                }
              });
            }
            catch (InterruptedException e)
            {
              // An interrupt from dismiss() lands here and ends the timer without closing
              // anything.
              Log.e("myProgressDialog", "终止延时关闭线程");
            }
          }
        });

        timeoutThread.start();
        super.show();
      }
      else
      {
        showCount++;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void dismiss()
  {
    try
    {
      // Nested calls only lower the count. For example, show, show, dismiss leaves the count at 1
      // and the dialog visible, and a second dismiss hides it.
      if (showCount > 1)
      {
        showCount--;
      }
      else if (this.isShowing())
      {
        showCount--;
        super.dismiss();

        if (timeoutThread != null && timeoutThread.isAlive())
        {
          timeoutThread.interrupt();
        }
        loadingAnimation.stop();
        waitingImage.clearAnimation();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
