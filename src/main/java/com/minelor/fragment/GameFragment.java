/*
 * Hosts three game lists (hot, first and by type) in a ViewPager, with a RadioGroup tab strip kept
 * in step with it. Choosing a tab moves the pager, and swiping the pager clicks the matching radio
 * button. chooseIndex records the current page across both paths. It is saved in
 * onSaveInstanceState and read back in onCreate, so onResume can re-select the same tab after the
 * fragment is recreated. The header buttons switch the host activity's tab or open search.
 */
package com.minelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.minelor.activity.MainActivity;
import com.minelor.activity.SearchActivity;
import com.minelor.game.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GameFragment extends BaseFragment {
	@ViewInject(R.id.game_rgmenu)
	RadioGroup game_rgmenu;
	@ViewInject(R.id.game_type)
	RadioButton game_type;
	@ViewInject(R.id.game_hotgame)
	RadioButton game_hotgame;
	@ViewInject(R.id.game_firstgame)
	RadioButton game_firstgame;
	@ViewInject(R.id.game_Vp_content)
	ViewPager game_Vp_content;

	@ViewInject(R.id.account)
	ImageView account;

	@ViewInject(R.id.search)
	TextView tv_search;

	@ViewInject(R.id.search_layout)
	LinearLayout search;

	private HotGameFragment hotGameFragment;
	private FirstGameFragment firstGameFragment;
	private GameTypeFragment gameTypeFragment;
	/**
	 * -1 means no tab has been chosen yet. Otherwise it holds 0, 1 or 2.
	 */
	private int chooseIndex = -1;
	/**
	 * True only when onCreate restored saved state, which makes onResume re-select the saved tab.
	 */
	private boolean isRecycle = false;
	private List<BaseFragment> fragments = new ArrayList<BaseFragment>();

	@Override
	protected int getLayoutId() {
		return R.layout.game;
	}

	@Override
	protected void initParams() {
		hotGameFragment = new HotGameFragment();
		firstGameFragment = new FirstGameFragment();
		gameTypeFragment = new GameTypeFragment();
		// The order fixes the page indices: 0 hot, 1 first, 2 type. These must match the radio
		// cases and onPageSelected.
		fragments.add(hotGameFragment);
		fragments.add(firstGameFragment);
		fragments.add(gameTypeFragment);

		game_Vp_content.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				// Returns the held instances rather than building new ones.
				return fragments.get(position);
			}
		});
		// With three pages, a limit of 3 keeps every other page alive while one is shown.
		game_Vp_content.setOffscreenPageLimit(3);
		game_Vp_content.setCurrentItem(0);
		game_Vp_content.setOnPageChangeListener(new DefineOnPageChangeListener());
		game_rgmenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A tab change moves the pager, and moving the pager selects the tab again through
				// onPageSelected; both settle on the same index.
				switch (checkedId) {
				case R.id.game_hotgame:
					chooseIndex = 0;
					game_Vp_content.setCurrentItem(chooseIndex);
					break;
				case R.id.game_firstgame:
					chooseIndex = 1;
					game_Vp_content.setCurrentItem(chooseIndex);
					break;
				case R.id.game_type:
					chooseIndex = 2;
					game_Vp_content.setCurrentItem(chooseIndex);
					break;
				}
			}

		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always true in a saved bundle, so any recreation from state counts as recycled.
		outState.putBoolean("isRecycle", true);
		outState.putInt("chooseIndex", chooseIndex);
		super.onSaveInstanceState(outState);
	}

	@OnClick({ R.id.account, R.id.search_layout, R.id.search })
	public void OnClick(View v) {
		switch (v.getId()) {

		case R.id.account:
			// Switches the host to tab 2 only if the static activity reference is set; otherwise
			// the tap does nothing.
			if (MainActivity.activity != null) {

				MainActivity.activity.changeTab(2);
			}

			break;
		case R.id.search_layout:
			startActivity(new Intent(getActivity(), SearchActivity.class));

			break;
		case R.id.search:
			startActivity(new Intent(getActivity(), SearchActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("GameFragment");
		// Replays the saved tab through its radio button so the pager follows. A chooseIndex of -1
		// falls to default and changes nothing.
		if (isRecycle) {
			switch (chooseIndex) {
			case 0:
				game_hotgame.performClick();
				break;
			case 1:
				game_firstgame.performClick();
				break;
			case 2:
				game_type.performClick();
				break;

			default:
				break;
			}
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isRecycle = savedInstanceState.getBoolean("isRecycle");
			chooseIndex = savedInstanceState.getInt("chooseIndex");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GameFragment");
	}

	public class DefineOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Clicking the matching radio button keeps the tab strip in step with a swipe.
			switch (position) {
			case 0:
				chooseIndex = position;
				game_hotgame.performClick();
				break;
			case 1:
				chooseIndex = position;
				game_firstgame.performClick();
				break;
			case 2:
				chooseIndex = position;
				game_type.performClick();
				break;

			default:
				break;
			}

		}
	}

}
