/*
 * Shows two ranking lists, income and apprentice, as pages of a ViewPager with a tab strip above.
 * initViews builds the fragment and title lists in matching order and gives the fragments to
 * FragmentAdapter. It then builds the tab strip from the titles, with a triangle marker under the
 * selected tab. ViewPagerHelper.bind keeps the strip in step with swipes, and tapping a title
 * moves the pager.
 */
package com.bralevo.shiwan.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragment;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.fragment.ApprenticeRankFragment;
import com.bralevo.shiwan.fragment.IncomeRankFragment;
import com.bralevo.shiwan.util.TitleBar;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.TriangularPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

public class RankListActivity extends BaseFragmentActivity {

    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list);
        TitleBar.setTitleWithBack(activity, R.string.activity_title_rank);
    }

    @Override
    public void initViews() {
        // fragments and titles are matched by index, so page 0 is income and page 1 is apprentice.
        // Adding a page means adding to both lists at the same position.
        fragments.add(new IncomeRankFragment());
        fragments.add(new ApprenticeRankFragment());
        titles.add(getString(R.string.income_rank));
        titles.add(getString(R.string.apprentice_rank));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        final CommonNavigator commonNavigator = new CommonNavigator(context);
        // Adjust mode is on for up to four titles, letting the tabs share the width; with more
        // titles the strip scrolls instead. There are two here, so the true branch is taken.
        if (titles.size() > 4) {
            commonNavigator.setAdjustMode(false);
        } else {
            commonNavigator.setAdjustMode(true);
        }
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {

            @Override
            public IPagerIndicator getIndicator(Context context) {
                TriangularPagerIndicator indicator = new TriangularPagerIndicator(context);
                indicator.setLineColor(Color.parseColor("#ffffff"));
                return indicator;
            }

            @Override
            public int getCount() {
                return titles == null ? 0 : titles.size();
            }

            @Override
            public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                // The title color moves between the normal and selected colors as the page
                // changes.
                titleView.setNormalColor(getResources().getColor(R.color.rank_tab_color_normal));
                titleView.setSelectedColor(getResources().getColor(R.color.rank_tab_color_selected));
                titleView.setText(titles.get(index));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the tab already showing is ignored; otherwise the pager jumps
                        // to that page and the bound strip follows.
                        if (index != viewPager.getCurrentItem()) {
                            viewPager.setCurrentItem(index);
                        }
                    }
                });
                return titleView;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Binding after setNavigator lets scroll and selection events from viewPager drive the
        // strip.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    /**
     * Serves the prebuilt fragment instances by position. It keeps the caller's list itself, so
     * that list's size is the page count.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<BaseFragment> fragments;

        public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

}
