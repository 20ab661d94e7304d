/*
 * A custom View that shows and animates a menu icon by delegating all drawing and state changes to
 * a MaterialMenuDrawable it creates from XML attributes. The constructors funnel into init, which
 * builds the drawable and registers this view as its callback. The view and the drawable share the
 * icon state: this view mirrors it in currentState so it can be saved to and restored from a
 * Parcel through SavedState. Padding is added around the drawable's intrinsic size when measuring,
 * when setting bounds and when translating the canvas.
 */
package de.alvenor.videoapp.global.searchFilters.views.materialMenu;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.animation.Interpolator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import de.alvenor.videoapp.R;

public class MaterialMenuView extends View implements MaterialMenu {

	private MaterialMenuDrawable drawable;
	/**
	 * Mirrors the drawable's state for saving; it starts as BURGER, and init keeps that value when
	 * the XML gives a number outside 0 to 3.
	 */
	private MaterialMenuDrawable.IconState currentState = MaterialMenuDrawable.IconState.BURGER;

	public MaterialMenuView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public MaterialMenuView(Context context) {
		this(context, null);
	}

	public MaterialMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Initializes the <code>MaterialMenuDrawable</code> with values
	 * from the XML
	 *
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs){
		TypedArray array = getTypedArray(context, attrs, R.styleable.MaterialMenuView);
		MaterialMenuDrawable.Stroke stroke;

		try {
			int defaultColor = Color.WHITE;
			// Values are read by their position in the styleable array, each with a fallback:
			// white color, visible, stroke width 1 and an 800 ms transform duration.
			int color = array.getColor(0, defaultColor);
			boolean visible = array.getBoolean(6, true);
			int strokeWidth = array.getInteger(3, 1);
			int transformDuration = array.getInteger(5, 800);
			stroke = MaterialMenuDrawable.Stroke.valueOf(array.getInteger(4, 0));
			boolean rtlEnabled = array.getBoolean(2, false);


			// Maps 0 to BURGER, 1 to ARROW, 2 to X and 3 to CHECK; any other value falls through
			// with no case and leaves currentState unchanged.
			switch (array.getInt(1, 0)){
				case 3:
					currentState = MaterialMenuDrawable.IconState.CHECK;
					break;
				case 2:
					currentState = MaterialMenuDrawable.IconState.X;
					break;
				case 1:
					currentState = MaterialMenuDrawable.IconState.ARROW;
					break;
				case 0:
					currentState = MaterialMenuDrawable.IconState.BURGER;
					break;
			}

			drawable = new MaterialMenuDrawable(context, color, stroke, strokeWidth, transformDuration);
			drawable.setIconState(currentState);
			drawable.setVisible(visible);
			drawable.setRTLEnabled(rtlEnabled);
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute or building
			// the drawable throws.
			array.recycle();
		}

		// Registering this view as the callback lets the drawable's invalidations redraw this
		// view; verifyDrawable must accept the drawable for that to work.
		drawable.setCallback(this);
	}

	@Override
	public void draw(Canvas canvas) {
		int sc;

		super.draw(canvas);

		// Only left and top padding move the drawing origin, so when both are zero the canvas is
		// used without save, translate and restore.
		if (getPaddingLeft() == 0 && getPaddingTop() == 0){
			drawable.draw(canvas);
		} else {
			sc = canvas.getSaveCount();
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			drawable.draw(canvas);
			// Restoring to the count saved before save() undoes the translation, so drawing after
			// this line is not shifted.
			canvas.restoreToCount(sc);
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		adjustDrawablePadding();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	public void setIconState(MaterialMenuDrawable.IconState state) {
		currentState = state;
		drawable.setIconState(state);
	}

	@Override
	public MaterialMenuDrawable.IconState getIconState() {
		return drawable.getIconState();
	}

	@Override
	public void animateIconState(MaterialMenuDrawable.IconState state) {
		// currentState takes the target state at once, before the animation ends, so a save during
		// the animation stores the final state.
		currentState = state;
		drawable.animateIconState(state);
	}

	@Override
	public void setColor(int color) {
		drawable.setColor(color);
	}

	@Override
	public void setVisible(boolean visible) {
		drawable.setVisible(visible);
	}

	@Override
	public void setTransformationDuration(int duration) {
		drawable.setTransformationDuration(duration);
	}

	@Override
	public void setInterpolator(Interpolator interpolator) {
		drawable.setInterpolator(interpolator);
	}

	@Override
	public void setAnimationListener(Animator.AnimatorListener listener) {
		drawable.setAnimationListener(listener);
	}

	@Override
	public void setRTLEnabled(boolean RTLEnabled) {
		drawable.setRTLEnabled(RTLEnabled);
	}

	@Override
	public MaterialMenuDrawable.IconState setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value) {
		// The drawable returns the state that results from the offset, and it becomes the saved
		// state.
		currentState = drawable.setTransformationOffset(animationState, value);
		return currentState;
	}

	public MaterialMenuDrawable getDrawable() {
		return drawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Parent measure specs are ignored: the size is always the intrinsic size plus padding,
		// for example an intrinsic width of 40 with 8 px on each side measures 56.
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setMeasuredDimension(
					MeasureSpec.makeMeasureSpec(drawable.getIntrinsicWidth() + paddingH, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(drawable.getIntrinsicHeight() + paddingV, MeasureSpec.EXACTLY)
			);
		} else {
			setMeasuredDimension(drawable.getIntrinsicWidth() + paddingH, drawable.getIntrinsicHeight() + paddingV);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		adjustDrawablePadding();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);

		savedState.state = currentState;
		// The null check keeps saving from failing if it runs before init has created the
		// drawable.
		savedState.visible = drawable != null && drawable.isDrawableVisible();

		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// Restoring sets the state directly with no animation and goes through setIconState, so
		// currentState is updated as well.
		setIconState(savedState.state);
		setVisible(savedState.visible);
	}

	private void adjustDrawablePadding() {
		if (drawable != null){
			// Bounds start at 0,0 and include the padding on both sides, matching the size from
			// onMeasure; the null check covers calls made before init assigns the drawable.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(),
					drawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
		}
	}

	private TypedArray getTypedArray(Context context, AttributeSet attrs, int[] attr) {
		return context.obtainStyledAttributes(attrs, attr, 0, 0);
	}

	private static class SavedState extends BaseSavedState {

		protected MaterialMenuDrawable.IconState state;
		protected boolean visible;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);

			// The state is read as an ordinal and the visibility as a byte, in the same order
			// writeToParcel writes them; reordering the IconState constants changes which state a
			// saved ordinal maps to.
			this.state = MaterialMenuDrawable.IconState.values()[in.readInt()];
			this.visible = in.readByte() != 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state.ordinal());
			out.writeByte(((byte) (visible ? 1 : 0)));
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
