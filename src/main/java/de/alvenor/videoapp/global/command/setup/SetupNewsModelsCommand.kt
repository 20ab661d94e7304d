/*
 * Starts the news videos, teachers and view model setups at once and returns one task that
 * completes only after all three setup tasks have completed.
 */
package de.alvenor.videoapp.global.command.setup

import bolts.Task
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.home.models.FirestoreNewsTeachersModel
import de.alvenor.videoapp.home.models.FirestoreNewsVideosModel
import de.alvenor.videoapp.home.models.FirestoreNewsViewModel

class SetupNewsModelsCommand : ACommand<Void?>() {

    override fun execute(): Task<Void?> {
        return Task.whenAll(
            listOf(
                FirestoreNewsVideosModel.setup(),
                FirestoreNewsTeachersModel.setup(),
                FirestoreNewsViewModel.setup()
            )
        )
    }
}
