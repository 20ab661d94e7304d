/*
 * Declares the program operations as Bolts tasks: listing the user's running and completed
 * programs, and joining or leaving a given program.
 */
package de.alvenor.videoapp.global.services.programs

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

interface IProgramsService {

    fun getMyRunningPrograms(): Task<List<UserProgramVO>>
    fun getMyCompletedPrograms(): Task<List<UserProgramVO>>
    fun join(context: Context, programVO: ProgramVO): Task<UserProgramVO>
    fun leave(context: Context, programVO: ProgramVO): Task<String>

}
