/*
 * Shows a URL from the "url" extra in a WebView, titled by the "title" extra or else the page's
 * own title, and keeps followed links inside the view. JavaScript gets an object named "android"
 * whose copy method puts text on the clipboard. A failed load shows a neterror panel that reloads
 * when tapped.
 */
package com.minelor.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.minelor.game.R;
import com.minelor.util.Const;
import com.minelor.view.ToastMaker;
import com.umeng.analytics.MobclickAgent;

public class WebActivity extends BaseActivity {

	@ViewInject(R.id.web)
	WebView web;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.neterror)
	LinearLayout neterror;
	@ViewInject(R.id.back)
	LinearLayout back;
	/**
	 * Cleared by onReceivedError and set again only by the retry tap, because a failed load still
	 * reaches onPageFinished and must not hide the panel.
	 */
	boolean pageLoadOk = true;

	@Override
	protected int getLayoutId() {
		return R.layout.web;
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void initParams() {
		final String intentTitle = getIntent().getStringExtra("title");
		title.setText(intentTitle);
		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				super.onReceivedTitle(view, pageTitle);
				// A title passed in the intent always wins; the page title is used only when none
				// was passed.
				if (intentTitle == null) {
					title.setText(pageTitle);
				} else {
					title.setText(intentTitle);
				}

			}
		};
		// 为了能在网页中点击链接，有时候会继续使用本地的webview，重写WebViewClient
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (pageLoadOk) {
					neterror.setVisibility(View.GONE);
				}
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
				// A page from elsewhere gets no bridge, nor do the pages after it on this screen.
				if (!url.startsWith(Const.url_base)) {
					web.removeJavascriptInterface("android");
				}
				web.loadUrl(url);
				// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
				return true;
			}
		};

		web.setWebViewClient(webViewClient);
		web.setWebChromeClient(chromeClient);
		web.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back steps through the WebView history while it can; otherwise the key is left
				// unhandled and the activity's own back handling runs.
				boolean handled = false;
				// 表示按返回键时的操作
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
					web.goBack(); // 后退
					handled = true; // 已处理
				}
				return handled;
			}
		});

		web.getSettings().setJavaScriptEnabled(true);
		// These two settings exist only from API 16, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			web.getSettings().setAllowFileAccessFromFileURLs(false);
			web.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void copy(final String text) {
				// From API 11 the content ClipboardManager with ClipData is used; older devices
				// use the text ClipboardManager.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); // 获取剪贴板管理器：
					ClipData clip = ClipData.newPlainText("simple text", text);
					clipboard.setPrimaryClip(clip);
					ToastMaker.showShortToast("已复制到剪贴板");
				} else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cm.setText(text);
					ToastMaker.showShortToast("已复制到剪贴板");
				}

			}
		}, "android");
		
		String url = getIntent().getStringExtra("url");
		// The bridge is only for the app's own pages, those its API server serves.
		if (!url.startsWith(Const.url_base)) {
			web.removeJavascriptInterface("android");
		}
		if (url.startsWith("http") || url.startsWith("file")) {
			web.loadUrl(url);
		} else {
			web.loadUrl("http://" + url);
		}

		initBtn();
	}

	private void initBtn() {
		neterror.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting the flag first lets the reload's onPageFinished hide the panel if it
				// succeeds.
				pageLoadOk = true;
				web.reload();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Loading stops whenever the screen is no longer visible.
		web.stopLoading();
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
}
