/*
 * Contract for loading program foci and programs, with asynchronous work returned as Bolts tasks;
 * a single program can be looked up by either a string or an integer id.
 */
package de.alvenor.videoapp.programs.models

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.programs.network.ProgramFocusResult
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.ProgramVO

interface IProgramsModel {

    fun setup(): Task<Any>
    fun getProgramFocusVOs(): List<ProgramFocusVO>
    fun getPrograms(context: Context, programFocusVO: ProgramFocusVO): Task<ProgramFocusResult>
    fun getProgram(context: Context, id: String): Task<ProgramVO>
    fun getProgram(context: Context, id: Int): Task<ProgramVO>

}
