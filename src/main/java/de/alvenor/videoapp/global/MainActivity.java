/*
 * Hosts the app's main screen: a toolbar with an animated menu/back button, a navigation drawer,
 * an expandable search bar, a filter button and one content container whose fragment is swapped on
 * drawer taps and EventBus navigation events. The inner NavigationHandler owns fragment
 * transactions and back-stack popping. After each change, delayed 200 ms, it restyles the toolbar
 * from the new fragment's INavigationBarPropsProvider values, toggles the filter button and search
 * bar, and checks the matching drawer item. The activity registers on EventBus in onResume and
 * unregisters in onPause, and its handler does the same through resume and pause. Connectivity,
 * deep-link, Google Fit, rating and session events are turned into commands, banners or toolbar
 * refreshes, and the toolbar title text is shared state that hasBackArrow, updateLogo and
 * updateDrawerNavigation all compare against string resources.
 */
package de.alvenor.videoapp.global;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.telbenor.events.ConnectivityChangedEvent;
import de.telbenor.models.ConnectivityModel;
import de.telbenor.models.IConnectivityModel;
import de.alvenor.videoapp.R;
import de.alvenor.videoapp.auth.model.ISessionModel;
import de.alvenor.videoapp.auth.model.SessionModel;
import de.alvenor.videoapp.auth.util.SmartLockPasswordManager;
import de.alvenor.videoapp.downloads.DownloadsFragment;
import de.alvenor.videoapp.global.activities.ABaseActivity;
import de.alvenor.videoapp.global.command.auth.LogoutCommand;
import de.alvenor.videoapp.global.command.deeplink.DeepLinkingHandlingCommand;
import de.alvenor.videoapp.global.command.video.RateVideoCommand;
import de.alvenor.videoapp.global.command.video.ShowPaywallCommand;
import de.alvenor.videoapp.global.events.NoInternetEvent;
import de.alvenor.videoapp.global.events.RateVideoEvent;
import de.alvenor.videoapp.global.events.SearchBarChangedEvent;
import de.alvenor.videoapp.global.events.ToolbarCollapseChangedEvent;
import de.alvenor.videoapp.global.events.navigation.NavigateBackEvent;
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent;
import de.alvenor.videoapp.global.events.navigation.UpdateNavigationTitleEvent;
import de.alvenor.videoapp.global.fragments.ABaseFragment;
import de.alvenor.videoapp.global.helper.ActivityHelper;
import de.alvenor.videoapp.global.helper.AlertHelper;
import de.alvenor.videoapp.global.helper.MessageBannerHelper;
import de.alvenor.videoapp.global.helper.StartingSessionTimeTracker;
import de.alvenor.videoapp.global.helper.StopWatchHelper;
import de.alvenor.videoapp.global.helper.ViewUtils;
import de.alvenor.videoapp.global.helper.YeGlobalFlags;
import de.alvenor.videoapp.global.interfaces.ILoadingActivity;
import de.alvenor.videoapp.global.interfaces.INavigationBarPropsProvider;
import de.alvenor.videoapp.global.model.DeepLinkingModel;
import de.alvenor.videoapp.global.model.ICategoriesModel;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;
import de.alvenor.videoapp.global.navigation.PageProperties;
import de.alvenor.videoapp.global.navigation.ViewstatesFactory;
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel;
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment;
import de.alvenor.videoapp.global.searchFilters.fragment.ResultFragment;
import de.alvenor.videoapp.global.searchFilters.views.ExpandableSearchBar;
import de.alvenor.videoapp.global.searchFilters.views.NotificationFab;
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuDrawable;
import de.alvenor.videoapp.global.searchFilters.views.materialMenu.MaterialMenuView;
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager;
import de.alvenor.videoapp.global.services.firestore.FirestoreService;
import de.alvenor.videoapp.global.services.firestore.IFirestoreService;
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager;
import de.alvenor.videoapp.global.tracking.TrackingHelper;
import de.alvenor.videoapp.global.views.LoadingDisplayView;
import de.alvenor.videoapp.googlefit.commands.GoogleFitCommand;
import de.alvenor.videoapp.googlefit.events.GoogleFitEvent;
import de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel;
import de.alvenor.videoapp.global.helper.CustomTypefaceSpan;
import de.alvenor.videoapp.home.HomeFragment;
import de.alvenor.videoapp.home.viewModel.HomeViewModel;
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment;
import de.alvenor.videoapp.offline.OfflineFragment;
import de.alvenor.videoapp.purchase.util.SubscriptionManager;
import de.alvenor.videoapp.settings.view.fragments.SettingsDialogFragment;
import de.alvenor.videoapp.userLists.helpers.UserListsTutorialHelper;
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment;
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.android.compat.ViewModelCompat;
import org.koin.java.KoinJavaComponent;

/**
 * Fulfils ILoadingActivity through setIsLoading, which shows or hides the blocking overlay
 * together with its progress bar.
 */
