/*
 * Declares the contract for signing a user into Google Fit and recording a workout session for a
 * video, with the video and duration supplied through mutable properties.
 */
package de.alvenor.videoapp.googlefit.models

import android.app.Activity
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

interface IGoogleFitSessionModel {
	var videoVersionID: String
	var workoutDurationInSec: Int
	var firestoreVideoVO: FirestoreVideoVO?
	fun signInAndInsertSession(activity: Activity)
	/**
	 * When no request code is given, the sign-in uses FitActionRequestCode.SIGN_IN.
	 */
	fun signIn(activity: Activity, requestCode: FitActionRequestCode = FitActionRequestCode.SIGN_IN)
	fun signOut(activity: Activity)
	fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int)
}
