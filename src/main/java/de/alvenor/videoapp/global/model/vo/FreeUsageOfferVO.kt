/*
 * Describes a free usage offer mapped from Firestore, where PropertyName on getter and setter
 * binds id, usage_grant_length and usage_grant_unit to the Kotlin properties.
 */
package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.PropertyName

class FreeUsageOfferVO : Parcelable {

    @get:PropertyName("id")
    @set:PropertyName("id")
    var offerId: Int = 0

    /**
     * The defaults of 7 and "days" stay in place when the document lacks these fields, because
     * mapping starts from the no-arg constructor.
     */
    @get:PropertyName("usage_grant_length")
    @set:PropertyName("usage_grant_length")
    var usageGrantLength: Int = 7

    @get:PropertyName("usage_grant_unit")
    @set:PropertyName("usage_grant_unit")
    var usageGrantUnit: String = "days"

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<FreeUsageOfferVO> {
        override fun createFromParcel(parcel: Parcel): FreeUsageOfferVO {
            parcel.readInt()
            return FreeUsageOfferVO()
        }

        override fun newArray(size: Int): Array<FreeUsageOfferVO?> = arrayOfNulls(size)
    }
}
