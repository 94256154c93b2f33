/*
 * Draws a black circle over the layout's children each time a finger lifts, centred where it
 * lifted, growing to the farthest corner and fading from alpha 60 to 0 over 400 ms. onTouchEvent
 * starts the animator. The animator's listener writes the shared radius and paint alpha, then
 * invalidates. dispatchDraw paints from those fields after the children. A new lift cancels the
 * running ripple, and detaching clears it.
 */
package com.minelor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 点击时从手指位置扩散出半透明圆形波纹的 RelativeLayout，点击事件照常处理。
 */
public class RippleView extends RelativeLayout {

	private static final long DURATION = 400;
	private static final int START_ALPHA = 60;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float rippleX;
	private float rippleY;
	private float radius;
	private ValueAnimator animator;

	public RippleView(Context context) {
		super(context);
		init();
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint.setColor(Color.BLACK);
		paint.setAlpha(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 只记录位置、播放波纹，不消费事件，点击由父类照常处理
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			startRipple(event.getX(), event.getY());
		}
		return super.onTouchEvent(event);
	}

	private void startRipple(float x, float y) {
		rippleX = x;
		rippleY = y;
		// 半径扩到离触点最远的角
		float dx = Math.max(x, getWidth() - x);
		float dy = Math.max(y, getHeight() - y);
		final float maxRadius = (float) Math.sqrt(dx * dx + dy * dy);
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				radius = maxRadius * fraction;
				// Alpha falls linearly: 60 at the start, 30 halfway, 0 at the end, which stops
				// dispatchDraw from drawing.
				paint.setAlpha((int) (START_ALPHA * (1f - fraction)));
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (paint.getAlpha() > 0 && radius > 0) {
			canvas.drawCircle(rippleX, rippleY, radius, paint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
		}
		// 行被回收时不留下残影
		radius = 0;
		paint.setAlpha(0);
		super.onDetachedFromWindow();
	}
}
