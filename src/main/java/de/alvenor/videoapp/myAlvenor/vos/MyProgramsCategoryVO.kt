/*
 * Holds one "my programs" category (running or completed) with an optional ProgramVO, and turns
 * the category into a localized title and a page-view tracking string. Both fields are mutable and
 * start null, and both text methods throw when type is null. The object travels between Android
 * components as a Parcelable, so writeToParcel and CREATOR must keep the same field order: a
 * leading int, the enum name, then the program.
 */
package de.alvenor.videoapp.myAlvenor.vos

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import de.alvenor.videoapp.R
import de.alvenor.videoapp.programs.vos.ProgramVO

class MyProgramsCategoryVO() : Parcelable {
    enum class Type {
        MyRunningPrograms,
        MyCompletedPrograms;
    }

    var type: Type? = null
    var programVO: ProgramVO? = null



    /**
     * Sets only the type; programVO stays null until assigned.
     */
    constructor(type: Type): this(){
        this.type = type
    }

    fun getTitle(context: Context): String{
        val title: String = when(type){
            Type.MyRunningPrograms -> {
                context.getString(R.string.main_menu_my_alvenor_running_programs)
            }
            Type.MyCompletedPrograms -> {
                context.getString(R.string.main_menu_my_alvenor_completed_programs)
            }
            else -> throw Exception("Invalid type ${type}")
        }
        return title
    }

    @Throws(Exception::class)
    fun getPageViewTrackingParam(): String{
        return when(this.type){
            Type.MyRunningPrograms -> {
                "running programs"
            }
            Type.MyCompletedPrograms -> {
                "completed programs"
            }
            else -> throw Exception("Invalid type ${type}")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // createFromParcel reads and discards this int, so dropping it on one side alone would
        // shift every later read.
        dest.writeInt(1)
        dest.writeString(type?.name)
        dest.writeParcelable(programVO, flags)
    }

    companion object CREATOR : Parcelable.Creator<MyProgramsCategoryVO> {
        override fun createFromParcel(parcel: Parcel): MyProgramsCategoryVO {
            // Reads in the order writeToParcel writes.
            parcel.readInt()
            return MyProgramsCategoryVO().apply {
                // A null type is written as a null string and reads back as null; a name missing
                // from Type makes valueOf throw IllegalArgumentException.
                type = parcel.readString()?.let { Type.valueOf(it) }
                programVO = parcel.readParcelable(ProgramVO::class.java.classLoader)
            }
        }

        override fun newArray(size: Int): Array<MyProgramsCategoryVO?> {
            return arrayOfNulls(size)
        }
    }
}
