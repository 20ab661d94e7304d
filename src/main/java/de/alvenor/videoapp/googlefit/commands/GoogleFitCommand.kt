/*
 * Runs one Google Fit action, chosen by a FitActionRequestCode, against the injected session
 * model. Sign-in and sign-out go straight to the model, and the method returns a task that is
 * already complete. The insert path first loads the video record from Firestore; it then fills the
 * model's properties before starting sign-in and insert.
 */
package de.alvenor.videoapp.googlefit.commands

import android.app.Activity
import android.os.Bundle
import bolts.Task
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.googlefit.models.FitActionRequestCode
import de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel
import org.koin.java.KoinJavaComponent.get

class GoogleFitCommand(private val activity: Activity, private val requestCode: FitActionRequestCode, bundle: Bundle? = null) : ACommand<Any?>() {

    private val firestoreVideoService: FirestoreVideoService
            = get(IFirestoreVideoService::class.java) as FirestoreVideoService
    private val mGooglFitSessionModel: IGoogleFitSessionModel
            = get(IGoogleFitSessionModel::class.java)

    private val videoID: String = bundle?.getString("video_id") ?: ""


    private val videoVersionID: String = bundle?.getString("video_version_id") ?: ""


    /**
     * A null bundle yields 0 through the elvis fallback, and Bundle.getInt also returns 0 for a
     * missing key. The value becomes the model's workoutDurationInSec.
     */
    private val workoutDuration: Int = bundle?.getInt("video_workout_duration") ?: 0

    override fun execute(): Task<Any?> {
        when(requestCode) {
            FitActionRequestCode.SIGN_IN -> {
                mGooglFitSessionModel.signIn(activity)
            }

            FitActionRequestCode.SIGN_IN_AND_INSERT_SESSION -> {
                // Bolts runs the onSuccess continuation only if the lookup succeeded. A failed or
                // cancelled lookup propagates in the returned task and leaves the model untouched.
                return firestoreVideoService.getVideoVO(activity, videoID).onSuccess { task ->
                    mGooglFitSessionModel.firestoreVideoVO = task.result

                    mGooglFitSessionModel.workoutDurationInSec = workoutDuration
                    mGooglFitSessionModel.videoVersionID = videoVersionID

                    mGooglFitSessionModel.signInAndInsertSession(activity)
                }
            }

            FitActionRequestCode.SIGN_OUT -> {
                mGooglFitSessionModel.signOut(activity)
            }
        }

        return Task.forResult(Any())
    }

}
