/*
 * The application class runs the parent's onCreate and then passes itself to
 * iniProviderInstallerWithContext. Three boolean fields, read and set through plain accessors,
 * hold its onboarding state.
 */
package de.alvenor.videoapp;

/**
 * The application of the manifest. Holds the process-wide onboarding flags; they start false with
 * every new process.
 */
public class AlveNorApp extends AlveNorKotlinApplication {

    private boolean onboardingActivityStarted = false;
    private boolean QAActivityStarted = false;
    private boolean wholeOnboardingProcessCompleted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the parent's setup is complete first.
        iniProviderInstallerWithContext(this);
    }

    public boolean getOnboardingActivityStarted() {
        return onboardingActivityStarted;
    }

    public void setOnboardingActivityStarted(boolean onboardingActivityStarted) {
        this.onboardingActivityStarted = onboardingActivityStarted;
    }

    public void setQAActivityStarted(boolean QAActivityStarted) {
        this.QAActivityStarted = QAActivityStarted;
    }

    public boolean getWholeOnboardingProcessCompleted() {
        return wholeOnboardingProcessCompleted;
    }

    public void setWholeOnboardingProcessCompleted(boolean wholeOnboardingProcessCompleted) {
        this.wholeOnboardingProcessCompleted = wholeOnboardingProcessCompleted;
    }
}
