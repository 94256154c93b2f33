// Stand-in for the Umeng/WeChat share class of this name, written from this project's callers:
// WXEntryActivity only extends it, so it is a plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
