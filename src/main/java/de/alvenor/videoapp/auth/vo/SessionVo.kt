/*
 * Mutable holder for the signed-in user's session state, filled by SessionDataParser and declared
 * Parcelable.
 */
package de.alvenor.videoapp.auth.vo

import android.os.Parcel
import android.os.Parcelable
import de.alvenor.videoapp.global.helper.Constants
import java.util.Date

class SessionVo() : Parcelable {

    var userId: String? = null

    var email: String? = null

    var name: String? = null

    var firstName: String? = null

    var lastName: String? = null

    var canStreamAllVideos: Boolean? = null

    var passId: String? = null

    var passName: String? = null

    var passPaymentChannel: Constants.PassPaymentChannel? = null

    var passExpiresAt: Date? = null

    var isLoggedIn: Boolean? = null

    var latestOnlineTime: Date? = null

    /**
     * Defaults to false, unlike most flags here, which start as null until parsed.
     */
    var offlineMode: Boolean? = false

    var aasm_state: String? = null

    var locale: String? = null

    var lastFreeUsageGrantsLength: Int? = null

    /**
     * Starts as "", matching the value the parser uses when onboarding_state is null.
     */
    var onboardingState: String? = ""

    /**
     * Non-nullable, so it reads false until the parser sets it.
     */
    var newRegisteredUser : Boolean = false

    /** contains the localised gender label */
    var gender: String? = null

    /** contains year of birth */
    var yearOfBirth: String? = null

    var cancelledSubscription: Boolean? = null

    var hasPreviousSubscriptions: Boolean? = null

    /**
     * Keys map to consent booleans. The default is an empty map, so it stays non-null unless it is
     * assigned null.
     */
    var gdpr: MutableMap<String, Boolean>? = mutableMapOf()


    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it as the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<SessionVo> {
        override fun createFromParcel(parcel: Parcel): SessionVo {
            parcel.readInt()
            return SessionVo()
        }

        /**
         * Allocates an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<SessionVo?> {
            return arrayOfNulls(size)
        }
    }
}
