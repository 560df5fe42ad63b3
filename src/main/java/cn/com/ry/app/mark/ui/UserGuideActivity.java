/*
 * Shows a three-page swipeable guide and then opens the main screen. shouldShowGuide compares a
 * stored version number against 1, and onCreate stores 1 at once, so the guide appears only once
 * however far the user swipes. Leaving is detected from three pager callbacks. One sets onLastPage
 * from the current position, one sets scrollingToEnd from the scroll state, and the scroll
 * callback opens MainActivity when both flags hold and the pixel offset is 0.
 */
package cn.com.ry.app.mark.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.common.ui.vpi.CirclePageIndicator;

/**
 * 用户引导界面
 */
public class UserGuideActivity extends BaseActivity {

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    private boolean scrollingToEnd = false;
    private boolean onLastPage = false;


    public static boolean shouldShowGuide(Context context) {
        int oldVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_user_guide_version", 0);
        // A fresh install reads the default 0 and sees the guide; once markGuideSeen stores 1 the
        // guide is skipped.
        return oldVersion < 1;
    }

    private void openMain() {
        MainActivity.start(this);
        finish();
    }

    private void markGuideSeen() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("pref_user_guide_version", 1).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_guide);

        viewPager = (ViewPager) findViewById(R.id.vp_guide);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new GuidePagerAdapter());
        pageIndicator = (CirclePageIndicator) findViewById(R.id.vpi_guide);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // True only while position 2, the last of the three pages, is the current page.
                onLastPage = position == 2;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 向左滑动时, 最后一页的偏移量为 0
                if (scrollingToEnd && onLastPage && positionOffsetPixels == 0) {
                    openMain();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 滑动状态: 0 - 静止; 1 - 拖动中; 2 - 自动滑动
                scrollingToEnd = state == ViewPager.SCROLL_STATE_DRAGGING;
            }
        });
        // The guide is marked seen on creation, not on completion, so leaving early still skips it
        // next time.
        markGuideSeen();
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = LayoutInflater.from(UserGuideActivity.this)
                    .inflate(R.layout.pager_item_user_guide, container, false);
            ImageView ivTop = (ImageView) pageView.findViewById(R.id.iv_top);
            ImageView ivBottom = (ImageView) pageView.findViewById(R.id.iv_bottom);
            // Page 0 keeps these first images; positions 1 and 2 switch to the second and third
            // sets.
            int topImage = R.drawable.logo_user_guide_top1;
            int bottomImage = R.drawable.logo_user_guide_bottom1;

            switch (position) {
                case 1:
                    topImage = R.drawable.logo_user_guide_top2;
                    bottomImage = R.drawable.logo_user_guide_bottom2;
                    break;
                case 2:
                    topImage = R.drawable.logo_user_guide_top3;
                    bottomImage = R.drawable.logo_user_guide_bottom3;
                    break;
            }

            ivTop.setImageResource(topImage);
            ivBottom.setImageResource(bottomImage);

            // The adapter adds the page itself and returns the view as the page key; the removal
            // and matching methods below rely on that same object.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            // Three pages, matching the image sets chosen when each page is built.
            return 3;
        }
    }
}
