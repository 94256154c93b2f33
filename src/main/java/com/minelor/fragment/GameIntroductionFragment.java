/*
 * Shows a game's description and a horizontal strip of its pictures, both taken from the
 * GameDetailModel passed in the arguments under "model". Tapping a picture opens GalleryActivity
 * at that position with the full list of picture URLs.
 */
package com.minelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.minelor.activity.GalleryActivity;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.game.R;
import com.minelor.model.GameDetailModel;
import com.minelor.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

import org.lucasr.twowayview.TwoWayView;

/**
 * 应用介绍
 */
public class GameIntroductionFragment extends BaseFragment {
    private GameDetailModel model;
    @ViewInject(R.id.tv_appIntroduction)
    TextView tv_appIntroduction;
    @ViewInject(R.id.piclist)
    TwoWayView piclist;

    private CommonAdapter<String> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.game_introduction;
    }

    @Override
    protected void initParams() {
        Bundle bundle = getArguments();
        // The strip scrolls sideways, with a 6dp gap converted to pixels for the screen's density.
        piclist.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        piclist.setItemMargin(DisplayUtil.dip2px(getActivity(), 6.0F));
        // The arguments must hold "model"; a null here would throw at the getPiclist call below.
        model = (GameDetailModel) bundle.getSerializable("model");
        // The adapter is set only when a picture list exists, so a game without pictures shows an
        // empty strip.
        if (model.getPiclist() != null) {
            adapter = new CommonAdapter<String>(getActivity(), model.getPiclist(), R.layout.game_introduction_item) {
                @Override
                public void convert(ViewHolder helper, String item) {
                    helper.setImageByUrl(R.id.pic, item);
                }
            };
            piclist.setAdapter(adapter);
        }
        if (model.getGame_details() != null)
            tv_appIntroduction.setText(model.getGame_details());
    }

    @OnItemClick(value = {R.id.piclist})
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), GalleryActivity.class);
        i.putExtra("current", position);
        // The list must be a Serializable implementation, or this cast throws a ClassCastException
        // before the gallery opens.
        i.putExtra("ImageUrls", (Serializable) model.getPiclist());
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GameIntroductionFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GameIntroductionFragment");
    }
}
