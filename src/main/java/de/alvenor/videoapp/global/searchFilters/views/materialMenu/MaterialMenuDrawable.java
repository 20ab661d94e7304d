/*
 * All drawing comes from blending two twelve-value line tables, fromLines and toLines, by progress
 * and scaling the result by iconSize / 24. setIconState points both tables at one state.
 * animateIconState starts from the lines currently drawn and runs progress from 0 to 1 with a
 * ValueAnimator. setTransformationOffset sets the tables to a state pair and sets progress
 * directly. Each of the three first cancels any running animation, so at most one animator drives
 * progress, and iconState holds the target or, for a manual offset, the nearer state.
 */
package de.alvenor.videoapp.global.searchFilters.views.materialMenu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Draws the toolbar menu icon as three lines: a burger, a back arrow, an X or a check mark, and
 * any shape between two of them. Shapes are laid out on a 24 x 24 grid, scaled to the icon size.
 */
public class MaterialMenuDrawable extends Drawable implements MaterialMenu {

	public enum IconState {
		BURGER, ARROW, X, CHECK
	}

	/**
	 * A pair of states that setTransformationOffset moves between.
	 */
	public enum AnimationState {
		BURGER_ARROW(IconState.BURGER, IconState.ARROW),
		BURGER_X(IconState.BURGER, IconState.X),
		ARROW_X(IconState.ARROW, IconState.X),
		ARROW_CHECK(IconState.ARROW, IconState.CHECK),
		BURGER_CHECK(IconState.BURGER, IconState.CHECK),
		X_CHECK(IconState.X, IconState.CHECK);

		private final IconState firstState;
		private final IconState secondState;

		AnimationState(IconState firstState, IconState secondState) {
			this.firstState = firstState;
			this.secondState = secondState;
		}

		public IconState getFirstState() {
			return firstState;
		}

		public IconState getSecondState() {
			return secondState;
		}
	}

	/**
	 * Line thickness in dp.
	 */
	public enum Stroke {
		/**
		 * Declaration order fixes the index valueOf(int) maps: 0 REGULAR, 1 THIN, 2 EXTRA_THIN.
		 */
		REGULAR(3), THIN(2), EXTRA_THIN(1);

		private final int strokeWidthDp;

		Stroke(int strokeWidthDp) {
			this.strokeWidthDp = strokeWidthDp;
		}

		/**
		 * The stroke for its index in the MaterialMenuView attribute; unknown values give
		 * REGULAR.
		 */
		public static Stroke valueOf(int index) {
			Stroke[] strokes = values();
			// For example, -1 or 5 falls back to REGULAR.
			return index >= 0 && index < strokes.length ? strokes[index] : REGULAR;
		}
	}

	/**
	 * Coordinates in the line tables run from 0 to 24; draw divides iconSize by this to get pixels
	 * per grid unit.
	 */
	private static final int GRID = 24;
	private static final int ICON_SIZE_DP = 24;

	/**
	 * Each state as three lines (top, middle, bottom), each line as x1, y1, x2, y2 on the grid.
	 * A line whose ends meet is not drawn.
	 */
	private static final float[] BURGER_LINES = {3, 6, 21, 6, 3, 12, 21, 12, 3, 18, 21, 18};
	private static final float[] ARROW_LINES = {3, 12, 11, 4, 3, 12, 21, 12, 3, 12, 11, 20};
	/**
	 * The middle line is the point 12,12, so at rest the X is drawn with two lines.
	 */
	private static final float[] X_LINES = {5, 5, 19, 19, 12, 12, 12, 12, 5, 19, 19, 5};
	/**
	 * The middle line is the point 9,18, where the two strokes meet, so at rest it is skipped;
	 * animating toward CHECK shrinks that line into this corner.
	 */
	private static final float[] CHECK_LINES = {4, 13, 9, 18, 9, 18, 9, 18, 9, 18, 20, 6};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int iconSize;

	private IconState iconState = IconState.BURGER;
	/**
	 * These may point at the shared static tables, so they are only ever reassigned, never written
	 * into; currentLines builds a fresh array instead.
	 */
	private float[] fromLines = BURGER_LINES;
	private float[] toLines = BURGER_LINES;
	/**
	 * 0 shows fromLines, 1 shows toLines, and values between blend each coordinate linearly.
	 */
	private float progress = 0f;

	private boolean visible = true;
	private boolean rtlEnabled = false;
	/**
	 * Read when an animation starts, so a change does not affect one already running.
	 */
	private int transformDuration;
	private Interpolator interpolator = new FastOutSlowInInterpolator();
	private Animator.AnimatorListener animationListener;
	/**
	 * Cleared only by cancelAnimation; it keeps pointing at a finished animator after an animation
	 * ends on its own.
	 */
	private ValueAnimator animator;

