/*
 * Shows two tabs of questions for one subject picked on the main screen. start puts the title and
 * both ids in the intent, and onCreate reads the ids into jeId and jetId before building the
 * pager. The adapter passes those ids to each fragment it creates. Tab 0 holds
 * QuestionListFragment2 under the mark-list title and tab 1 holds QuestionListFragment under the
 * remark-list title; setupWithViewPager keeps tabs and pages in step.
 */
package cn.com.ry.app.mark.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import cn.com.ry.app.mark.R;

/**
 * 题目列表界面
 */
public class QuestionListActivity extends ToolbarActivity {

    private ViewPager viewPager;
    private QuestionPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private int jeId;
    private int jetId;


    public static void start(Context context, String fullName, int jeId, int jetId) {
        Intent intent = new Intent(context, QuestionListActivity.class);
        intent.putExtra("extra_full_name", fullName);
        intent.putExtra("extra_je_id", jeId);
        intent.putExtra("extra_jet_id", jetId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        showBackIcon();

        Intent intent = getIntent();
        // Without an intent there is no subject to show, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }

        setToolbarTitle(intent.getStringExtra("extra_full_name"));

        // -1 marks a missing id and is passed on to the fragments unchanged.
        jeId = intent.getIntExtra("extra_je_id", -1);
        jetId = intent.getIntExtra("extra_jet_id", -1);

        tabLayout = (TabLayout) findViewById(R.id.layout_tab);
        viewPager = (ViewPager) findViewById(R.id.vp_question);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages in memory, so neither fragment is torn down when switching
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        // The tab labels come from the adapter's page titles below.
        tabLayout.setupWithViewPager(viewPager);
    }

    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 1 throw; the page count of 2 keeps the pager within that
            // range.
            switch (position) {
                case 0:
                    return QuestionListFragment2.newInstance(jeId, jetId);
                case 1:
                    return QuestionListFragment.newInstance(jeId, jetId);
                default:
                    throw new IllegalStateException("No fragment at position: " + position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_mark_list);
                case 1:
                    return getString(R.string.title_remark_list);
                default:
                    throw new IllegalStateException("No fragment at position: " + position);
            }
        }
    }
}
