/*
 * Minimal fragment that inflates R.layout.activity_main and does no setup.
 */
package com.minelor.fragment;

import com.minelor.game.R;

public class TestFragment extends BaseFragment {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void initParams() {
	}
}
