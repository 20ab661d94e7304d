/*
 * Declares an asynchronous setup step that takes a Context and returns a Bolts task.
 */
package de.alvenor.videoapp.auth.model

import android.content.Context

import bolts.Task

interface ILottieAnimationModel {
    fun setup(context: Context): Task<Any>
}