public class MainActivity extends ABaseActivity implements ILoadingActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    private final static int DRAWER_ANIMATION_DURATION_LONG_MS = 1000;
    /**
     * Duration passed to the toolbar and separator colour animation in updateColor.
     */
    private final static int DRAWER_ANIMATION_DURATION_MEDIUM_MS = 300;
    private final static int DRAWER_ANIMATION_DURATION_SHORT_MS = 200;
    private final static int DRAWER_ANIMATION_DURATION_VERY_SHORT_MS = 100;

    /**
     * Koin lazies: the dependency is resolved on the first getValue() call, not when the activity
     * is constructed.
     */
    private final Lazy<SubscriptionManager> mSubscriptionManager = KoinJavaComponent.inject(SubscriptionManager.class);
    private final Lazy<IConnectivityModel> mConnectivityModel = KoinJavaComponent.inject(IConnectivityModel.class);
    private final Lazy<ICategoriesModel> mCategoriesModel = KoinJavaComponent.inject(ICategoriesModel.class);
    private final Lazy<IGoogleFitSessionModel> mGoogleFitSessionModel = KoinJavaComponent.inject(IGoogleFitSessionModel.class);
    private final Lazy<FirestoreService> mFirestoreService = KoinJavaComponent.inject(IFirestoreService.class);
    /**
     * Carried across recreation under the key bundle_google_fit; onRestoreInstanceState reads it
     * and onSaveInstanceState writes it back.
     */
    private Bundle mGoogleFitBundle = null;
    public NavigationHandler mNavigationHandler;
    public NotificationFab mFilterBtn;
    public MaterialMenuView materialMenuView = null;
    public ExpandableSearchBar searchBar = null;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * True between onDrawerOpened and onDrawerClosed; onDrawerSlide uses it to choose between
     * morphing the icon with the slide and recomputing it from the title.
     */
    private boolean drawerOpened;
    /**
     * Activity-scoped view models created lazily through Koin's ViewModelCompat; the filter one is
     * reset and read by the navigation and search code below.
     */
    private final Lazy<HomeViewModel> homeViewModel = ViewModelCompat.viewModel(this, HomeViewModel.class);
    private final Lazy<VideosViewModel> videosViewModel = ViewModelCompat.viewModel(this, VideosViewModel.class);
    private final Lazy<FilterAndSearchViewModel> filterAndSearchViewModel = ViewModelCompat.viewModel(this, FilterAndSearchViewModel.class);
    private final Lazy<TrackingHelper> trackingHelper = KoinJavaComponent.inject(TrackingHelper.class);
    private final Lazy<ISessionModel> sessionModel = KoinJavaComponent.inject(ISessionModel.class);
    private final Lazy<InternationalizationManager> internationalisationManager = KoinJavaComponent.inject(InternationalizationManager.class);
    private final Lazy<ISubscriptionOfferEligibilityManager> subscriptionTrialEligibilityHelper = KoinJavaComponent.inject(ISubscriptionOfferEligibilityManager.class);

    /**
     * Set just before popping back from a ResultFragment to reopen the filter screen, so the next
     * toolbar refresh that shows the filter button keeps the current filters and search; that
     * refresh sets it back to false.
     */
    boolean skipResetFilterPerNavigation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.INSTANCE.setStatusBarColor(this, R.color.status_bar_color_onboarding);
        // Set before the onboarding check, so it is true even when this activity redirects and
        // returns early.
        YeGlobalFlags.isSessionUiStartedOnce = true;
        // stop open app timer here
        StopWatchHelper.INSTANCE.stop("time_to_load_home", true, trackingHelper.getValue());

        // Orientation lock applies only on configurations whose portrait_only resource is true.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On a redirect the method returns before the layout is set, so none of the view fields or
        // mNavigationHandler are assigned; onResume, onPause and onDestroy check
        // mNavigationHandler for null.
        if (ActivityHelper.switchToOnboardingActivityIfNeeded(this)) {
            return;
        }

        setContentView(R.layout.activity_main);
        // Needs the session data and the Firestore service, so it runs after the layout is set but
        // before the toolbar and drawer are built.
        internationalisationManager.getValue().initialiseAppLanguage(this, sessionModel.getValue().getSessionData(), mFirestoreService.getValue());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is shown by the custom titleTextView in the toolbar instead of the action
        // bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);

        // Aligns the toggle's indicator with the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();

        // Created after setContentView because its constructor looks up the toolbar, divider,
        // title and logo views; it also registers itself on EventBus here, before onResume runs.
        mNavigationHandler = new NavigationHandler();

        mFilterBtn = findViewById(R.id.filter_button);

        // Clicks and visibility act on the filter button's parent; setFabVisibility hides this
        // parent rather than the button itself.
        View swipeArea = (View) mFilterBtn.getParent();
        // Posting defers the work past the current click dispatch. It then selects nav_filter
        // exactly as if picked in the drawer, so the offline check and filter flow of
        // onNavigationItemSelected apply. mNavigationView is read only when the click runs, after
        // it is assigned below.
        swipeArea.setOnClickListener(v -> v.post(() -> {
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            MenuItem item = mNavigationView.getMenu().findItem(R.id.nav_filter);
            mNavigationView.setCheckedItem(item.getItemId());
            mNavigationHandler.onNavigationItemSelected(item);
        }));

        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(mNavigationHandler);
        mNavigationView.setItemIconTintList(null);

        // Must follow the creation of mDrawerLayout and mNavigationHandler, which its click and
        // drawer listeners use.
        initNavigationView();

        // Rewraps each drawer item's title in a SpannableString with a bold custom-font span
        // covering the whole title, from index 0 to its length.
        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
            MenuItem item = mNavigationView.getMenu().getItem(i);
            Typeface MyFont = Typeface.create(ResourcesCompat.getFont(this, R.font.source_sans_pro_bold), Typeface.BOLD);

            SpannableString mNewTitle = new SpannableString(item.getTitle());
            mNewTitle.setSpan(new CustomTypefaceSpan(MyFont), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(mNewTitle);
        }
        // When offline this calls mNavigationHandler.doOnPostFragmentChanged, so the handler must
        // already exist.
        checkConnectivity();
        subscriptionTrialEligibilityHelper.getValue().showDebugStateWhenReady(this);
    }

    private void initNavigationView() {
        searchBar = findViewById(R.id.search_bar);
        materialMenuView = findViewById(R.id.material_menu_button);

        // Click handler for the material menu button: it either navigates back or toggles the
        // drawer, depending on the icon state, the title and the current content fragment.
        materialMenuView.setOnClickListener(v -> {
            // if hasBackArrow > navigate back, else open menu
            materialMenuView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);

            // Goes back when the icon is an arrow or the title calls for a back arrow, except on
            // HomeFragment or a DialogFragment. Otherwise a burger icon toggles the drawer; an X
            // or CHECK icon with no back arrow does nothing.
            if ((materialMenuView.getIconState() == MaterialMenuDrawable.IconState.ARROW ||
                    mNavigationHandler.hasBackArrow(mNavigationHandler.titleTextView.getText().toString()))
                && !(fragment instanceof HomeFragment || fragment instanceof DialogFragment)) {
                onBackPressed();
            } else if (materialMenuView.getIconState() == MaterialMenuDrawable.IconState.BURGER) {
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        mDrawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.black_overlay));
        // Drawer callbacks keep the menu icon and search bar in step with the drawer and maintain
        // drawerOpened.
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // While the drawer has not finished opening, the icon morphs along the
                // BURGER_ARROW animation: the offset 2 - slideOffset runs from 2 when closed to 1
                // when fully open.
                if (!drawerOpened) {
                    if (materialMenuView.getIconState() == MaterialMenuDrawable.IconState.BURGER ||
                            materialMenuView.getIconState() == MaterialMenuDrawable.IconState.ARROW) {
                        materialMenuView.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, 2 - slideOffset);
                    }
                } else {
                    // Once the drawer has opened, any later slide, such as closing, resets the
                    // icon from the current title instead of morphing it.
                    mNavigationHandler.updateNavigationIcon();
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerOpened = true;
                // Collapses an expanded search bar so it does not stay open behind the drawer.
                if (searchBar.isExpanded())
                    searchBar.setExpanded(false, 100);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerOpened = false;
            }
        });
    }

    /**
     * searchBar stays null until initNavigationView runs, hence the guard; false uses GONE, so the
     * bar takes no layout space.
     */
    private void setSearchBarViewVisibility(boolean display) {
        if(searchBar != null) {
            if (display) {
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps 0 to BURGER, 1 to ARROW, 2 to X and 3 to CHECK; any other value throws
     * IllegalArgumentException.
     */
    private static MaterialMenuDrawable.IconState intToState(int state) {
        switch (state) {
            case 0:
                return MaterialMenuDrawable.IconState.BURGER;
            case 1:
                return MaterialMenuDrawable.IconState.ARROW;
            case 2:
                return MaterialMenuDrawable.IconState.X;
            case 3:
                return MaterialMenuDrawable.IconState.CHECK;
            default:
                throw new IllegalArgumentException("This state is not implemented");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and any onRestoreInstanceState, and either restores the toolbar from
        // the saved bundle or commits the home fragment on a fresh start.
        mNavigationHandler.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Null when the saved bundle holds no entry under this key.
        mGoogleFitBundle = savedInstanceState.getBundle("bundle_google_fit");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The handler writes its toolbar keys before super saves the state, so all values land in
        // the same bundle.
        mNavigationHandler.onSaveInstanceState(outState);
        outState.putBundle("bundle_google_fit", mGoogleFitBundle);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Checks the incoming intent's extras for a downloads notification before delegating to
        // super.
        handleNotificationClickedIfAny(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Connect to the Play Store with a delay after startup
        Handler h = new Handler();
        h.postDelayed(() -> {
            mSubscriptionManager.getValue().init(context);
            mSubscriptionManager.getValue().startConnection();
        }, 1000);
    }

    @Override
    protected void onResume() {
        // Stops the startup performance trace before the rest of resume work runs.
        StartingSessionTimeTracker.INSTANCE.stopPerformanceTrace(true);
        super.onResume();
        // The isRegistered check guards against a double registration, which EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Null only when onCreate returned early for onboarding.
        if (mNavigationHandler != null) {
            mNavigationHandler.resume();
        }
        mSubscriptionManager.getValue().init(this);
        // While a deep link is still being processed, the overlay with a progress bar blocks input
        // until the chain below hides it.
        if (homeViewModel.getValue().isDeeplinkInProcessing()) {
            setBlockingViewVisibility(View.VISIBLE, true, false);
        }
        // startConnection returns a Task. Only on success does the deep-link command run; after
        // the command's task completes, successfully or not, the overlay is hidden 1000 ms later
        // unless the activity is finishing.
        mSubscriptionManager.getValue().startConnection().onSuccessTask(task -> new DeepLinkingHandlingCommand(this).execute()
                .continueWithTask(task1 -> {
                    runOnUiThread(() -> new Handler().postDelayed(() -> {
                        if (!isFinishing())
                            setBlockingViewVisibility(View.GONE, false, false);
                    }, 1000));
                    return task1;
                })
        );

        checkInAppMessage();
        // Null means the current content fragment, so the toolbar, filter button and search bar
        // are re-applied to whatever is showing after resume.
        mNavigationHandler.doOnPostFragmentChanged(null);
        handleNotificationClickedIfAny(getIntent());
        // Starts any pending credential-save resolution queued while the activity was not in the
        // foreground.
        checkAndSavePasswordWithSmartLock();
    }

    @Override
    protected void onPause() {
        // Events posted while the activity is paused are not delivered to this activity or its
        // handler.
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mNavigationHandler != null) {
            mNavigationHandler.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Send pending tracking events
        trackingHelper.getValue().flushMixpanel();
        if (mNavigationHandler != null) {
            mNavigationHandler.pause();
        }
        // Closes the subscription connection opened in onResume and attachBaseContext.
        mSubscriptionManager.getValue().stopConnection();
        super.onDestroy();
    }

    /**
     * Shows or hides the filter button by setting the visibility of its parent area.
     */
    public void setFabVisibility(int visibility) {
        View swipeArea = (View) mFilterBtn.getParent();
        swipeArea.setVisibility(visibility);
    }

    /**
     * With a valid subscription (hasValidAbo) it opens downloads with the UserDownloads category;
     * otherwise it shows the paywall instead.
     */
    public void showDownloadsScreen() {
        if (homeViewModel.getValue().hasValidAbo()) {
            DownloadsFragment.Companion.navToThis(null, mCategoriesModel.getValue().getCategoryVoByType(FirestoreCategoryVO.Type.UserDownloads));
        } else {
            ShowPaywallCommand showPaywallCommand = new ShowPaywallCommand();
            showPaywallCommand.execute();
        }
    }

    /**
     * Called once from onCreate: online hides any connectivity banner, offline shows the
     * no-connection banner and refreshes the current screen, which hides the filter button.
     */
    private void checkConnectivity() {
        if (mConnectivityModel.getValue().isConnected()) {
            MessageBannerHelper.hideConnectivityNotifications(this);
        } else {
            MessageBannerHelper.notifyNoConnection(this);
            mNavigationHandler.doOnPostFragmentChanged(null);
        }
    }

    /**
     * The pending exception is started once and then cleared, so later resumes do not show it
     * again; if starting it throws, the error is logged and the exception stays set, so the next
     * onResume tries again.
     */
    private void checkAndSavePasswordWithSmartLock() {
        if (SmartLockPasswordManager.INSTANCE.getMResolvableApiException() != null) {
            try {
                SmartLockPasswordManager.INSTANCE.getMResolvableApiException().startResolutionForResult(this, 1001); // Smart Lock: save credentials
                SmartLockPasswordManager.INSTANCE.setMResolvableApiException(null);

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        mNavigationHandler.doOnPostFragmentChanged(null);
        super.onDismiss(dialog);
    }

    @Override
    public void onBackPressed() {
        // Clears any loading overlay first, so a back press never leaves the screen blocked.
        setIsLoading(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // A visible FilterMainFragment gets the first say: when its onBackPressed returns false,
        // this method returns at once and no NavigateBackEvent is posted.
        for (Fragment fragment : fragments) {
            if (fragment instanceof FilterMainFragment && fragment.isVisible()) {
                boolean handledBackPress = ((FilterMainFragment) fragment).onBackPressed();
                if (!handledBackPress)
                    return;
            }
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);
        // While the user-lists tutorial is showing, nothing is collapsed or popped, though
        // NavigateBackEvent is still posted below.
        if (!UserListsTutorialHelper.INSTANCE.getTutorialIsShowing()) {
            // Priority order: collapse the search bar unless the filter screen is showing, else
            // close an open drawer, else pop the fragment stack and track the page view.
            if (searchBar.isExpanded() && !(fragment instanceof FilterMainFragment)) {
                searchBar.setExpanded(false, 100);
            } else if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if (searchBar.isExpanded() && !(fragment instanceof FilterMainFragment)) {
                    searchBar.setExpanded(false, 100);
                }

                mNavigationHandler.onBackPress();
                updatePageViewTracking();
            }
        }
        // Posted after every back press that was not stopped by the filter screen.
        EventBus.getDefault().post(new NavigateBackEvent(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result's request and result codes to the Google Fit session
        // model; the result Intent is not passed on.
        mGoogleFitSessionModel.getValue().onActivityResult(this, requestCode, resultCode);
    }

    /**
     * Shows or hides both the blocking view and its background. lightOption picks the
     * blocking_view_bg_color background over a transparent one, and displayProgressBar controls
     * the loading indicator.
     */
    public void setBlockingViewVisibility(int visibility, boolean displayProgressBar, boolean lightOption) {
        LoadingDisplayView viewBlocking = findViewById(R.id.view_blocking);
        View viewBlockingBg = findViewById(R.id.view_blocking_bg);
        if (lightOption) {
            viewBlocking.setBackgroundResource(R.color.blocking_view_bg_color);
        } else {
            viewBlocking.setBackgroundResource(R.color.transparent);
        }
        viewBlockingBg.setVisibility(visibility);
        viewBlocking.setVisibility(visibility);
        viewBlocking.setLoading(displayProgressBar);
    }

    public View getRootView() {
        // Parent of the content container, used as a View to post delayed work on in the filter
        // flow.
        return (View) findViewById(R.id.main_display_content).getParent();
    }

    /**
     * Shows the search bar and maps its callbacks to SearchBarChangedEvent posts, the blocking
     * overlay, the search background and the filter button.
     */
    public void initSearchView() {
        View searchBarBackground = findViewById(R.id.view_search_bar_background);
        searchBar.setVisibility(View.VISIBLE);

        searchBar.setOnSearchActionListener(new ExpandableSearchBar.OnSearchActionListener() {

            @Override
            public void onSearchStateChanged(boolean enabled) {
                SearchBarChangedEvent.SearchBarChangedEventKey key =
                        enabled ? SearchBarChangedEvent.SearchBarChangedEventKey.isExpanded : SearchBarChangedEvent.SearchBarChangedEventKey.isCollapsed;

                EventBus.getDefault().post(new SearchBarChangedEvent(key));

                // Collapsing hides the overlay and search background and shows the filter button;
                // expanding does the reverse, using the overlay without a progress bar.
                if (key == SearchBarChangedEvent.SearchBarChangedEventKey.isCollapsed) {
                    setBlockingViewVisibility(View.GONE, false, false);
                    searchBarBackground.setVisibility(View.GONE);
                    setFabVisibility(View.VISIBLE);
                } else {
                    setBlockingViewVisibility(View.VISIBLE, false, false);
                    searchBarBackground.setVisibility(View.VISIBLE);
                    setFabVisibility(View.GONE);
                }
            }

            @Override
            public void onSearchConfirmed(String text) {
                // Closes the autocomplete popup so it does not remain over the results after
                // submitting.
                if (searchBar.getSearchAutocomplete() != null) {
                    searchBar.getSearchAutocomplete().dismissPopup();
                }
                SearchBarChangedEvent.SearchBarChangedEventKey key =
                        SearchBarChangedEvent.SearchBarChangedEventKey.isSubmitted;

                SearchBarChangedEvent event = new SearchBarChangedEvent(key);
                // With null text nothing is saved or posted. Otherwise the query is stored in the
                // recent-suggestions provider, whose authority and mode here must match the
                // provider's configuration, and the isSubmitted event carries the text.
                if (text != null) {
                    event.setText(text);
                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(),
                            "de.alvenor.videoapp.global.searchFilters.search_suggestions.SearchSuggestionProvider", 1);
                    suggestions.saveRecentQuery(text, null);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onButtonClicked(int buttonCode) {
                // 2: reset button
                if (buttonCode == 2) {
                    SearchBarChangedEvent.SearchBarChangedEventKey key =
                            SearchBarChangedEvent.SearchBarChangedEventKey.isResetted;
                    SearchBarChangedEvent event = new SearchBarChangedEvent(key);
                    EventBus.getDefault().post(event);
                }
            }
        });
        // Autocomplete needs this activity's component name and both view models to build its
        // suggestions.
        searchBar.initAutoComplete(MainActivity.this.getComponentName(), filterAndSearchViewModel.getValue(), videosViewModel.getValue());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionModelEvent(SessionModel.SessionModelEvent event) {
        // Only UPDATE events with non-null session data re-apply the session's locale; the
        // main-looper Handler is passed to the language manager.
        if (event.getType() == SessionModel.SessionModelEvent.Type.UPDATE) {
            if (sessionModel.getValue().getSessionData() != null) {
                internationalisationManager.getValue().handleSessionLocaleUpdated(
                        this,
                        sessionModel.getValue().getSessionData(),
                        mFirestoreService.getValue(),
                        new Handler(Looper.getMainLooper()));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRateVideoEvent(RateVideoEvent event) {
        // Each rating request is handled by a fresh command built with the event's bundle.
        new RateVideoCommand(MainActivity.this, event.getBundle()).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeeplinkModelUpdate(DeepLinkingModel.DeeplinkModelEvent event) {
        // Any deep-link model change re-runs the deep-link command with this activity.
        new DeepLinkingHandlingCommand(this).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoogleFitEvent(GoogleFitEvent event) {
        // Forwards the event's request code and bundle to a new Google Fit command.
        new GoogleFitCommand(this, event.getRequestCode(), event.getBundle()).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectivityChanged(ConnectivityChangedEvent event) {
        // Any state other than NotConnected counts as restored. Offline shows the banner and
        // refreshes, which hides the filter button; back online leaves an OfflineFragment through
        // onBackPressed, otherwise refreshes, and shows the restored banner in both cases.
        if (event.connectivityState == ConnectivityModel.ConnectivityState.NotConnected) {
            MessageBannerHelper.notifyNoConnection(MainActivity.this);
            mNavigationHandler.doOnPostFragmentChanged(null);
        } else {
            Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);
            if (activeFragment instanceof OfflineFragment) {
                onBackPressed();
            } else {
                mNavigationHandler.doOnPostFragmentChanged(null);
            }
            MessageBannerHelper.notifyConnectionRestored(MainActivity.this);
        }
    }


    private void checkInAppMessage() {
        trackingHelper.getValue().showNotificationIfAvailable(this);
    }

    /**
     * An ABaseFragment with page properties opens OfflineFragment with its breadcrumb; one with
     * null properties gets nothing. Any other fragment, or none, gets a no-internet alert.
     */
    private void showOfflineScreen() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);

        if (fragment instanceof ABaseFragment) {
            PageProperties pageProperties = ((ABaseFragment) fragment).getPageProperties();

            if (pageProperties != null) {
                ArrayList<String> breadcrumb = pageProperties.getBreadcrumb();
                OfflineFragment.Companion.navToThis(breadcrumb, null);
            }
        } else {
            AlertHelper.INSTANCE.showAlertWithOkButtonAnd(this, R.string.error_no_internet_headline, R.string.error_no_internet_message);
        }
    }

    @Override
    public void setIsLoading(boolean isLoading) {
        setBlockingViewVisibility(isLoading ? View.VISIBLE : View.GONE, isLoading, false);
    }

    /**
     * Acts only when extras hold "notifications" equal to "downloads" and no DownloadsFragment is
     * already added; then it opens downloads, or the paywall, after 1000 ms.
     */
    private void handleNotificationClickedIfAny(Intent intent) {
        // check if open downloads is additionally set when clicking on message
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String notificationFragment = intent.getExtras().getString("notifications");

        if (notificationFragment != null &&
                notificationFragment.equals("downloads")) {
            boolean isDownloadFragment = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DownloadsFragment) {
                    isDownloadFragment = true;
                    break;
                }
            }
            if (!isDownloadFragment) {
                new Handler(Looper.getMainLooper()).postDelayed(this::showDownloadsScreen, 1000);
            }
        }
    }

    /**
     * Drawer item listener and EventBus subscriber that performs fragment transactions and
     * back-stack pops and keeps the toolbar, filter button, search bar and checked drawer item in
     * step with the content fragment.
     */
    public class NavigationHandler implements NavigationView.OnNavigationItemSelectedListener {

        /**
         * Bundle keys under which onSaveInstanceState stores the toolbar state that
         * onActivityCreated restores.
         */
        private final String
                KEY_NAVBAR_TITLE = "fragmentTitle",
                KEY_NAVBAR_BG_COLOR = "fragmentColor",
                KEY_NAVBAR_TEXT_COLOR = "fragmentTextColor",
                KEY_NAVBAR_ICON_COLOR = "fragmentIconColor",
                KEY_NAVBAR_SEPERATOR_COLOR = "fragmentSepColor";

        private Toolbar toolbar;
        private View seperatorView;
        private TextView titleTextView;
        private ImageView logoImageView;
        /**
         * When true, commitTransaction sets zero animations on every transaction except those for
         * FilterMainFragment.
         */
        public boolean disableFragmentAnimation = false;
        /**
         * Tracked here because onSaveInstanceState needs the icon colour and takes it from this
         * field rather than from a view.
         */
        private int currentNavigationIconColor = getInitialIconColor();

        /**
         * Must be constructed after setContentView, since it looks up toolbar views on the
         * activity.
         */
        public NavigationHandler() {

            this.toolbar = findViewById(R.id.toolbar);
            this.seperatorView = findViewById(R.id.dividerView);
            this.titleTextView = findViewById(R.id.titleTextView);
            this.logoImageView = findViewById(R.id.logoImageView);

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        public void onActivityCreated(Bundle savedInstanceState) {
            String title;
            int textColor;
            int iconColor;
            int backgroundColor;
            int seperatorColor;

            // Each restored key falls back to the matching initial value when missing. Only a
            // fresh start commits the home fragment, without adding it to the back stack.
            if (savedInstanceState != null) {
                title = savedInstanceState.getString(KEY_NAVBAR_TITLE, getInitialTitle());
                backgroundColor = savedInstanceState.getInt(KEY_NAVBAR_BG_COLOR, getInitialColor());
                textColor = savedInstanceState.getInt(KEY_NAVBAR_TEXT_COLOR, getInitialTextColor());
                iconColor = savedInstanceState.getInt(KEY_NAVBAR_ICON_COLOR, getInitialIconColor());
                seperatorColor = savedInstanceState.getInt(KEY_NAVBAR_SEPERATOR_COLOR, getInitialSepColor());

            } else {
                title = getInitialTitle();
                backgroundColor = getInitialColor();
                textColor = getInitialTextColor();
                iconColor = getInitialIconColor();
                seperatorColor = getInitialSepColor();
                commitTransaction(getInitialFragment(), false);
            }
            updateColor(backgroundColor, seperatorColor);
            updateTitle(title, textColor);
            updateLogo(false);
            updateNavigationIcon(iconColor, false);
            updateDrawerNavigation();
        }

        /**
         * Both backgrounds must be ColorDrawable instances here, or the casts throw
         * ClassCastException.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putString(KEY_NAVBAR_TITLE, titleTextView.getText().toString());
            outState.putInt(KEY_NAVBAR_BG_COLOR, ((ColorDrawable) this.toolbar.getBackground()).getColor());
            outState.putInt(KEY_NAVBAR_TEXT_COLOR, titleTextView.getCurrentTextColor());
            outState.putInt(KEY_NAVBAR_ICON_COLOR, currentNavigationIconColor);
            outState.putInt(KEY_NAVBAR_SEPERATOR_COLOR, ((ColorDrawable) seperatorView.getBackground()).getColor());
        }

        public void onBackPress() {
            // popBackStackImmediate returns false when the back stack is empty, which finishes the
            // activity.
            if (getSupportFragmentManager().popBackStackImmediate()) {

                // The top fragment is taken as the last entry of the manager's fragment list after
                // the pop.
                int topIndex = getSupportFragmentManager().getFragments().size() - 1;
                Fragment topFragment = getSupportFragmentManager().getFragments().get(topIndex);

                // An OfflineFragment is skipped with a second pop. If nothing is left to pop, the
                // activity finishes when that fragment's title equals the home title, and
                // otherwise stays without refreshing the toolbar.
                if (topFragment instanceof OfflineFragment) {
                    boolean canPopStack = getSupportFragmentManager().popBackStackImmediate();
                    if (!canPopStack) {
                        INavigationBarPropsProvider provider = (INavigationBarPropsProvider) topFragment;
                        if (provider.getNavigationBarTitle(MainActivity.this).equals(getInitialTitle())) {
                            finish();
                            return;
                        } else {
                            return;
                        }
                    }
                    topIndex = getSupportFragmentManager().getFragments().size() - 1;
                    topFragment = getSupportFragmentManager().getFragments().get(topIndex);
                }
                // The fragment now on top is passed in so the toolbar refresh targets it.
                doOnPostFragmentChanged(topFragment);
            } else {
                finish();
            }
        }

        /**
         * Delayed so the next screen can be in place before it is read. Null falls back to the
         * current content fragment. The filter button shows only when online on Home or a
         * non-search ResultFragment, and filters and search reset unless the target is a
         * ResultFragment or skipResetFilterPerNavigation is set. Example: online on HomeFragment
         * resets filters, sets the count to 0 and shows both the search bar and the filter button.
         */
        private void doOnPostFragmentChanged(Fragment fragment) {
            // Delay post fragment change so the next screen can be loaded first

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isFinishing()) {
                    return;
                }
                Fragment f = fragment;
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);
                if (f == null) {
                    f = currentFragment;
                }

                if (mConnectivityModel.getValue().isConnected()) {
                    if (hasFabButton(f)) {
                        setFabVisibility(View.VISIBLE);
                        if (!(f instanceof ResultFragment) && !skipResetFilterPerNavigation) {
                            filterAndSearchViewModel.getValue().resetAllFilters(true);
                            filterAndSearchViewModel.getValue().resetSearch();
                            mFilterBtn.setCount(0);
                        }
                        // The skip flag covers a single refresh and is cleared whenever the filter
                        // button is shown.
                        skipResetFilterPerNavigation = false;
                    } else {
                        setFabVisibility(View.GONE);
                    }
                } else {
                    setFabVisibility(View.GONE);
                }

                boolean isDialog = f instanceof DialogFragment;
                boolean isHome = f instanceof HomeFragment;
                // The search bar is visible only on HomeFragment.
                setSearchBarViewVisibility(isHome);

                // Dialogs and fragments without navigation-bar props leave the toolbar as it was.
                if (f instanceof INavigationBarPropsProvider && !isDialog) {
                    INavigationBarPropsProvider provider = (INavigationBarPropsProvider) f;

                    String navTitle = provider.getNavigationBarTitle(MainActivity.this);
                    int navBgTint = provider.getNavigationBarBgTint();
                    int navTextTint = provider.getNavigationBarTextTint();
                    int navIconTint = provider.getNavigationBarIconTint();
                    int navSeperatorTint = provider.getNavigationBarSeparatorTint();

                    updateTitle(navTitle, navTextTint);
                    updateColor(navBgTint, navSeperatorTint);
                    updateNavigationIcon(navIconTint, false);
                    updateLogo(false);

                    if (hasFabButton(f)) {
                        setFabVisibility(View.VISIBLE);
                    } else {
                        setFabVisibility(View.GONE);
                    }
                }
                // Runs for every fragment, dialogs included, so the checked drawer item follows
                // whatever title is current.
                updateDrawerNavigation();
            }, 200);
        }

        /**
         * Unregisters the handler so it gets no events while the activity is paused or being
         * destroyed.
         */
        public void pause() {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }

        public void resume() {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        /**
         * Offline, only downloads and settings proceed; others close the drawer, show the offline
         * screen and return false. Otherwise the drawer closes at once and the navigation runs 200
         * ms later.
         */
        @SuppressWarnings("StatementWithEmptyBody")
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Handle navigation view item clicks here.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            int id = item.getItemId();
            if (!mConnectivityModel.getValue().isConnected() && (id != R.id.nav_downloads && id != R.id.nav_settings)) {
                drawer.closeDrawer(GravityCompat.START);
                showOfflineScreen();
                return false;
            }

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (id == R.id.nav_home) {
                    HomeFragment.Companion.navToThis(null);
                } else if (id == R.id.nav_my_alvenor) {
                    MyAlveNorFragment.Companion.navToThis(null, null);
                } else if (id == R.id.nav_user_lists) {
                    // With no UserFavorites category available, the tap navigates nowhere.
                    FirestoreCategoryVO userListsCategory = mCategoriesModel.getValue().getCategoryVoByType(FirestoreCategoryVO.Type.UserFavorites);
                    if (userListsCategory != null) {
                        UserListsFragment.Companion.navToThis(null, userListsCategory, false, null);
                    }
                } else if (id == R.id.nav_downloads) {
                    showDownloadsScreen();
                    drawer.closeDrawer(GravityCompat.START);
                } else if (id == R.id.nav_settings) {
                    SettingsDialogFragment.Companion.navToThis(null);
                    drawer.closeDrawer(GravityCompat.START);
                } else if (id == R.id.nav_filter) {
                    EditText editText = searchBar.findViewById(R.id.search_bar_input_text);
                    // Search counts as active only when the bar is expanded and its input holds
                    // non-empty text.
                    boolean isSearchActive = searchBar.isExpanded() && (editText != null && editText.getText() != null && !editText.getText().toString().isEmpty());
                    boolean resultFragmentAdded = false;
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f instanceof ResultFragment) {
                            resultFragmentAdded = true;
                            break;
                        }
                    }
                    // With no ResultFragment added, the filter screen opens directly. Otherwise
                    // the overlay shows, the skip flag keeps filters through the pop, and the
                    // filter screen opens 300 ms later unless the activity is finishing.
                    if (!resultFragmentAdded)
                        FilterMainFragment.Companion.navToThis(isSearchActive);
                    else {
                        setIsLoading(true);
                        skipResetFilterPerNavigation = true;
                        onBackPress();
                        getRootView().postDelayed(() -> {
                            if (!isFinishing()) {
                                FilterMainFragment.Companion.navToThis(isSearchActive);
                                setIsLoading(false);
                            }
                        }, 300);
                    }
                }
            }, 200);

            drawer.closeDrawer(GravityCompat.START);
            return true;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onNavigateToFragmentEvent(NavigateToFragmentEvent event) {
            // The Welcome screen type logs out instead of navigating to a fragment.
            if (event.mScreenType == NavigateToFragmentEvent.ScreenType.Welcome) {
                (new LogoutCommand(MainActivity.this)).execute();
            } else {
                navigateToFragment(event.fragment, event.addToBackStack, event.clearStack);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onToolbarCollapseChangedEvent(ToolbarCollapseChangedEvent event) {
            // Turns nested scrolling on the event's view on or off.
            ViewCompat.setNestedScrollingEnabled(event.view, event.isScrollEnabled);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onInternetNeeded(NoInternetEvent event) {
            showOfflineScreen();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUpdateNavigationTitleEvent(UpdateNavigationTitleEvent event) {
            // Changes only the title text; colours, icon and logo keep their state until the next
            // refresh.
            titleTextView.setText(event.getNavigationTitle());
        }

        /**
         * Dialogs are tagged by their class string, and an existing dialog with that tag is
         * dismissed first, so one of each class shows at a time. For other fragments, clearStack
         * pops the back stack down to and including its first entry before committing. Either way
         * the toolbar is refreshed for the given fragment.
         */
        private void navigateToFragment(Fragment fragment, Boolean addToBackStack, Boolean clearStack) {
            if (fragment instanceof DialogFragment) {
                String tag = fragment.getClass().toString();

                DialogFragment existingDialogByTag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (existingDialogByTag != null) {
                    existingDialogByTag.dismiss();
                }

                ((DialogFragment) fragment).show(getSupportFragmentManager(), fragment.getClass().toString());
            } else {
                if (clearStack && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(0);
                    getSupportFragmentManager().popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                commitTransaction(fragment, addToBackStack);
            }
            doOnPostFragmentChanged(fragment);
        }

        /**
         * The four top-level drawer screens; a switch between two of them uses the fade animation
         * in commitTransaction.
         */
        boolean isNavigationDrawerScreen(Fragment fragment) {
            return fragment instanceof HomeFragment || fragment instanceof MyAlveNorFragment ||
                    fragment instanceof UserListsFragment || fragment instanceof DownloadsFragment;
        }

        /**
         * If the activity is finishing, nothing is committed; instead Crashlytics gets the target
         * and current fragment names and a recorded exception.
         */
        private void commitTransaction(Fragment newFragment, Boolean addToBackStack) {
            if (!isFinishing()) {
                boolean swipeTransition;
                FragmentManager fm = getSupportFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.main_display_content);
                FragmentTransaction transaction = fm.beginTransaction();
                swipeTransition = isNavigationDrawerScreen(newFragment) && isNavigationDrawerScreen(currentFragment);

                // FilterMainFragment transactions get no custom animations. Otherwise: zero
                // animations when disabled, fade between two drawer screens, and the screen slide
                // animations for anything else.
                if (!(newFragment instanceof FilterMainFragment)) {
                    if (disableFragmentAnimation) {
                        transaction.setCustomAnimations(0, 0);
                    } else if (!swipeTransition) {
                        transaction.setCustomAnimations(R.anim.screen_enter, R.anim.screen_exit, R.anim.screen_pop_enter, R.anim.screen_pop_exit);
                    } else {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.screen_pop_enter, R.anim.screen_pop_exit);
                    }
                }

                // The elevation swap applies only when both fragments already have views; a
                // fragment whose view has not been created returns null here.
                View newLayout = newFragment.getView();
                if (currentFragment != null) {
                    View oldLayout = currentFragment.getView();
                    if (newLayout != null && oldLayout != null) {
                        oldLayout.setElevation(0);
                        newLayout.setElevation(10);
                    }
                }

                // An IllegalStateException from replace is printed, and the commit below still
                // runs.
                try {
                    transaction.replace(R.id.main_display_content, newFragment);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }
                // commitAllowingStateLoss does not throw when called after state has been saved,
                // but such a commit may be lost if the activity is recreated.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_display_content);
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.setCustomKey("target fragment", newFragment.getClass().getSimpleName());
                crashlytics.setCustomKey("currentFragment", fragment != null ? fragment.getClass().getSimpleName() : "null");
                crashlytics.recordException(new Exception("MainActivity.commitTransaction()"));
            }
        }

        /**
         * Animates the toolbar and separator from their current background colours to the new ones
         * over 300 ms.
         */
        private void updateColor(int bgColor, int seperatorColor) {
            ViewUtils.INSTANCE.animateColorChange(toolbar, seperatorView,
                    ViewUtils.INSTANCE.getCurrentBackgroundColor(toolbar), bgColor,
                    ViewUtils.INSTANCE.getCurrentBackgroundColor(seperatorView), seperatorColor,
                    DRAWER_ANIMATION_DURATION_MEDIUM_MS);
        }

        private void updateTitle(String title, int color) {
            this.titleTextView.setText(title);
            // A null or home title hides the title view, since the logo is shown instead, and
            // leaves its colour unchanged; any other title is shown in the given colour.
            if (title == null || title.equals(getString(R.string.title_home))) {
                this.titleTextView.setVisibility(View.INVISIBLE);
            } else {
                this.titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setTextColor(color);
            }
        }

        private void updateNavigationIcon(int color, boolean openDrawer) {
            // Storing the colour first keeps onSaveInstanceState in step with what is drawn.
            currentNavigationIconColor = color;
            materialMenuView.setColor(color);
            String title = titleTextView.getText().toString();

            // openDrawer true jumps straight to the burger without animation; otherwise the icon
            // animates to an arrow or a burger as hasBackArrow decides.
            if (!openDrawer) {
                if (hasBackArrow(title)) {
                    materialMenuView.animateIconState(intToState(1));
                } else {
                    materialMenuView.animateIconState(intToState(0));
                }
            } else {
                materialMenuView.clearAnimation();
                materialMenuView.setIconState(intToState(0));
            }
            // Removes the toolbar's own navigation icon, which the ActionBarDrawerToggle built
            // with this toolbar would otherwise show, leaving only the material menu button.
            toolbar.setNavigationIcon(null);
        }

        /**
         * Recomputes the arrow or burger from the title while keeping the current colour; called
         * while the drawer slides after having opened.
         */
        public void updateNavigationIcon() {
            if (hasBackArrow(titleTextView.getText().toString())) {
                materialMenuView.animateIconState(intToState(1));
            } else {
                materialMenuView.animateIconState(intToState(0));
            }
            toolbar.setNavigationIcon(null);
        }

        private void updateLogo(boolean hasLogo) {
            // The logo shows when requested or when the title is the home title, matching
            // updateTitle hiding the title text there.
            if (hasLogo || titleTextView.getText().equals(MainActivity.this.getString(R.string.title_home))) {
                logoImageView.setVisibility(View.VISIBLE);
            } else {
                logoImageView.setVisibility(View.INVISIBLE);
            }
        }

        private void updateDrawerNavigation() {
            String title = titleTextView.getText().toString();

            // Only the home, my-area, user-lists and downloads titles select a drawer item; any
            // other title leaves the checked item unchanged and only logs.
            if (title.equals(getString(R.string.title_home)))
                mNavigationView.setCheckedItem(R.id.nav_home);
            else if (title.equals(getString(R.string.title_my_yogoaeasy)))
                mNavigationView.setCheckedItem(R.id.nav_my_alvenor);
            else if (title.equals(getString(R.string.title_user_lists)))
                mNavigationView.setCheckedItem(R.id.nav_user_lists);
            else if (title.equals(getString(R.string.title_downloads)))
                mNavigationView.setCheckedItem(R.id.nav_downloads);
            else
                Log.d("TAG", "invalid");
        }

        private Fragment getInitialFragment() {
            // The Home viewstate built by the factory is committed on a fresh start.
            return ViewstatesFactory.Factory.makeFragment(ViewstatesFactory.ViewstateType.Home, null);
        }

        private String getInitialTitle() {
            return MainActivity.this.getString(R.string.title_home);
        }

        private int getInitialColor() {
            return ContextCompat.getColor(MainActivity.this, R.color.accentButtonFontColor);
        }

        private int getInitialTextColor() {
            return ContextCompat.getColor(MainActivity.this, R.color.deep_see_green);
        }

        private int getInitialIconColor() {
            return ContextCompat.getColor(MainActivity.this, R.color.navigationBarIconColor);
        }

        private int getInitialSepColor() {
            return ContextCompat.getColor(MainActivity.this, R.color.navigationBarSeparatorColor);
        }

        /**
         * The user-lists title defers to UserListsFragment's HAS_STACK flag. An empty title keeps
         * whether the icon is already an arrow. The home, my-area, search and downloads titles get
         * a burger, and any other title gets an arrow; for example, a category screen's title
         * yields true.
         */
        private boolean hasBackArrow(String title) {
            if (title.equals(getString(R.string.title_user_lists)))
                return UserListsFragment.Companion.getHAS_STACK();
            if (title.isEmpty()) {
                return materialMenuView.getIconState() == intToState(1);
            }
            return !(title.equals(getString(R.string.title_home)) ||
                    title.equals(getString(R.string.title_my_yogoaeasy)) ||
                    title.equals(getString(R.string.search)) ||
                    title.equals(getString(R.string.title_downloads)));
        }

        private boolean hasFabButton(Fragment fragment) {
            // True for HomeFragment or a ResultFragment not in search mode; null and any other
            // fragment give false.
            return fragment instanceof HomeFragment ||
                    (fragment instanceof ResultFragment) && !((ResultFragment) fragment).isSearchMode();
        }
    }

}
