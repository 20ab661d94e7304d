/*
 * Sets up the programs model and then the user programs model, one after the other, and returns
 * the task of the second setup.
 */
package de.alvenor.videoapp.global.command.setup

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.IUserProgramsModel

import org.koin.java.KoinJavaComponent.get

class SetupProgramsModelsCommand(val context: Context) : ACommand<Any>() {

    private val mProgramsModel: IProgramsModel = get(IProgramsModel::class.java)
    private val userProgramsModel: IUserProgramsModel = get(IUserProgramsModel::class.java)

    override fun execute(): Task<Any> {
        return mProgramsModel.setup()
            .continueWithTask {
                userProgramsModel.setup(context)
            }
    }

}
