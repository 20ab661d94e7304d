/*
 * Holds one user's enrolment in a program, parsed from JSON, and joins it to the program's content
 * once program is assigned. The constructor reads status, dates and per-unit progress. Setting
 * program then resolves the next unit by finding the program unit at nextUnitIndex and matching it
 * against the user's units by id. The lookups and the finished count read these fields, and
 * fetchUnitsVideos starts a data fetch for every program unit and waits for all of them together.
 */
package de.alvenor.videoapp.programs.vos

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProgramVO() : Parcelable {
    var programID: Int? = null
    var programUserId: Int? = null
    var status: String? = null
    var nextUnitIndex: Int? = null
    var startedAt: Date? = null
    var finishedAt: Date? = null
    var units: ArrayList<UserProgramUnitVO>? = null
    /**
     * Cached result for nextUnitIndex. It is refreshed only when program is assigned, so
     * nextUnitIndex and units must already be set at that point.
     */
    var nextUserProgramUnitVO: UserProgramUnitVO? = null
    var program: ProgramVO? = null
        set(value) {
            field = value
            nextUnitIndex?.let { nextUserProgramUnitVO = getUserProgramUnit(it) }
        }

    @Throws(ParseException::class, JSONException::class)
    constructor(data: JSONObject): this() {
        // Casts with as?, so a value of another type yields null.
        this.programID = data.get("id") as? Int
        this.programUserId = data.get("pu_id") as? Int
        this.status = data.get("status") as? String
        if (data.has("next_unit_index") && !data.isNull("next_unit_index")) {
            this.nextUnitIndex = data.get("next_unit_index") as? Int
        }

        // started_at and finished_at share one formatter because they use the same pattern.
        val formatter = SimpleDateFormat(FORMAT_STARTED_AT, Locale.US)
        if (data.has("started_at") && !data.isNull("started_at")) {
            this.startedAt = formatter.parse(data.get("started_at") as String)
        }
        if (data.has("finished_at") && !data.isNull("finished_at")) {
            this.finishedAt = formatter.parse(data.get("finished_at") as String)
        }

        // units stays null when the key is absent or null, but becomes an empty list for an empty
        // array. Each element must be a JSONObject, or the cast throws.
        if (data.has("units") && !data.isNull("units")) {
            val newUnits = ArrayList<UserProgramUnitVO>()
            (data.get("units") as JSONArray).let {
                for (i in 0 until it.length()) {
                    newUnits.add(UserProgramUnitVO(it.get(i) as JSONObject))
                }
            }

            this.units = newUnits

        }
    }

    fun fetchUnitsVideos(context: Context) : Task<List<FirestoreVideoVO>> {
        val taskSource = TaskCompletionSource<List<FirestoreVideoVO>>()
        // With no program or no units the task list is empty, and whenAll completes at once.
        val tasks = program?.units?.map { it.fetchUnitData(context) } ?: emptyList()

        Task.whenAll(tasks).continueWith { task ->
            when(task.isFaulted) {
                // If any unit fetch fails, the returned task fails with the error reported by
                // whenAll.
                true -> taskSource.setError(task.error)
                else -> taskSource.setResult(emptyList())
            }
        }
        return taskSource.task
    }

    /**
     * Finds the program unit at the given index, then returns the user's progress entry whose id
     * equals that unit's id. Returns null when either step finds nothing.
     */
    fun getUserProgramUnit(unitIndex: Int? = nextUnitIndex):  UserProgramUnitVO? {
        getProgramUnit(unitIndex)?.also {
            units?.forEach { unitVO ->
                if (unitVO.id == it.id) {
                    return unitVO
                }
            }
        }

        return null
    }

    /**
     * Returns the first program unit whose index equals unitIndex, or null when there is no
     * program, no units or no match.
     */
    fun getProgramUnit(unitIndex: Int? = nextUnitIndex): ProgramUnitVO? {
        program?.units?.forEach { programUnitVO ->
            if (programUnitVO.index == unitIndex) {
                return programUnitVO
            }
        }
        return null
    }

    /**
     * Counts user units that have a completion time, giving 0 when units is null.
     */
    val finishedUnitsCount: Int get() {
        var result = 0
        units?.forEach { programUnitVO ->
            if (programUnitVO.completedAt != null) {
                result++
            }
        }

        return result
    }

    companion object {
        private const val FORMAT_STARTED_AT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZZZZZ"
        @JvmField val CREATOR = object : Parcelable.Creator<UserProgramVO> {
            override fun createFromParcel(`in`: Parcel): UserProgramVO {
                `in`.readInt()
                return UserProgramVO()
            }

            override fun newArray(size: Int) = arrayOfNulls<UserProgramVO>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
