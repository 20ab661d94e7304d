/*
 * Keeps one process-wide Google Fit state and writes workout sessions to Google Fit. Each sign-in
 * first checks read and write access to activity segments. Without access, it starts the
 * permission flow with the action's ordinal as request code, and onActivityResult maps that code
 * back so the action runs after approval. Actions set the enabled flag in GoogleFitHelper and post
 * a GoogleFitSessionModelEvent on the default EventBus. Inserting reads firestoreVideoVO,
 * workoutDurationInSec and videoVersionID, which callers set beforehand and which survive the
 * permission round trip.
 */
package de.alvenor.videoapp.googlefit.models

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessActivities
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.telbenor.helpers.AppHelper
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent.inject
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object GoogleFitSessionModel : IGoogleFitSessionModel {

    private const val TAG = "GoogleFitSessionModel"

    private val mContext: Context
            by inject(Context::class.java)
    private val sessionModel: ISessionModel
            by inject(ISessionModel::class.java)
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    val trackingHelper: TrackingHelper
            by inject(TrackingHelper::class.java)


    /**
     * Input for the next insert; null means there is nothing to insert. insertSession resets it
     * after each finished attempt.
     */
    override var firestoreVideoVO: FirestoreVideoVO? = null
    override var workoutDurationInSec: Int = 0
    override var videoVersionID: String = ""

    /**
     * Recomputed on each access from the current Google account extended with fitnessOptions.
     */
    private val googleAccount: GoogleSignInAccount
        get() = GoogleSignIn.getAccountForExtension(mContext, fitnessOptions)

    private val fitnessOptions: FitnessOptions by lazy {
        FitnessOptions.builder()
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .build()
    }

    /**
     * With permissions granted, the action runs at once. Otherwise the answer arrives later
     * through the activity and must reach onActivityResult with the same code, e.g. 2 for
     * SIGN_IN_AND_INSERT_SESSION.
     */
    override fun signIn(activity: Activity, requestCode: FitActionRequestCode) {
        if (oAuthPermissionsApproved()) {
            performActionForRequestCode(activity, requestCode)
        } else {
            GoogleSignIn.requestPermissions(
                    activity,
                    requestCode.ordinal,
                    googleAccount,
                    fitnessOptions)
        }
    }

    override fun signInAndInsertSession(activity: Activity) {
        signIn(activity, FitActionRequestCode.SIGN_IN_AND_INSERT_SESSION)
    }


    override fun signOut(activity: Activity) {
        // The Task from disableFit is not awaited, so the flag is cleared and the update posted
        // before disconnecting completes.
        Fitness.getConfigClient(activity, googleAccount).disableFit()
        performActionForRequestCode(activity, FitActionRequestCode.SIGN_OUT)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
        // Any result other than RESULT_OK turns Google Fit off and posts UPDATE, whatever its
        // request code. An OK result whose code is outside the enum's ordinals is ignored.
        if (resultCode == Activity.RESULT_OK) {
            FitActionRequestCode.values().getOrNull(requestCode)?.let {
                performActionForRequestCode(activity, it)
            }
        } else {
            GoogleFitHelper.setGoogleFitEnabled(false)
            GoogleFitSessionModelEvent.dispatchUpdate()
        }
    }

    private fun performActionForRequestCode(activity: Activity, requestCode: FitActionRequestCode) {
        when (requestCode) {
            FitActionRequestCode.SIGN_IN -> {
                GoogleFitHelper.setGoogleFitEnabled(true)
                GoogleFitSessionModelEvent.dispatchUpdate()
            }
            FitActionRequestCode.SIGN_OUT -> {
                GoogleFitHelper.setGoogleFitEnabled(false)
                GoogleFitSessionModelEvent.dispatchUpdate()
            }
            // No UPDATE is posted here; the insert's success or failure listener posts
            // UPDATE_INSERT_SESSION instead.
            FitActionRequestCode.SIGN_IN_AND_INSERT_SESSION -> {
                GoogleFitHelper.setGoogleFitEnabled(true)
                insertSession(activity)
            }
        }
    }


    /**
     * Creates and executes the [SessionInsertRequest] using the Fitness sessions client to insert a [Session]
     * with a meditation and a yoga activity segment for the current video.
     */
    private fun insertSession(activity: Activity) {
        val firestoreVideoVO = firestoreVideoVO ?: return
        // omFactor is a percentage turned into a fraction, e.g. 40 becomes 0.4. A null omFactor
        // skips the insert and leaves firestoreVideoVO set.
        val omFactor: Double? = (this.firestoreVideoVO?.omFactor ?: firestoreVideoVO.omFactor)?.let{ it/100.0 }
        // The title is asserted non-null when the request is built, so a video without a title
        // throws NullPointerException.
        omFactor?.let  {
            // Create a session with metadata about the activity.
            val insertRequest = createSessionInsertRequest(firestoreVideoVO.title!!, firestoreVideoVO.videoId.toString(), workoutDurationInSec, it)

            if(insertRequest != null) {
                Fitness.getSessionsClient(activity, googleAccount)
                        .insertSession(insertRequest)
                        .addOnSuccessListener {
                            Log.i(TAG, "Session insert was successful!")

                            // Tracking and the failure keys use the captured local record, so
                            // clearing the property afterwards does not affect them.
                            trackingHelper.trackGoogleFit(firestoreVideoVO, workoutDurationInSec, videoVersionID)

                            GoogleFitSessionModelEvent.dispatchUpdate(GoogleFitSessionModelEvent.Type.UPDATE_INSERT_SESSION)
                            this.firestoreVideoVO = null
                        }
                        .addOnFailureListener { e: Exception ->
                            crashlytics.setCustomKey("video_id", firestoreVideoVO.videoId)
                            crashlytics.setCustomKey("workout_duration_in_secs", workoutDurationInSec)
                            crashlytics.setCustomKey("is_downloaded_file", firestoreVideoVO.hasDownloadedVersion())
                            crashlytics.setCustomKey("stream",if (sessionModel.hasValidAbo()) "premium" else "public")
                            crashlytics.setCustomKey("video_version_id", videoVersionID)

                            // The custom keys set just above accompany this report. Only
                            // ApiException failures also post an event; other errors just clear
                            // the record.
                            crashlytics.recordException(e)
                            if (e is ApiException) {
                                GoogleFitSessionModelEvent.dispatchUpdate(GoogleFitSessionModelEvent.Type.UPDATE_INSERT_SESSION, e)
                            }
                            this.firestoreVideoVO = null
                        }
            }
        }

    }

    /**
     * Creates a Session with one DataSet holding two consecutive activity segments:
     * yoga first, followed by meditation up to the current time.
     */
    private fun createSessionInsertRequest(name: String, id: String, duration: Int, omFactor: Double): SessionInsertRequest {
        // Both values count seconds, like duration, and Calendar.SECOND applies them. The
        // meditation share is truncated and yoga gets the rest: 1200 at 0.25 gives 300 meditation
        // and 900 yoga.
        val totalOmMillis = (duration * omFactor).toInt()
        val totalYogaMillis = duration - totalOmMillis
        // True only when meditation strictly outweighs yoga, so a tie labels the session as yoga.
        val splitIntoOMAndYoga = totalOmMillis > totalYogaMillis
        val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        cal.time = Date()
        val endTime = cal.timeInMillis
        // Walking back from now: meditationEndTime lies 300 s before now and meditationStartTime
        // 1200 s before, opening the yoga segment and the session.
        cal.add(Calendar.SECOND, -totalOmMillis)
        val meditationEndTime = cal.timeInMillis
        cal.add(Calendar.SECOND, -totalYogaMillis)
        val meditationStartTime = cal.timeInMillis

        // Create a data source
        val dataSource = DataSource.Builder()
                .setAppPackageName(AppHelper.getPackageName(mContext))
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setType(DataSource.TYPE_RAW)
                .build()

        // Meditation covers the last totalOmMillis seconds up to now; an omFactor of 0 gives it
        // zero length.
        val meditationActivitySegment = DataPoint.builder(dataSource)
                .setTimeInterval(meditationEndTime, endTime, TimeUnit.MILLISECONDS)
                .setActivityField(Field.FIELD_ACTIVITY, FitnessActivities.MEDITATION)
                .build()

        val yogaActivitySegment = DataPoint.builder(dataSource)
                .setTimeInterval(meditationStartTime, meditationEndTime, TimeUnit.MILLISECONDS)
                .setActivityField(Field.FIELD_ACTIVITY, FitnessActivities.YOGA)
                .build()

        // Both points share one raw data source owned by this app's package, so they go into a
        // single DataSet.
        val dataSet = DataSet.builder(dataSource)
                .addAll(listOf(
                        meditationActivitySegment,
                        yogaActivitySegment))
                .build()

        // Create a session with metadata about the activity.
        val activityType = if (splitIntoOMAndYoga) {
            FitnessActivities.MEDITATION
        } else {
            FitnessActivities.YOGA
        }

        // Appending endTime to the video ID gives each insert its own identifier, so repeated
        // workouts of one video become separate sessions.
        val session = Session.Builder()
                .setName(name)
                .setIdentifier("$id-$endTime")
                .setActivity(activityType)
                .setStartTime(meditationStartTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build()

        val insertRequest = SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(dataSet)
                .build()

        return insertRequest
    }

    /**
     * Checked against the current account on each call, so lost access sends the next action back
     * through the permission request.
     */
    private fun oAuthPermissionsApproved() = GoogleSignIn.hasPermissions(googleAccount, fitnessOptions)



    /**
     * Posted on the default EventBus: UPDATE after the enabled flag changes, and
     * UPDATE_INSERT_SESSION when an insert finishes. error is set only for a failed insert that
     * raised ApiException.
     */
    class GoogleFitSessionModelEvent(val type: Type, val error: ApiException? = null){

        enum class Type {
            UPDATE,
            UPDATE_INSERT_SESSION
        }

        companion object {
            fun dispatchUpdate(type: Type = Type.UPDATE, error: ApiException? = null) {
                EventBus.getDefault().post(GoogleFitSessionModelEvent(type, error))
            }
        }
    }
}
