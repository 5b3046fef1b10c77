/*
 * Wraps one view to resize it through its layout params, change its top padding, and read its
 * vertical position on screen. A static helper gives one view's on-screen offset from another.
 */
package com.cymetro.wankasportwristlet.view;

import android.view.View;

public class ViewSizeHelper
{

  View view;

  public ViewSizeHelper(View view)
  {
    this.view = view;
  }

  /**
   * This edits the view's existing LayoutParams, so the view must already have them. requestLayout
   * is what makes the new size take effect.
   */
  public void setHeight(int height)
  {
    view.getLayoutParams().height = height;
    view.requestLayout();
  }

  public void setWidth(int width)
  {
    view.getLayoutParams().width = width;
    view.requestLayout();
  }

  /**
   * Only the top padding changes; the other three are read back and kept.
   */
  public void setPaddingTop(int padding)
  {
    view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
  }

  public int getScreenY(){
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return location[1];
  }

  /**
   * The result is {dx, dy} of the second view minus the first. For example, views at (100,200) and
   * (150,260) give {50,60}.
   */
  public static int[] getRelativeOffset(View view,View view2)
  {
    int[] location = new int[2];
    int[] location2 = new int[2];

    view.getLocationOnScreen(location);
    view2.getLocationOnScreen(location2);

    return new int[]{location2[0] - location[0],
                     location2[1] - location[1]
    };
  }

}
