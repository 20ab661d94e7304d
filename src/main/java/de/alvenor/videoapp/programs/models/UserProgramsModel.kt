/*
 * Keeps the signed-in user's running and completed programs in memory, each keyed by program ID
 * with its full program attached. setup fetches both lists from ProgramsService in parallel. Each
 * fetched list goes through a setter that looks up every entry's program through the injected
 * programs model, then replaces its map as a whole and posts an EventBus event. Lookups and the
 * choice of current program read these maps, which are null until the first load and again after
 * logout.
 */
package de.alvenor.videoapp.programs.models

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.services.programs.ProgramsService
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class UserProgramsModel : IUserProgramsModel {

    /**
     * Resolves a program ID to its ProgramVO. An entry whose lookup yields null is left out of the
     * maps.
     */
    private val programsModel : IProgramsModel by KoinJavaComponent.inject(IProgramsModel::class.java)

    private val programsService = ProgramsService()

    /**
     * Null means not loaded yet or logged out. Readers then return null or an empty list.
     */
    private var runningPrograms: HashMap<Int, UserProgramVO>? = null
    private var completedPrograms: HashMap<Int, UserProgramVO>? = null

    override fun setup(context: Context): Task<Any> {
        val taskCompletion = TaskCompletionSource<Any>()

        val fetchTasks = ArrayList<Task<*>>()
        fetchTasks.add(updateRunningPrograms(context))
        fetchTasks.add(updateCompletedPrograms(context))

        // Mirrors the combined outcome of both fetches into taskCompletion, so the returned task
        // faults if either fetch faults.
        Task.whenAll(fetchTasks).continueWithTask { task: Task<Void> ->
            if (task.isFaulted) {
                taskCompletion.trySetError(task.error)
            } else {
                taskCompletion.trySetResult(task.result)
            }
            task
        }

        return taskCompletion.task
    }

    /**
     * With several running programs, the last one in HashMap iteration order that has a next unit
     * is returned, or null if none has one. A single program is returned even without a next unit,
     * and an empty map gives null.
     */
    override val currentUserProgram: UserProgramVO? get() {
        val programs = runningPrograms ?: return null

        if (programs.size > 1) {
            // the last running program that still has a next unit wins
            var current: UserProgramVO? = null
            for ((_, value) in programs) {
                if (value.nextUserProgramUnitVO != null) {
                    current = value
                }
            }
            return current
        } else {
            return programs.values.firstOrNull()
        }
    }

    /**
     * Each entry with a program ID gets its ProgramVO from a separate lookup. Entries with no ID
     * or no program found are dropped, and for a repeated ID the lookup that finishes last wins.
     * Example: IDs 3, null and 7 where only 3 resolves give a map holding just 3.
     */
    override fun setRunningUserPrograms(context: Context, userPrograms: List<UserProgramVO>): Task<Void> {
        val temp = HashMap<Int, UserProgramVO>()

        val program = ArrayList<Task<*>>()
        for (u in userPrograms) {
            val programID = u.programID
            if(programID != null){
                program.add(programsModel.getProgram(context, programID).continueWithTask { task ->
                    val programVO = task.result
                    if(programVO != null){
                        u.program = programVO
                        temp[programID] = u
                    }
                    task
                 })
            }

        }
        // Runs once all lookups finish, even if some faulted. It replaces the whole map, then
        // notifies listeners, and the returned task carries the combined outcome.
        return Task.whenAll(program).continueWithTask { task ->
            runningPrograms = temp
            UserProgramsModelEvent.dispatchUserProgramsUpdate()
            task
        }
    }

    /**
     * Follows the same flow as the running setter, but fills completedPrograms and posts the
     * completion event.
     */
    override fun setCompletedUserPrograms(context: Context, userPrograms: List<UserProgramVO>): Task<Void> {
        val temp = HashMap<Int, UserProgramVO>()

        val program = ArrayList<Task<*>>()
        for (u in userPrograms) {
            val programID = u.programID
            if(programID != null){
                program.add(programsModel.getProgram(context, programID).continueWithTask { task ->
                    val programVO = task.result
                    if(programVO != null){
                        u.program = programVO
                        temp[programID] = u
                    }
                    task
                 })
            }
        }
        return Task.whenAll(program).continueWithTask { task ->
            completedPrograms = temp
            UserProgramsModelEvent.dispatchProgramCompleteUpdate()
            task
        }

    }

    /**
     * Matches ProgramVO.id against the programID keys used when the map was filled.
     */
    override fun getRunningUserProgramVO(programVO: ProgramVO): UserProgramVO? {
        return runningPrograms?.get(programVO.id)
    }

    override fun getCompletedUserProgramVO(programVO: ProgramVO): UserProgramVO? {
        return completedPrograms?.get(programVO.id)
    }

    override fun updateRunningPrograms(context: Context): Task<List<UserProgramVO>> {
        // The continuation returns the fetch task itself, so callers get the fetched list while
        // the program lookups started by the setter may still be running.
        return programsService.getMyRunningPrograms().continueWithTask { task ->
            setRunningUserPrograms(context, task.result!!)
            task
        }.cast()
    }

    override fun updateCompletedPrograms(context: Context): Task<List<UserProgramVO>> {
        return programsService.getMyCompletedPrograms().continueWithTask { task ->
            setCompletedUserPrograms(context, task.result!!)
            task
        }.cast()
    }

    /**
     * Returns a fresh copy, so callers can change it without touching the map. It is empty before
     * loading and after logout.
     */
    override val runningUserProgramVOs: List<UserProgramVO>
        get() = ArrayList(runningPrograms?.values ?: emptyList())

    override val completedUserProgramVOs: List<UserProgramVO>
        get() = ArrayList(completedPrograms?.values ?: emptyList())

    /**
     * Clears both maps, so lookups return null and the lists are empty until the next load.
     */
    override fun logout() {
        runningPrograms = null
        completedPrograms = null
    }

    /**
     * Posted on the default EventBus. type tells subscribers which of the two maps was just
     * replaced.
     */
    class UserProgramsModelEvent(var type: Type) {
        enum class Type{
            PROGRAM_COMPLETE_UPDATE,
            USER_PROGRAMS_UPDATE
        }

        companion object {
            fun dispatchUserProgramsUpdate() {
                EventBus.getDefault().post(UserProgramsModelEvent(Type.USER_PROGRAMS_UPDATE))
            }

            fun dispatchProgramCompleteUpdate() {
                EventBus.getDefault().post(UserProgramsModelEvent(Type.PROGRAM_COMPLETE_UPDATE))
            }
        }
    }
}
