/*
 * Wraps the program API calls in Bolts tasks. Each method reads the current tracking parameters,
 * sends a request through the injected API service, parses the JSON reply with UserProgramsParser
 * and completes a TaskCompletionSource whose task the caller receives at once. The two getters
 * resolve with the parsed list. join and leave chain two steps: they first store the parsed
 * running programs in the user programs model, then look the given program up in that model to
 * decide the outcome. Found means joined, and absent means left.
 */
package de.alvenor.videoapp.global.services.programs

import android.content.Context
import android.util.Log

import bolts.Continuation
import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.parser.UserProgramsParser
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.models.UserProgramsModel
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

class ProgramsService: IProgramsService {

    companion object { internal val TAG = ProgramsService::class.java.name }

    /**
     * Resolved lazily from Koin on first access, as are the other injected fields here.
     */
    private val apiRequestService: IApiRequestService by inject(IApiRequestService::class.java)
    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)
    /**
     * Holds the running user programs. join and leave write the server's list into it and then
     * read it back to decide whether they succeeded. It is internal rather than private, so it is
     * visible within the module.
     */
    internal val userProgramsModel: IUserProgramsModel by inject(IUserProgramsModel::class.java)



    /**
     * Returns tcs.task at once. The continuation below completes it with the parsed list, or with
     * an error when the parser returns null.
     */
    override fun getMyRunningPrograms(): Task<List<UserProgramVO>> {
        val tcs = TaskCompletionSource<List<UserProgramVO>>()
        val trackingParameters = this.trackingHelper.trackingParameters

        // request method 0 (read)
        this.apiRequestService.request(
            Constants.APIPath.ProgramRunning.path(),
            ApiRequestService.Method.GET,
            trackingParameters).continueWithTask (object : Continuation<JSONObject, Task<List<UserProgramVO>>>{
                override fun then(task: Task<JSONObject>): Task<List<UserProgramVO>> {
                    // continueWithTask runs its continuation whether or not the request task
                    // succeeded, so this parse step is reached on every completion of the request.
                    val json = task.result
                    val userPrograms = UserProgramsParser().parse(json)
                    if (userPrograms != null) {
                        tcs.setResult(userPrograms)
                        // The returned task only ends the chain; callers observe tcs.task, not
                        // this one.
                        return Task.forResult(userPrograms)
                    } else {
                        tcs.setError(Exception("Could not get running programs"))
                        return Task.forError(Exception("Could not get running programs"))
                    }

                }
        })
        return tcs.task
    }

    /**
     * Same flow as getMyRunningPrograms, but it uses the completed-programs path and its own error
     * message.
     */
    override fun getMyCompletedPrograms(): Task<List<UserProgramVO>> {
        val tcs = TaskCompletionSource<List<UserProgramVO>>()
        val trackingParameters = this.trackingHelper.trackingParameters

        this.apiRequestService.request(
            Constants.APIPath.CompletedProgram.path(),
            ApiRequestService.Method.GET,
            trackingParameters).continueWithTask (object : Continuation<JSONObject, Task<List<UserProgramVO>>>{
            override fun then(task: Task<JSONObject>): Task<List<UserProgramVO>> {
                val json = task.result
                val userPrograms = UserProgramsParser().parse(json)
                if (userPrograms != null) {
                    tcs.setResult(userPrograms)
                    return Task.forResult(userPrograms)
                } else {
                    tcs.setError(Exception("Could not get completed programs"))
                    return Task.forError(Exception("Could not get completed programs"))
                }

            }
        })
        return tcs.task
    }

    /**
     * Joins a program of the given programVO, adds created userProgramVo to the userProgramModel
     */
    override fun join(context: Context, programVO: ProgramVO): Task<UserProgramVO> {
        // Completed from either continuation. It fails if parsing fails; otherwise it resolves
        // after the model update with the stored UserProgramVO for this program.
        val tcs = TaskCompletionSource<UserProgramVO>()
        val trackingParameters = this.trackingHelper.trackingParameters

        // request method 1 (write)
        this.apiRequestService.request(
            Constants.APIPath.ProgramJoin.path(programVO.id),
            ApiRequestService.Method.POST,
            trackingParameters).continueWithTask(object : Continuation<JSONObject, Task<Void>>{

                override fun then(apiRequestServiceTask: Task<JSONObject>): Task<Void> {
                    val json = apiRequestServiceTask.result
                    val activeUserPrograms = UserProgramsParser().parse(json)
                    if (activeUserPrograms != null) {
                        Log.d(TAG,"Userprogram UserProgramModel.sharedInstance.set(activeUserPrograms:")
                        // The model update task feeds the next continuation, so the lookup there
                        // runs only after storing has finished.
                        return userProgramsModel.setRunningUserPrograms(context, activeUserPrograms)
                    } else {
                        // tcs fails here, yet the second continuation still runs on the faulted
                        // task. That is why it uses trySet calls, which leave an already completed
                        // tcs unchanged.
                        tcs.setError(Exception("Could not join Program"))
                        return Task.forError(Exception("Could not join Program"))
                    }
                }
            }).continueWithTask(object : Continuation<Void, Task<Void>>{
                override fun then(userProgramsModelTask: Task<Void>): Task<Void> {
                    // The outcome comes from the model, not the response: the program must now
                    // appear among the stored running programs. The value handed to the caller is
                    // the model's entry.
                    val runningUserProgramVO = userProgramsModel.getRunningUserProgramVO(programVO)
                    if (runningUserProgramVO != null){
                        Log.d(TAG, "Userprogram joinComplete")
                        // Listeners are told to refresh only on this successful path.
                        UserProgramsModel.UserProgramsModelEvent.dispatchUserProgramsUpdate()
                        tcs.trySetResult(runningUserProgramVO)
                        return userProgramsModelTask
                    }
                    tcs.trySetError(Exception("Could not join Program"))
                    return Task.forError(Exception("Could not join Program"))
                }
            })
        return tcs.task
    }

    /**
     * Call this function to leave a Program.
     */
    override fun leave(context: Context, programVO: ProgramVO): Task<String> {
        // Resolves with the string "done" when the program is absent from the model after the
        // update; otherwise it fails.
        val tcs = TaskCompletionSource<String>()
        val trackingParameters = this.trackingHelper.trackingParameters

        this.apiRequestService.request(
            Constants.APIPath.ProgramLeave.path(programVO.id),
            ApiRequestService.Method.POST,
            trackingParameters).continueWithTask (object : Continuation<JSONObject, Task<Void>>{
                override fun then(apiRequestServiceTask: Task<JSONObject>): Task<Void> {
                    val json = apiRequestServiceTask.result
                    val activeUserPrograms = UserProgramsParser().parse(json)
                    if (activeUserPrograms != null) {
                        Log.d(TAG,"Userprogram UserProgramModel.sharedInstance.set(activeUserPrograms:")
                        return userProgramsModel.setRunningUserPrograms(context, activeUserPrograms)
                    } else {
                        tcs.setError(Exception("Could not leave Program"))
                        return Task.forError(Exception("Could not leave Program"))
                    }
                }
            }).continueWithTask(object : Continuation<Void, Task<Void>>{
                override fun then(userProgramsModelTask: Task<Void>): Task<Void> {
                    // This is the inverse of join: a program still listed as running after the
                    // server's list is stored means the leave did not take effect. The update
                    // event is dispatched in this failing branch, and the success branch
                    // dispatches none.
                    if(userProgramsModel.getRunningUserProgramVO(programVO)!= null){
                        UserProgramsModel.UserProgramsModelEvent.dispatchUserProgramsUpdate()
                        tcs.trySetError(Exception("Could not leave Program"))
                        return Task.forError(Exception("Could not leave Program"))
                    }
                    Log.d(TAG, "Userprogram leaveComplete")
                    // trySetResult leaves tcs untouched if the parse step already failed it, as in
                    // join.
                    tcs.trySetResult("done")
                    return userProgramsModelTask
                }
            })
        return tcs.task
    }

}
