/*
 * Hosts four tab fragments in R.id.mainLayout and switches them from a RadioGroup. A fragment is
 * added the first time its tab is picked and is only shown or hidden after that. The radio
 * buttons' ids, in child order, map to list positions, and changeTab reaches a tab by clicking its
 * button. At start it stores itself in the static activity field, reports START and checks for
 * updates at most once per day. Two back presses within 2 seconds report STOP and finish.
 */
package com.minelor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.minelor.fragment.AccountFragment;
import com.minelor.fragment.GameFragment;
import com.minelor.fragment.HomeFragment;
import com.minelor.fragment.SettingFragment;
import com.minelor.game.R;
import com.minelor.util.AppPreferences;
import com.minelor.util.JReport;
import com.minelor.util.JStringKit;
import com.minelor.util.JUpdate;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MainActivity extends BaseActivity {
	private long mExitTime;
	/**
	 * Assigned in initParams; public and static, so other code can reach this instance.
	 */
	public static MainActivity activity;

	@ViewInject(R.id.buttomBtn)
	RadioGroup tabs;

	private List<Fragment> tabList = new ArrayList<>();
	/**
	 * Radio button ids in child order; index i here picks fragment i in tabList, so the two lists
	 * line up only while the group has one button per fragment in the same order.
	 */
	List<Integer> tabid_list = new ArrayList<>();

	// 当前显示的视图
	private int tab = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void initParams() {
		activity = this;
		// 管理Fragment
		tabList.add(new HomeFragment());
		tabList.add(new GameFragment());
		tabList.add(new AccountFragment());
		tabList.add(new SettingFragment());
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		// Only the home fragment is added now; the others are added on first selection.
		tran.add(R.id.mainLayout, tabList.get(0));
		tran.commit();
		// 获取RadioButton的ID
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabid_list.add(tabs.getChildAt(i).getId());
		}
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int position = tabid_list.indexOf(checkedId);
				Fragment fragment = tabList.get(position);
				FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
				// Hide and show do not drive fragment lifecycle callbacks, so the outgoing
				// fragment's onPause and an already-added fragment's onResume are called directly.
				tabList.get(tab).onPause();
				if (fragment.isAdded()) {
					fragment.onResume();
				} else {
					tran.add(R.id.mainLayout, fragment);
				}
				tran.show(fragment);
				tran.hide(tabList.get(tab));
				tran.commit();
				// Updated after the commit, so the next switch pauses and hides this fragment.
				tab = position;
			}
		});
		initUpdate();
		JReport.report(JReport.START, 0);
	}
	
	public void changeTab(int position){
		((RadioButton)findViewById(tabid_list.get(position))).performClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A press more than 2000 ms after the last recorded one only shows a toast and records
			// the time. For example, presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms
			// show the toast twice.
			if ((System.currentTimeMillis() - mExitTime) > 2 * 1000) {
				ToastMaker.showShortToast(getString(R.string.exit_again));
				mExitTime = System.currentTimeMillis();
				flag = true;
			} else {
				JReport.report(JReport.STOP, 0);
				finish();
				flag = true;
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 检测更新
	private void initUpdate() {
		if (JStringKit.isBlank(AppPreferences.instance().getString("update_time"))) {
			// On first run only today's date is stored; no check happens.
			AppPreferences.instance().putString("update_time", DateTime.now().toString("yyyyMMdd"));
		} else {
			// Dates are compared as yyyyMMdd strings, so a check starts at most once per calendar
			// day; the new date is stored as soon as the check starts, not when it ends.
			if (!AppPreferences.instance().getString("update_time").equals(DateTime.now().toString("yyyyMMdd"))) {
				JUpdate updateManager = new JUpdate(this);
				updateManager.check(null);
				AppPreferences.instance().putString("update_time", DateTime.now().toString("yyyyMMdd"));
			}
		}
	}
}
