/*
 * Pairs a slidable control with the callback it reports to when the user finishes a slide;
 * RightSlideButton is the controller here.
 */
package com.cymetro.wankasportwristlet.activity.gps;

public class SlideContracts {

    public interface SlideCallback {
        void onSlideComplete(SlideController swipeButton);
    }

    public interface SlideController {
        void slideOut(boolean isIn);
        void hideContent();
        void slideIn();
        void setCallback(SlideCallback callback);
    }

}
