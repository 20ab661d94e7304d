/*
 * Starts the setup of the recent teachers, videos and news models together and returns one task
 * that finishes when all three are done.
 */
package de.alvenor.videoapp.global.command.setup

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel

import org.koin.java.KoinJavaComponent.get

class SetupRecentItemModelsCommand(val context: Context) : ACommand<Void>() {

    private val recentTeachersModel: FirestoreRecentTeachersModel = get(FirestoreRecentTeachersModel::class.java)
    private val recentVideosModel: FirestoreRecentVideosModel = get(FirestoreRecentVideosModel::class.java)
    private val recentNewsModel: FirestoreRecentNewsModel = get(FirestoreRecentNewsModel::class.java)

    override fun execute(): Task<Void> {
        // All three setup calls start before whenAll is built, so they run at the same time. The
        // combined task carries no result and is faulted if any of the three setups fails.
        return Task.whenAll(
            listOf(
                recentTeachersModel.setup(context),
                recentVideosModel.setup(context),
                recentNewsModel.setup(context)
            )
        )
    }

}
