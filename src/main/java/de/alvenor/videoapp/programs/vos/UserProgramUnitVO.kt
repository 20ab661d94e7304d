/*
 * Parses a user's progress on one program unit from a JSON object: the id, a date-only due date
 * and a completion timestamp. Each date is parsed with its own pattern from the companion object.
 */
package de.alvenor.videoapp.programs.vos

import android.os.Parcel
import android.os.Parcelable

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class UserProgramUnitVO() : Parcelable {
    var id: Int? = null
    var dueDate: Date? = null
    var completedAt: Date? = null

    @Throws(ParseException::class, JSONException::class)
    constructor(data: JSONObject): this() {
        // A non-Int id gives null rather than an error.
        this.id = data.get("id") as? Int

        val dueDateFormatter = SimpleDateFormat(FORMAT_DUE_DATE, Locale.US)
        // A missing or JSON-null date leaves the field null. A non-string value throws
        // ClassCastException, and a string that does not match the pattern throws ParseException.
        if (data.has("due_date") && !data.isNull("due_date")) {
            this.dueDate = dueDateFormatter.parse(data.get("due_date") as String)
        }

        val completedAtFormatter = SimpleDateFormat(FORMAT_COMPLETED_AT, Locale.US)
        if (data.has("completed_at") && !data.isNull("completed_at")) {
            this.completedAt = completedAtFormatter.parse(data.get("completed_at") as String)
        }
    }


    companion object {
        private const val FORMAT_DUE_DATE = "yyyy'-'MM'-'dd"
        /**
         * Matches a date-time with milliseconds followed by a timezone offset written with a
         * colon.
         */
        private const val FORMAT_COMPLETED_AT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZZZZZ"
        @JvmField val CREATOR = object : Parcelable.Creator<UserProgramUnitVO> {
            override fun createFromParcel(`in`: Parcel): UserProgramUnitVO {
                `in`.readInt()
                return UserProgramUnitVO()
            }

            override fun newArray(size: Int) = arrayOfNulls<UserProgramUnitVO>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
