/*
 * Reads programs and program foci from Firestore and exposes them as value objects. setup attaches
 * a live listener to the program_focus collection ordered by position. The listener rebuilds the
 * in-memory focus list and posts an EventBus update on every snapshot, and setup's task completes
 * on the first callback. getPrograms and getProgram run one-off queries against the program
 * collection, build ProgramVOs with the configured asset base URL and wrap each outcome in a Bolts
 * task. The focus list starts empty until the first snapshot arrives.
 */
package de.alvenor.videoapp.programs.models

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.programs.network.ProgramFocusResult
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.ProgramVO

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent.inject

class ProgramsModel: IProgramsModel {

    companion object {
        private const val TAG = "ProgramsModel"
    }

    private val firestore: IFirestoreService by inject(IFirestoreService::class.java)
    /**
     * This is evaluated at construction, so the injected Firestore service resolves then; the
     * delegate above is declared first.
     */
    private val programCollection = firestore.root.collection("program")
    private fun getProgramFocusCollection(): CollectionReference {
        return firestore.root.collection("program_focus")
    }
    internal val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(
        FirestoreConfigurationsModel::class.java)

    /**
     * The listener clears and refills this list, and getProgramFocusVOs hands out this same list
     * object.
     */
    private val programFocusVOs: MutableList<ProgramFocusVO> = mutableListOf()

    override fun setup(): Task<Any> {
        val resultTaskCompletionSource = TaskCompletionSource<Any>()

        getProgramFocusCollection()
            .orderBy("position", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, exception: FirebaseFirestoreException? ->
                if (exception != null) {
                    Log.d(TAG, "Error fechting documents: $exception")
                    // trySet calls do nothing once the task is done, so later snapshots or errors
                    // from the listener, which stays attached, leave the first outcome in place.
                    resultTaskCompletionSource.trySetError(exception)
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    // The list is cleared before refilling, so each snapshot replaces its contents
                    // rather than appending duplicates.
                    programFocusVOs.clear()
                    for (document in snapshot.documents) {
                        val programFocusVO = document.toObject(ProgramFocusVO::class.java)
                        // focus 344 is excluded from the list
                        if (programFocusVO != null && programFocusVO.id != 344) {
                            programFocusVOs.add(programFocusVO)
                        }
                    }

                    // Post update event
                    ProgramsModelEvent.dispatchUpdate()
                }

                // This is also reached when snapshot is null without an exception; setup then
                // succeeds with the list unchanged.
                resultTaskCompletionSource.trySetResult(true)
            }

        return resultTaskCompletionSource.task
    }

    override fun getProgramFocusVOs(): List<ProgramFocusVO> {
        return programFocusVOs
    }

    override fun getPrograms(context: Context, programFocusVO: ProgramFocusVO): Task<ProgramFocusResult> {
        val resultTaskCompletionSource = TaskCompletionSource<ProgramFocusResult>()

        programCollection
            .whereArrayContains("foci", programFocusVO.id!!)
            .get()
            .addOnSuccessListener { snapshot: QuerySnapshot ->
                val progressSet = mutableListOf<ProgramVO>()
                for (doc in snapshot.documents) {
                    val data = doc.data
                    data?.let {
                        val programVO = ProgramVO(context, data, firestoreConfigurationsModel.assetBaseUrl)
                        // Programs whose start date is missing are dropped, so the result may hold
                        // fewer entries than there are matched documents.
                        if (programVO.startDate?.toDate() != null) {
                            progressSet.add(programVO)
                        }
                    }
                }
                resultTaskCompletionSource.trySetResult(ProgramFocusResult(programFocusVO, progressSet))
            }
            .addOnFailureListener { e ->
                resultTaskCompletionSource.trySetError(e)
            }

        return resultTaskCompletionSource.task
    }

    override fun getProgram(context: Context, id: String): Task<ProgramVO> {
        return getProgramInternal(context, id)
    }

    override fun getProgram(context: Context, id: Int): Task<ProgramVO> {
        return getProgramInternal(context, id)
    }

    private fun getProgramInternal(context: Context, id: Any):  Task<ProgramVO> {
        val resultTaskCompletionSource = TaskCompletionSource<ProgramVO>()

        programCollection
            .whereArrayContains("ids", id)
            .get()
            .addOnSuccessListener { snapshot: QuerySnapshot ->
                val data = snapshot.documents.firstOrNull()?.data
                if (data != null) {
                    resultTaskCompletionSource.trySetResult(ProgramVO(context, data, firestoreConfigurationsModel.assetBaseUrl))
                } else {
                    resultTaskCompletionSource.trySetError(Exception("No program found for id $id"))
                }
            }
            .addOnFailureListener { e ->
                resultTaskCompletionSource.trySetError(e)
            }

        return resultTaskCompletionSource.task
    }

    class ProgramsModelEvent(var type: Type) {

        enum class Type {
            UPDATE
        }

        companion object {

            fun dispatchUpdate() {
                // An Exception thrown while posting is caught here and does not reach the snapshot
                // listener.
                try {
                    EventBus.getDefault().post(ProgramsModelEvent(Type.UPDATE))
                } catch (e: Exception) {
                }
            }
        }
    }
}
