/*
 * Loads the "url" argument into a WebView with JavaScript enabled, and opens each link the page
 * navigates to in a new WebActivity. A script bridge named "android" offers copy(text), which puts
 * text on the clipboard. The bridge is removed unless the url begins with Const.url_base. The
 * pageLoadOk flag, cleared by a load error and set again when the error panel is tapped, decides
 * whether onPageFinished hides that panel. The back key steps through web history before leaving
 * the page.
 */
package com.minelor.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.minelor.activity.WebActivity;
import com.minelor.game.R;
import com.minelor.util.Const;
import com.minelor.util.L;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

/**
 * 主题活动界面 fragment
 * 
 */
public class ValueActivityFragment extends BaseFragment {

	@ViewInject(R.id.web)
	WebView web;

	@ViewInject(R.id.neterror)
	LinearLayout neterror;

	/**
	 * Starts true; onReceivedError sets it false, so a failed page that still finishes loading
	 * does not hide the error panel.
	 */
	boolean pageLoadOk = true;

	@Override
	protected int getLayoutId() {
		return R.layout.gift_strategy;
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void initParams() {

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Only calls the default behaviour; the title is not used.
				super.onReceivedTitle(view, title);
			}
		};
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (pageLoadOk) {
					neterror.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				ToastMaker.showShortToast(R.string.net_error);
				pageLoadOk = false;
				neterror.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the in-place load, so this WebView stays on its first
				// page while each link opens in its own WebActivity.
				Intent i = new Intent(getActivity(), WebActivity.class);
				i.putExtra("url", url);
				startActivity(i);

				return true;
			}
		};
		web.setWebViewClient(webViewClient);
		web.setWebChromeClient(chromeClient);
		// 触屏监听到返回键时,对webview所加载的页面进行判断
		web.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 当有按键按下的时候
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 同时为返回键时
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// 并且可以回退时
						if (web.canGoBack()) {
							// 后退
							web.goBack();
							// Consumes the back press only when there is web history to go back
							// through.
							return true;
						}
					}
				}
				// Other keys, and back with no history, go on to the normal handling.
				return false;
			}
		});
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new Object() { // 添加可供js调用的本地方法
					@JavascriptInterface
					public void copy(String text) {
						// Below API 11 the older android.text.ClipboardManager is used instead of
						// ClipData; both paths show the same toast.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ClipboardManager clipboard = (ClipboardManager) getActivity()
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(
									"simple text", text);
							clipboard.setPrimaryClip(clip);
							ToastMaker.showShortToast("已复制到剪贴板");
						} else {
							android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity()
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(text);
							ToastMaker.showShortToast("已复制到剪贴板");
						}
					}
				}, "android"); // 指定在js中调用方法时window对象的名称，
		// The caller must supply the url argument.
		String url = getArguments().getString("url");
		// The bridge is only for the app's own pages, those its API server serves.
		if (!url.startsWith(Const.url_base)) {
			web.removeJavascriptInterface("android");
		}

		if (!url.startsWith("http") && !url.startsWith("file")) {
			web.loadUrl("http://" + url);
		} else {
			web.loadUrl(url);
		}
		L.d("url:" + url);
		// Sets up the retry tap on the error panel.
		initBtn();
	}

	private void initBtn() {
		neterror.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is reset before reloading so that a successful reload hides the panel
				// in onPageFinished.
				pageLoadOk = true;
				web.reload();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops any pending load once the fragment is no longer visible.
		web.stopLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for page-time analytics.
		MobclickAgent.onPageStart("ValueActivityFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ValueActivityFragment");
	}
}
