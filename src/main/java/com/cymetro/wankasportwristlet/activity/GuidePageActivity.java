/*
 * Shows a fixed run of guide pages in a ViewPager, with a row of dot indicators below. onCreate
 * builds the dot list before initViews runs. initViews takes the first pageCount children of the
 * dot layout and gives the same count to GuidePagerAdapter. The adapter tells each
 * GuidePageFragment its index through a "page" argument. onPageSelected then highlights the dot
 * for the current page and hides the whole row on the last page.
 */
package com.cymetro.wankasportwristlet.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * Shared by the dot loop, onPageSelected and the adapter. The dot layout must hold at least
     * this many ImageView children, because getChildAt returns null past the end.
     */
    public static int pageCount = 3;

    private LinearLayout dotLayout;
    private List<ImageView> dotViews;
    ViewPager viewPager;

    private GuidePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_guide_page);

        // The list must exist before initViews fills it.
        dotViews = new ArrayList<ImageView>();
        initViews();
    }

    private void initViews() {
        dotLayout = (LinearLayout) findViewById(R.id.ll_guide_page_dot);
        viewPager = (ViewPager) findViewById(R.id.vp_guide_page);
        viewPager.setOnPageChangeListener(this);
        for (int i = 0; i < pageCount; i++) {
            dotViews.add((ImageView) dotLayout.getChildAt(i));
        }
        pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(), pageCount);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int positon) {
        for (int i = 0; i < pageCount; i++) {
            if (i == positon) {
                dotViews.get(i).setImageResource(R.drawable.page_current_app);
            } else {
                dotViews.get(i).setImageResource(R.drawable.page_icon_app);
            }
        }

        // With pageCount 3, position 2 equals pageCount - 1, so the dots disappear on the last
        // page and come back when the user swipes to 0 or 1.
        if (positon == pageCount - 1) {
            dotLayout.setVisibility(View.GONE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    public static class GuidePagerAdapter extends FragmentPagerAdapter {
        private int pageCount;

        public GuidePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new GuidePageFragment();
            Bundle data = new Bundle();
            data.putInt("page", position);
            fragment.setArguments(data);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }
}
