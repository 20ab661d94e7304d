/*
 * Starts the onboarding, welcome, login and questionnaire activities from a given activity and
 * finishes that caller, so it leaves the back stack. The three switchTo methods share one
 * sequence: start the target with FLAG_ACTIVITY_CLEAR_TOP, finish the caller, then apply a
 * slide-in transition.
 */
package de.alvenor.videoapp.global.helper;

import android.app.Activity;
import android.content.Intent;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.AlveNorApp;
import de.alvenor.videoapp.auth.OnboardingActivity;
import de.alvenor.videoapp.onboarding.presentation.view.login.LoginActivity;
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAPersonalisedOnboardingActivity;
import de.alvenor.videoapp.onboarding.presentation.view.welcome.WelcomeIntroActivity;

/**
 * Central place for switching between Activities, so that Activity start cases
 * are handled in one place instead of Activities starting each other directly.
 */
public class ActivityHelper {
    /**
     * The application must be an AlveNorApp or the cast throws. Returns true after starting
     * onboarding and finishing the activity, so the caller should stop its own setup. Returns
     * false and does nothing once the application reports onboarding as started.
     */
    public static boolean switchToOnboardingActivityIfNeeded(Activity activity)
    {
        AlveNorApp application = (AlveNorApp) activity.getApplication();
        if(!application.getOnboardingActivityStarted()) {
            Intent onboardingActivity = new Intent(activity, OnboardingActivity.class);
            activity.startActivity(onboardingActivity);
            activity.finish();

            return true;
        }
        return false;
    }

    public static void switchToWelcomeIntroActivity(Activity activity) {
        Intent intent = new Intent(activity, WelcomeIntroActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of the target in the task
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        // The transition override comes after startActivity and finish so that it applies to this
        // switch.
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place);
    }

    public static void switchToLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place);
    }

    public static void switchToQAActivity(Activity activity) {
        Intent intent = new Intent(activity, QAPersonalisedOnboardingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place);
    }
}
