package de.alvenor.videoapp.global.searchFilters.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Frame that shows its content in full (expanded) or not at all (collapsed), animating its own
 * height between the two. The listener hears the fraction shown (0..1) and the state:
 * COLLAPSED 0, COLLAPSING 1, EXPANDING 2, EXPANDED 3.
 */
public class ExpandableLayout extends FrameLayout {

	public static final int COLLAPSED = 0;
	public static final int COLLAPSING = 1;
	public static final int EXPANDING = 2;
	public static final int EXPANDED = 3;

	private static final int DEFAULT_DURATION = 300;

	public interface OnExpansionUpdateListener {
		void onExpansionUpdate(float expansionFraction, int state);
	}

	private Interpolator interpolator = new FastOutSlowInInterpolator();
	private int duration = DEFAULT_DURATION;
	private float expansion = 1f;
	private int state = EXPANDED;
	private ValueAnimator animator;
	private OnExpansionUpdateListener listener;

	public ExpandableLayout(Context context) {
		this(context, null);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
		this.listener = listener;
	}

	public float getExpansion() {
		return expansion;
	}

	public int getState() {
		return state;
	}

	/**
	 * True while expanded or on the way there.
	 */
	public boolean isExpanded() {
		return state == EXPANDING || state == EXPANDED;
	}

	public void expand() {
		expand(true);
	}

	public void expand(boolean animate) {
		setExpanded(true, animate);
	}

	public void collapse() {
		collapse(true);
	}

	public void collapse(boolean animate) {
		setExpanded(false, animate);
	}

	private void setExpanded(boolean expand, boolean animate) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		float target = expand ? 1f : 0f;
		if (!animate || expansion == target) {
			setExpansion(target, expand);
			return;
		}
		animator = ValueAnimator.ofFloat(expansion, target);
		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue(), expand));
		animator.start();
	}

	/**
	 * Settles on the end state when the fraction reaches 0 or 1, else reports the direction.
	 */
	private void setExpansion(float fraction, boolean expanding) {
		expansion = fraction;
		if (fraction <= 0f) {
			state = COLLAPSED;
		} else if (fraction >= 1f) {
			state = EXPANDED;
		} else {
			state = expanding ? EXPANDING : COLLAPSING;
		}
		if ((state == COLLAPSED && !expanding) || (state == EXPANDED && expanding)) {
			animator = null;
		}
		setVisibility(state == COLLAPSED ? View.GONE : View.VISIBLE);
		if (listener != null) {
			listener.onExpansionUpdate(fraction, state);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The content is measured in full; the frame shows only the expanded part of it.
		setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}
}