	/**
	 * @param scale size factor of the icon, 1 for 24dp
	 */
	public MaterialMenuDrawable(Context context, int color, Stroke stroke, int scale, int transformDuration) {
		float density = context.getResources().getDisplayMetrics().density;
		// A scale below 1 is raised to 1. At density 2 and scale 1 the icon is 48 px and a REGULAR
		// stroke is 6 px.
		int factor = Math.max(1, scale);
		this.iconSize = Math.round(ICON_SIZE_DP * density * factor);
		this.transformDuration = transformDuration;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(stroke.strokeWidthDp * density * factor);
	}

	private static float[] linesOf(IconState state) {
		switch (state) {
			case ARROW:
				return ARROW_LINES;
			case X:
				return X_LINES;
			case CHECK:
				return CHECK_LINES;
			default:
				return BURGER_LINES;
		}
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (!visible) {
			return;
		}
		// With a 48 px icon one unit is 2 px, so the burger's top line (3,6)-(21,6) is drawn from
		// (6,12) to (42,12).
		float unit = iconSize / (float) GRID;
		for (int line = 0; line < 3; line++) {
			float[] points = new float[4];
			for (int i = 0; i < 4; i++) {
				int index = line * 4 + i;
				// Midway from burger to arrow, at progress 0.5, the top line's x2 is (21 + (11 -
				// 21) * 0.5) * unit = 16 units.
				points[i] = (fromLines[index] + (toLines[index] - fromLines[index]) * progress) * unit;
			}
			if (points[0] == points[2] && points[1] == points[3]) {
				continue;
			}
			// Mirrors only x across the icon width; y is unchanged.
			if (rtlEnabled) {
				points[0] = iconSize - points[0];
				points[2] = iconSize - points[2];
			}
			canvas.drawLine(points[0], points[1], points[2], points[3], paint);
		}
	}

	/**
	 * The lines as they are drawn right now.
	 */
	private float[] currentLines() {
		float[] lines = new float[fromLines.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = fromLines[i] + (toLines[i] - fromLines[i]) * progress;
		}
		return lines;
	}

	private void cancelAnimation() {
		if (animator != null) {
			// The field is cleared before cancel because cancel notifies the listener at once; if
			// that listener starts a new animation, its animator is kept instead of being wiped
			// afterwards.
			ValueAnimator running = animator;
			animator = null;
			running.cancel();
		}
	}

	@Override
	public void setIconState(IconState state) {
		cancelAnimation();
		iconState = state;
		fromLines = linesOf(state);
		toLines = fromLines;
		progress = 0f;
		invalidateSelf();
	}

	@Override
	public IconState getIconState() {
		return iconState;
	}

	@Override
	public void animateIconState(IconState state) {
		// Captured before cancelling, so a state change mid-animation continues from the shape on
		// screen instead of jumping.
		float[] start = currentLines();
		cancelAnimation();
		// iconState reports the target at once, before the animation reaches it.
		iconState = state;
		fromLines = start;
		toLines = linesOf(state);
		progress = 0f;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(transformDuration);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(animation -> {
			progress = (float) animation.getAnimatedValue();
			invalidateSelf();
		});
		if (animationListener != null) {
			// The one listener is added to each new animator, so it hears the start, end and
			// cancel of every animation.
			animator.addListener(animationListener);
		}
		animator.start();
	}

	@Override
	public IconState setTransformationOffset(AnimationState animationState, float value) {
		cancelAnimation();
		// 0 and 2 both show the first state, 1 the second.
		float fraction = value <= 1f ? value : 2f - value;
		// Values outside 0 to 2 are clamped: 2.5 gives -0.5 and then 0, and -1 gives 0.
		fraction = Math.max(0f, Math.min(1f, fraction));
		fromLines = linesOf(animationState.getFirstState());
		toLines = linesOf(animationState.getSecondState());
		progress = fraction;
		// At value 1.4 (fraction 0.6) the second state is reported; at 1.6 (fraction 0.4) the
		// first.
		iconState = fraction >= 0.5f ? animationState.getSecondState() : animationState.getFirstState();
		invalidateSelf();
		return iconState;
	}

	@Override
	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		invalidateSelf();
	}

	public boolean isDrawableVisible() {
		return visible;
	}

	@Override
	public void setTransformationDuration(int duration) {
		this.transformDuration = duration;
	}

	@Override
	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	@Override
	public void setAnimationListener(Animator.AnimatorListener listener) {
		this.animationListener = listener;
	}

	@Override
	public void setRTLEnabled(boolean rtlEnabled) {
		this.rtlEnabled = rtlEnabled;
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return iconSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return iconSize;
	}

	@Override
	public void setAlpha(int alpha) {
		// Replaces the alpha that setColor gave the paint, and a later setColor replaces it in
		// turn.
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
