/*
 * Backs a ListView of game rows from a list of HotGameModel items, binding each row through a
 * ViewHolder stored as the row view's tag. Download updates arrive by game id. upProgress writes
 * into the model and patches the visible progress bar and button in place, finding them by the tag
 * strings that setData stamps on each bound row. refreshView only changes the status and redraws
 * the whole list. Tapping a row opens the detail screen. Tapping its button sends start or stop
 * actions to DownloadService with the model, or launches an installed game.
 */
package com.minelor.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minelor.activity.GameDetailActivity;
import com.minelor.application.LocalApplication;
import com.minelor.download.DownloadService;
import com.minelor.game.R;
import com.minelor.model.HotGameModel;
import com.minelor.util.AppPreferences;
import com.minelor.util.JNumber;
import com.minelor.util.JReport;
import com.minelor.util.NetWorkUtil;
import com.minelor.view.DialogMaker;
import com.minelor.view.RippleView;

import java.util.List;

import org.json.JSONException;

public class MyAdapter extends BaseAdapter {
	/**
	 * Stored as given, not copied. upProgress, refreshView and the holders' click handling all
	 * change these models in place.
	 */
	private List<HotGameModel> datas;
	private Context context;
	/**
	 * Searched by tag so that a visible row's views can be updated without rebinding the list.
	 */
	private ListView lvDownload;

	public MyAdapter(List<HotGameModel> datas, Context context, ListView listView) {
		this.lvDownload = listView;
		this.datas = datas;
		this.context = context;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public HotGameModel getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.hotgame_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		// A recycled view keeps its holder, and setData rebinds every field and both tags, so the
		// row stops answering to the previous game's id.
		holder = (ViewHolder) convertView.getTag();
		holder.setData(datas.get(position));
		return convertView;
	}

