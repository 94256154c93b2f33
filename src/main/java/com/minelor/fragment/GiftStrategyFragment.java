/*
 * Shows the web page named by the "url" argument in a WebView with JavaScript on and a
 * copy-to-clipboard bridge. initParams wires the clients and the back-key listener, then loads the
 * page, and initBtn lets a tap on the error layout retry. The flag pageLoadOk is shared by the
 * client callbacks and the retry listener: an error clears it so a later onPageFinished keeps the
 * error layout visible, and only a retry sets it back. Links tapped in the page never navigate
 * this view; each opens WebActivity instead.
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
 * 礼包攻略列表
 * 
 * 
 */
public class GiftStrategyFragment extends BaseFragment {
	@ViewInject(R.id.web)
	WebView web;
	@ViewInject(R.id.neterror)
	LinearLayout neterror;
	/**
	 * Starts true, is cleared by onReceivedError and is set again only by the retry tap in
	 * initBtn.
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
				super.onReceivedTitle(view, title);
			}
		};
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (pageLoadOk)
					neterror.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				ToastMaker.showShortToast(R.string.net_error);
				pageLoadOk = false;
				neterror.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops this WebView from following the link, so this view keeps
				// its first page while the target URL goes to WebActivity under the "url" extra.
				Intent i = new Intent(getActivity(), WebActivity.class);
				i.putExtra("url", url);
				startActivity(i);
				return true;
			}
		};
		web.setWebViewClient(webViewClient);
		web.setWebChromeClient(chromeClient);
		web.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a back-key press is consumed, and only while the page has history;
				// otherwise false lets the back key reach the activity as usual.
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {// 获取事件类型
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (web.canGoBack()) {
							web.goBack();
							handled = true;
						}
					}
				}
				return handled;
			}

		});
		web.getSettings().setJavaScriptEnabled(true);
		// Scripts of the app's own pages, those its API server serves, reach this object as
		// window.android, for example android.copy("text"). Other pages don't get it.
		web.addJavascriptInterface(new Object() {

			@SuppressWarnings("deprecation")
			@JavascriptInterface
			public void copy(String text) {
				// Since HONEYCOMB the clipboard takes a ClipData; older systems use the
				// android.text ClipboardManager's setText. Both paths show the same toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("simple text", text);
					clipboard.setPrimaryClip(clip);
					ToastMaker.showShortToast("已复制到剪贴板");
				} else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(text);
					ToastMaker.showShortToast("已复制到剪贴板");
				}
			}
		}, "android");
		// The caller must supply "url" in the fragment arguments.
		String url = this.getArguments().getString("url");
		// The bridge is removed before any load when the URL does not start with Const.url_base.
		if (!url.startsWith(Const.url_base)) {
			web.removeJavascriptInterface("android");
		}
		if (!(url.startsWith("http") || url.startsWith("file"))) {
			web.loadUrl("http://" + url);
		} else {
			web.loadUrl(url);
		}
		L.d("url:" + url);
		initBtn();
	}

	private void initBtn() {
		neterror.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the flag first lets the reload's onPageFinished hide the error layout if
				// no new error arrives.
				pageLoadOk = true;
				web.reload();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		web.stopLoading();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GiftStrategyFragment"); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GiftStrategyFragment"); 
	}

}
