/*
 * Carries a navigation request in one of two forms: a ScreenType naming a fixed screen, or a
 * Fragment with back-stack options. Every field is public and non-final. Each constructor fills
 * only its own form and leaves the fields of the other form null.
 */
package de.alvenor.videoapp.global.events.navigation;

import android.view.View;

import androidx.fragment.app.Fragment;

public class NavigateToFragmentEvent {

    public enum ScreenType {
        Welcome,
        Login
    }

    public NavigateToFragmentEvent(ScreenType mScreenType) {
        this.mScreenType = mScreenType;
    }

    public NavigateToFragmentEvent(Fragment fragment, Boolean addToBackStack, Boolean clearStack, Boolean isBackArrowMandatory) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.clearStack = clearStack;
        this.isBackArrowMandatory = isBackArrowMandatory;
    }

    /**
     * Setting isBackArrowMandatory to false lets receivers unbox it without a null check for
     * events built this way.
     */
    public NavigateToFragmentEvent(Fragment fragment, Boolean addToBackStack, Boolean clearStack) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.clearStack = clearStack;
        this.isBackArrowMandatory = false;
    }

    /**
     * Neither the view argument nor isBackArrowMandatory is set here, so isBackArrowMandatory
     * stays null.
     */
    public NavigateToFragmentEvent(Fragment fragment, Boolean addToBackStack, Boolean clearStack, View view) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.clearStack = clearStack;
    }

    public ScreenType mScreenType;
    public Fragment fragment;
    public Boolean addToBackStack;
    public Boolean clearStack;
    public Boolean isBackArrowMandatory;
}
