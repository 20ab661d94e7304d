/*
 * Logs the user out. After the push-notification logout task finishes, it clears the
 * Firestore-backed models, the user's programs, trial eligibility data and the Firestore cache,
 * and logs out tracking. It then resets video, download and session state, rebuilds the Koin
 * container and restarts at onboarding with a cleared back stack. Everything after the push logout
 * runs in one continuation, so these steps happen strictly in the written order.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.AlveNorKotlinApplication
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.YeGlobalFlags
import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.pushNotifications.models.PushNotificationsModel

import org.koin.java.KoinJavaComponent

/**
 * command, which logs the user out and clears the data models
 */
class LogoutCommand(private val mContext: Context) : ACommand<Any>() {
    private val sessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val videosModel: IVideosModel = KoinJavaComponent.get(IVideosModel::class.java)
    private val serverDeliveredVideosModel: IServerDeliveredVideosModel = KoinJavaComponent.get(IServerDeliveredVideosModel::class.java)
    private val downloadsModel: IDownloadsModel = KoinJavaComponent.get(IDownloadsModel::class.java)
    private val downloadsService: IDownloadsService = KoinJavaComponent.get(IDownloadsService::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)
    private val newsTeachersModel: FirestoreRecentTeachersModel = KoinJavaComponent.get(FirestoreRecentTeachersModel::class.java)
    private val newsVideosModel: FirestoreRecentVideosModel = KoinJavaComponent.get(FirestoreRecentVideosModel::class.java)
    private val newsViewModel: FirestoreRecentNewsModel = KoinJavaComponent.get(FirestoreRecentNewsModel::class.java)
    /**
     * Resolved through the interface but held as the concrete FirestoreService, so the Koin
     * binding for IFirestoreService must be a FirestoreService or construction fails with a cast
     * error.
     */
    private val firestoreService: FirestoreService = KoinJavaComponent.get(IFirestoreService::class.java)
    /**
     * These two are injected lazily, so they are first resolved inside execute's continuation,
     * before initializeKoin replaces the container.
     */
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject<IUserProgramsModel>(IUserProgramsModel::class.java)
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject<ISubscriptionOfferEligibilityManager>(ISubscriptionOfferEligibilityManager::class.java)

    override fun execute(): Task<Any> {
        // continueWith runs whether or not the push-notification logout faulted, so local cleanup
        // and navigation happen in both cases; the returned task carries the continuation's
        // outcome.
        return PushNotificationsModel.logout().continueWith {

            subscriptionTrialEligibilityHelper.clean(mContext)

            newsTeachersModel.logout()
            newsVideosModel.logout()
            newsViewModel.logout()
            userProgramsModel.logout()

            firestoreService.clearPersistenceWithCache()
            trackingHelper.logout()

            // creates a delay task without waiting on it
            Task.delay(2000)

            videosModel.reset()
            serverDeliveredVideosModel.reset()
            downloadsModel.reset()
            // Downloads are only paused, not removed, and this happens after the downloads model
            // has already been reset.
            downloadsService.pauseAllDownloads()
            sessionModel.resetSession(mContext)
            // The flag is cleared so the next session starts as if its session UI had never been
            // shown.
            YeGlobalFlags.isSessionUiStartedOnce = false

            (mContext.applicationContext as AlveNorKotlinApplication).initializeKoin()

            // Navigation is the last step, run only after the Koin container has been rebuilt on
            // the application context.
            Constants.Viewstate.OnBoarding.startActivityAndClearStack(mContext)
        }
    }
}
