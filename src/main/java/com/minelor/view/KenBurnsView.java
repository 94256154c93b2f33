/*
 * Ad banner that stacks two ImageViews and alternates between them. swapRunnable calls swapImage
 * at once and then every SWAP_DELAY, fading the next image in over the other and starting a random
 * zoom and pan on it. setImageUrls loads both images through ImageLoader and starts the cycle.
 * Attaching to a window restarts the cycle once images exist, and detaching stops pending swaps
 * and pan animations. activeIndex is shared by start and swapImage, where -1 means the next swap
 * is the first.
 */
package com.minelor.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

/**
 * 广告图：两张图片交替淡入，显示中的图片缓慢放大并平移（Ken Burns 效果）。
 */
public class KenBurnsView extends FrameLayout {

	/** 每张图片显示的时间 */
	private static final long SWAP_DELAY = 6000;
	/** 淡入淡出的时间 */
	private static final long FADE_DURATION = 800;
	/**
	 * Upper zoom bound; each pan picks a scale from 1.1 up to just below 1.2.
	 */
	private static final float MAX_SCALE = 1.2f;

	/**
	 * Created on the constructing thread, normally the main thread, so swaps run where the views
	 * may be changed.
	 */
	private final Handler handler = new Handler();
	private final Random random = new Random();
	private ImageView[] imageViews;
	private int activeIndex = -1;
	private boolean hasImages;

	private final Runnable swapRunnable = new Runnable() {
		@Override
		public void run() {
			swapImage();
			// Reposting after each swap keeps the cycle going until stop removes it.
			handler.postDelayed(this, SWAP_DELAY);
		}
	};

	public KenBurnsView(Context context) {
		super(context);
		init();
	}

	public KenBurnsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		imageViews = new ImageView[2];
		for (int i = 0; i < imageViews.length; i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageViews[i] = imageView;
		}
	}

	/**
	 * 设置两张图片的地址并开始动画
	 */
	public void setImageUrls(String url1, String url2) {
		ImageLoader.getInstance().displayImage(url1, imageViews[0]);
		ImageLoader.getInstance().displayImage(url2, imageViews[1]);
		hasImages = true;
		start();
	}

	private void start() {
		// Removes any pending cycle first, so repeated calls never run two cycles at once.
		stop();
		// Resetting to -1 makes the first swap show image 0 at once, without a fade.
		activeIndex = -1;
		handler.post(swapRunnable);
	}

	private void stop() {
		handler.removeCallbacks(swapRunnable);
		for (ImageView imageView : imageViews) {
			imageView.animate().cancel();
		}
	}

	/** 换到另一张图片：新图淡入，旧图淡出，新图开始缩放平移 */
	private void swapImage() {
		ImageView active;
		if (activeIndex == -1) {
			activeIndex = 0;
			active = imageViews[0];
			active.setAlpha(1f);
			imageViews[1].setAlpha(0f);
		} else {
			ImageView inactive = imageViews[activeIndex];
			// Toggles between 0 and 1.
			activeIndex = 1 - activeIndex;
			active = imageViews[activeIndex];
			// Bringing the new image to the top lets it fade in over the outgoing one.
			active.bringToFront();
			ObjectAnimator.ofFloat(active, "alpha", 0f, 1f).setDuration(FADE_DURATION).start();
			ObjectAnimator.ofFloat(inactive, "alpha", 1f, 0f).setDuration(FADE_DURATION).start();
		}
		animatePanZoom(active);
	}

	private void animatePanZoom(ImageView view) {
		// Resetting scale and translation makes each pan start from the unzoomed image.
		view.animate().cancel();
		view.setScaleX(1f);
		view.setScaleY(1f);
		view.setTranslationX(0f);
		view.setTranslationY(0f);
		// Example: a random value of 0.5 gives 1 + 0.2 * 0.75 = 1.15.
		float scale = 1f + (MAX_SCALE - 1f) * (0.5f + random.nextFloat() / 2);
		// 平移范围不超过放大多出来的部分，避免露出边缘
		float maxDx = (scale - 1f) * getWidth() / 2;
		// With scale 1.2 on a view 1000px wide, maxDx is 100, so translation stays within
		// -100..100 px; a view not yet laid out has size 0 and gets no pan.
		float maxDy = (scale - 1f) * getHeight() / 2;
		// Runs for SWAP_DELAY + FADE_DURATION, 6800 ms, so the motion continues through the next
		// fade.
		view.animate().scaleX(scale).scaleY(scale)
				.translationX((random.nextFloat() * 2 - 1) * maxDx)
				.translationY((random.nextFloat() * 2 - 1) * maxDy)
				.setDuration(SWAP_DELAY + FADE_DURATION).start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts only after setImageUrls has run, and the cycle begins again from image 0.
		if (hasImages) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
}
