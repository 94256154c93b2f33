/*
 * Shows a full-screen image viewer. It takes a list of image URLs and a start index from the
 * intent extras and shows them in a Gallery, where a CommonAdapter loads each URL into iv_image.
 * The title shows the selected position out of the total, and tapping an image or the back button
 * closes the viewer.
 */
package com.minelor.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;
import com.minelor.adapter.CommonAdapter;
import com.minelor.adapter.ViewHolder;
import com.minelor.game.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {
    @ViewInject(R.id.gallery_title)
    TextView gallery_title;
    @ViewInject(R.id.gallery)
    Gallery gallery;

    @ViewInject(R.id.gallery_back)
    ImageView gallery_back;

    private Intent intent;
    private List<String> imageUrls = new ArrayList<String>();
    private CommonAdapter<String> adapter;
    /**
     * Used only when the ImageUrls extra is present, and then overwritten by the current extra;
     * Bundle.getInt gives 0 if that key is missing.
     */
    private int currentIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.gallery;
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initParams() {
        intent = getIntent();
        // Without a URL list there is nothing to show, so the else branch closes the activity at
        // once.
        if (intent != null && intent.getExtras().getStringArrayList("ImageUrls") != null) {
            currentIndex = intent.getExtras().getInt("current");
            imageUrls.clear();
            // The extras are copied into imageUrls, the list that backs the adapter.
            imageUrls.addAll(intent.getExtras().getStringArrayList("ImageUrls"));
            adapter = new CommonAdapter<String>(this, imageUrls, R.layout.gallery_item) {
                public void convert(ViewHolder helper, String item) {
                    helper.setImageByUrl(R.id.iv_image, item);
                }
            };
            gallery.setAdapter(adapter);
            // Zero-based index into imageUrls; a current value of 2 selects the third image.
            gallery.setSelection(currentIndex);
        } else {
            finish();
        }
    }

    @OnClick({R.id.gallery_back})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_back:
                finish();
                break;
            default:
                break;
        }
    }

    @OnItemClick(R.id.gallery)
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // A tap on any image closes the viewer, the same as the back button.
        finish();
    }

    @OnItemSelected(R.id.gallery)
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position is zero-based, so the first of five images shows 1/5.
        gallery_title.setText((position + 1) + "/" + adapter.getCount());
    }
}
