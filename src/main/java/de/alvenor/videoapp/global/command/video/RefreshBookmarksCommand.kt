/*
 * Logs the call and returns the videos model's bookmark refresh task unchanged, so callers chain
 * directly on its JSONObject result.
 */
package de.alvenor.videoapp.global.command.video

import android.util.Log

import bolts.Task

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.model.IVideosModel

import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class RefreshBookmarksCommand: ACommand<JSONObject>() {

    // MODEL
    private val mVideosModel: IVideosModel = KoinJavaComponent.get(IVideosModel::class.java)

    // PUBLIC METHODS
    override fun execute(): Task<JSONObject> {
        Log.v("RefreshBMCommand", "execute")
        // No result handling or error handling is added here.
        return mVideosModel.refreshBookmarksTask()
    }
}
