package de.alvenor.videoapp.global.searchFilters.views.materialMenu;

import android.animation.Animator;
import android.view.animation.Interpolator;

/**
 * The menu icon's controls, shared by the view and the drawable it hosts.
 */
public interface MaterialMenu {

	void setIconState(MaterialMenuDrawable.IconState state);

	MaterialMenuDrawable.IconState getIconState();

	/**
	 * Morphs the icon from what it shows now into the given state.
	 */
	void animateIconState(MaterialMenuDrawable.IconState state);

	void setColor(int color);

	void setVisible(boolean visible);

	void setTransformationDuration(int duration);

	void setInterpolator(Interpolator interpolator);

	void setAnimationListener(Animator.AnimatorListener listener);

	void setRTLEnabled(boolean rtlEnabled);

	/**
	 * Shows the icon part way between the two states of animationState and returns the state it
	 * is closest to. value runs from 0 (first state) over 1 (second state) to 2 (first state).
	 */
	MaterialMenuDrawable.IconState setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value);
}
