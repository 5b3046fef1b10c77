/*
 * Shows one page of the first-launch guide, choosing its foreground image and background from two
 * parallel arrays by the "page" argument. When App.hasDomesticFeature() is true, both arrays are
 * cut to the last three pages before any lookup. Only the page whose index equals
 * GuidePageActivity.pageCount - 1 shows the button. Tapping it clears the launch-guide flag and
 * opens the data-privacy screen for a result. onActivityResult then either opens the main screen
 * and records the current version code, or exits the app.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cymetro.wankasportwristlet.ActivityStackManager;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.SportUtils;

public class GuidePageFragment extends Fragment {

    /**
     * Parallel to MBgId: the same index picks the foreground image and the background of one page,
     * so both arrays must keep the same length and order.
     */
    private int[] MImagesId = new int[]{
        R.drawable.guide_page1,
        R.drawable.guide_page2,
        R.drawable.guide_page3,
        R.drawable.guide_page4,
        R.drawable.guide_page5
    };
    private int[] MBgId = new int[]{
        R.drawable.guide_page_01_bg,
        R.drawable.guide_page_02_bg,
        R.drawable.guide_page_03_bg,
        R.drawable.guide_page_04_bg,
        R.drawable.guide_page_05_bg
    };
    private RelativeLayout rootLayout;
    private ImageView guideImage;
    private Button button;
    /**
     * Zero-based page index read from the "page" argument; it must be below the length of the
     * arrays in use (5, or 3 with the domestic feature), or the array lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must run before initWidget, which indexes the arrays. For example, with the domestic
        // feature, page 0 shows guide_page3 on guide_page_03_bg.
        this.initImagesId();
        View view = inflater.inflate(R.layout.common_guide_page_item, null);
        // getArguments() must have been set with a "page" int; with no argument bundle this call
        // throws NullPointerException.
        position = getArguments().getInt("page");
        initWidget(view);
        return view;
    }

    private void initImagesId() {
        if (App.hasDomesticFeature()) {
            this.MImagesId = new int[]{
                R.drawable.guide_page3,
                R.drawable.guide_page4,
                R.drawable.guide_page5
            };
            this.MBgId = new int[]{
                R.drawable.guide_page_03_bg,
                R.drawable.guide_page_04_bg,
                R.drawable.guide_page_05_bg
            };
        }
    }

    private void initWidget(View vPage) {
        button = (Button) vPage.findViewById(R.id.btn_experience_immediately);
        guideImage = (ImageView) vPage.findViewById(R.id.iv_guide_page);
        guideImage.setImageResource(MImagesId[position]);
        rootLayout = (RelativeLayout) vPage.findViewById(R.id.rl_root);
        rootLayout.setBackgroundResource(MBgId[position]);

        // Only the last page gets the button; on other pages it keeps whatever visibility the
        // layout gives it.
        if (position == GuidePageActivity.pageCount - 1) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AppSettings.getInstance().setLauchShow(false);
                    // 104 is the request code and 101, 102 and 103 are the result codes handled in
                    // onActivityResult, so these numbers must stay in step with the checks there.
                    DataPrivacyActivity.start(GuidePageFragment.this,
                            104,
                            101,
                            102,
                            103);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 101 continues into the app; 102 and 103 both close the whole app; any other
        // result code leaves the guide page showing.
        if (requestCode == 104) {
            switch (resultCode) {
                case 101:
                    openMainActivity();
                    // Stores the installed version code only after the privacy screen returns 101,
                    // so a declined or cancelled screen leaves the stored version unchanged.
                    AppSettings.getInstance().setVersionCode(getContext(), SportUtils.getVersionCode(getContext()));
                    break;
                case 102:
                case 103:
                    ActivityStackManager.getInstance().exitApp();
                    break;
            }


        }
    }

    /**
     * 打开主界面
     */
    private void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MainActivity.class);
        startActivity(intent);
        // Finishing the host activity keeps the guide off the back stack, so Back from the main
        // screen does not return here.
        getActivity().finish();
        System.gc();
    }

}
