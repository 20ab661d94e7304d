/*
 * Contract for a user's running and completed programs. The list properties and per-program
 * lookups read state the model already holds, while the update and set methods refresh or replace
 * those lists through Bolts tasks. Lookups and the current program are nullable, so callers must
 * handle a missing entry.
 */
package de.alvenor.videoapp.programs.models

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

interface IUserProgramsModel {

    fun setup(context: Context): Task<Any>
    fun logout()

    val runningUserProgramVOs: List<UserProgramVO>
    fun getRunningUserProgramVO(programVO: ProgramVO): UserProgramVO?
    val completedUserProgramVOs: List<UserProgramVO>
    fun getCompletedUserProgramVO(programVO: ProgramVO): UserProgramVO?
    val currentUserProgram: UserProgramVO?

    fun updateRunningPrograms(context: Context): Task<List<UserProgramVO>>
    fun updateCompletedPrograms(context: Context): Task<List<UserProgramVO>>
    fun setRunningUserPrograms(context: Context, userPrograms: List<UserProgramVO>): Task<Void>
    fun setCompletedUserPrograms(context: Context, userPrograms: List<UserProgramVO>): Task<Void>

}