	/**
	 * Updates every model whose id matches: progress 100 sets FINISH and any other value sets
	 * LOADING. For example, upProgress(7, 45) sets the model to 45 and LOADING, then sets bar
	 * "pb7" to 45 and button "pt7" to "45%" if those rows are bound. The model change still shows
	 * at the next getView when no view is found.
	 */
	public synchronized void upProgress(int id, int progress) {
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).getGame_id() == id) {
				datas.get(i).setProgress(progress);
				if (progress == 100) {
					datas.get(i).setStatus(HotGameModel.FINISH);
				} else {
					datas.get(i).setStatus(HotGameModel.LOADING);
				}

				// findViewWithTag returns null when the row is off screen or not yet bound, so
				// each view update is guarded.
				ProgressBar progressBar = findProgressBar(datas.get(i).getGame_id());
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}

				TextView tvProgress = findProgressTextView(datas.get(i).getGame_id());
				if (tvProgress != null) {
					tvProgress.setText(progress + "%");
					tvProgress.setBackgroundResource(R.drawable.btn_frame_blue);
					tvProgress.setTextColor(context.getResources().getColor(R.color.text_blue));
				}
			}
		}
	}

	/**
	 * Changes only the model status; notifyDataSetChanged then makes getView rebind the rows, so
	 * setData picks the button style for the new status.
	 */
	public synchronized void refreshView(int id, int status) {
		for (int i = 0; i < datas.size(); i++) {
			if (datas.get(i).getGame_id() == id) {
				datas.get(i).setStatus(status);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 获取progressBar的tag
	 * 
	 * @param gameId
	 * @return String
	 */
	private String getProgressTag(long gameId) {
		// The "pb" and "pt" prefixes keep the bar and button tags of the same id distinct; setData
		// and the find methods must build the same strings.
		return "pb" + gameId;
	}

	/**
	 * 查找listview下的progressBar
	 * 
	 * @param gameId
	 * @return ProgressBar
	 */
	private ProgressBar findProgressBar(long gameId) {
		return (ProgressBar) lvDownload.findViewWithTag(getProgressTag(gameId));
	}

	/**
	 * 获取progressTextView的tag
	 * 
	 * @param gameId
	 * @return String
	 */
	private String getProgressTextTag(long gameId) {
		return "pt" + gameId;
	}

	/**
	 * 查找listview下的progressTextView
	 * 
	 * @param gameId
	 * @return TextView
	 */
	private TextView findProgressTextView(long gameId) {
		return (TextView) lvDownload.findViewWithTag(getProgressTextTag(gameId));
	}

	/**
	 * Holds one row's views and the model last bound to it, and serves as the click listener for
	 * both the row layout and the button.
	 */
	public class ViewHolder implements View.OnClickListener {
		public final ImageView icon;
		public final RippleView layout;
		public final TextView name;
		public final TextView info;
		public final TextView typename;
		public final TextView download;
		public final TextView gamesize;
		public final ProgressBar progressBar;
		public final TextView btn;
		/**
		 * Replaced on each setData, so a click acts on the model the row currently shows.
		 */
		private HotGameModel data;
		public final View root;

		public ViewHolder(View root) {
			this.icon = (ImageView) root.findViewById(R.id.HotGameItem_icon);
			this.name = (TextView) root.findViewById(R.id.HotGameItem_name);
			this.info = (TextView) root.findViewById(R.id.HotGameItem_info);
			this.progressBar = (ProgressBar) root.findViewById(R.id.HotGameItem_Progress);
			this.btn = (TextView) root.findViewById(R.id.HotGameItem_btn);
			this.typename = (TextView) root.findViewById(R.id.HotGameItem_typename);
			this.download = (TextView) root.findViewById(R.id.HotGameItem_download);
			this.gamesize = (TextView) root.findViewById(R.id.HotGameItem_gamesize);
			this.layout = (RippleView) root.findViewById(R.id.layout);
			this.root = root;
		}

		public void setData(HotGameModel data) {
			this.data = data;
			ImageLoader.getInstance().displayImage(data.getGame_icon(), icon);
			name.setText(data.getGame_name());
			info.setText(data.getGame_info());
			// Taken from the model first; the WAITING, FINISH, FAIL and INSTALLED branches below
			// reset it to 0.
			progressBar.setProgress(data.getProgress());
			typename.setText(data.getType_name() + " | ");
			download.setText(Html.fromHtml("<font color=\"#fca258\">" + JNumber.formatNum(data.getGame_download())
					+ "次</font>下载 | "));
			gamesize.setText(data.getGame_size());
			btn.setOnClickListener(this);
			layout.setOnClickListener(this);
			// These tags are what upProgress searches for; the button carries the text tag because
			// it is the view that shows the percentage.
			progressBar.setTag(getProgressTag(data.getGame_id()));
			btn.setTag(getProgressTextTag(data.getGame_id()));
			// WAITING and FINISH share one look with an empty bar. A status matching none of the
			// five branches keeps the button text and colours from the row's previous binding.
			if (data.getStatus() == HotGameModel.WAITING || data.getStatus() == HotGameModel.FINISH) {
				btn.setBackgroundResource(R.drawable.btn_frame_blue);
				btn.setText("安装");
				progressBar.setProgress(0);
				btn.setTextColor(context.getResources().getColor(R.color.text_blue));
			} else if (data.getStatus() == HotGameModel.LOADING) {
				btn.setText(data.getProgress() + "%");
				progressBar.setProgress(data.getProgress());
				btn.setBackgroundResource(R.drawable.btn_frame_blue);
				btn.setTextColor(context.getResources().getColor(R.color.text_blue));
			} else if (data.getStatus() == HotGameModel.STOP) {
				btn.setBackgroundResource(R.drawable.btn_continue);
				btn.setText("继续");
				progressBar.setProgress(data.getProgress());
				btn.setTextColor(context.getResources().getColor(R.color.text_white));
			} else if (data.getStatus() == HotGameModel.FAIL) {
				btn.setBackgroundResource(R.drawable.btn_frame_orange);
				progressBar.setProgress(0);
				btn.setText("重试");
				btn.setTextColor(context.getResources().getColor(R.color.text_orange));
			} else if (data.getStatus() == HotGameModel.INSTALLED) {
				btn.setBackgroundResource(R.drawable.btn_frame_orange);
				btn.setText("去玩");
				progressBar.setProgress(0);
				btn.setTextColor(context.getResources().getColor(R.color.text_orange));
			}
		}

		@Override
		public void onClick(View v) {
			// Dispatches on view id: R.id.layout is the whole row and HotGameItem_btn is the
			// action button.
			switch (v.getId()) {
			case R.id.layout:
				Intent intent = new Intent(context, GameDetailActivity.class);
				intent.putExtra("gameId", data.getGame_id());
				context.startActivity(intent);
				break;
			case R.id.HotGameItem_btn:
				// Stop switches to STOP at once. Start switches to LOADING inside startCommand,
				// after the dialog choice when a dialog is shown. INSTALLED launches the game and
				// reports the launch.
				if (data.getStatus() == HotGameModel.WAITING || data.getStatus() == HotGameModel.FINISH || data.getStatus() == HotGameModel.FAIL) {
					startCommand("action_start");
				} else if (data.getStatus() == HotGameModel.LOADING) {
					startCommand("action_stop");
					data.setStatus(HotGameModel.STOP);
				} else if (data.getStatus() == HotGameModel.STOP) {
					startCommand("action_start");
				} else if (data.getStatus() == HotGameModel.INSTALLED) {
					Intent launchIntent = LocalApplication.getInstance().packageManager.getLaunchIntentForPackage(data.getGame_package());
					if (launchIntent != null) {
						JReport.reportgame(JReport.OPEN, data.getGame_id(), data.getGame_package());
						context.startActivity(launchIntent);
					} else {
						// no launchable activity: leave the list untouched
						return;
					}
				}
				break;
			default:
				break;
			}
			// Redraws after every click that does not return early. On the dialog path LOADING is
			// set only when the user confirms, after this redraw has run, so the button shows it
			// at a later rebind.
			notifyDataSetChanged();
		}

		/**
		 * Only action_start may ask first. Off Wi-Fi, with preference key_go_head_download true
		 * (also the default when unset), a dialog asks for confirmation: position 0 sends the
		 * action and sets LOADING, and position 1 dismisses. Otherwise it sets LOADING and sends
		 * at once. Any other action is sent straight away without a status change here.
		 */
		private synchronized void startCommand(final String action) {
			if (action.equals("action_start")) {
				if (!NetWorkUtil.isWifi(context) && AppPreferences.instance().getBoolean("key_go_head_download", true)) {
					DialogMaker.showCommonAlertDialog(context, context.getResources().getString(R.string.remind),
							context.getResources().getString(R.string.remind_content), new String[] {
									context.getResources().getString(R.string.go_ahead),
									context.getResources().getString(R.string.cancel) }, new DialogMaker.DialogCallBack() {

								@Override
								public void onButtonClicked(Dialog dialog, int position, Object tag) throws JSONException {
									switch (position) {
									case 0:
										doDownload(action);
										data.setStatus(HotGameModel.LOADING);
										break;
									case 1:
										dialog.dismiss();
										break;
									}
								}

								@Override
								public void onCancelDialog(Dialog dialog, Object tag) {
								}
							}, true, true, data.getGame_id());
				} else {
					data.setStatus(HotGameModel.LOADING);
					doDownload(action);
				}
			} else {
				doDownload(action);
			}
		}

		/**
		 * startService delivers a new intent even when the service is already running, carrying
		 * the action and the current model under the extra "fileInfo".
		 */
		private void doDownload(String action) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(action);
			intent.putExtra("fileInfo", data);
			context.startService(intent);// 再次开启Service
		}

	}
}
