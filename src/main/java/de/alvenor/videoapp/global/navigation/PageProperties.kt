/*
 * Describes one app screen for navigation and tracking: its ViewstateType, the trail of tracking
 * names that led to it, an optional parameter and whether it belongs to a user program. Getters
 * derive a leanplumState mode label and a page-view tracking name from the type each time they are
 * read, and pageViewTrackingParam fills the %s slot of the parameterised names. The breadcrumb
 * getter joins the incoming trail with this page's own tracking name. The class is Parcelable, and
 * the nested Creator reads the four fields back in the same order writeToParcel writes them.
 */
package de.alvenor.videoapp.global.navigation

import android.os.Parcel
import android.os.Parcelable
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType.*

data class PageProperties(
    val type: ViewstateType,
    val fromPath: ArrayList<String>? = null,
    var pageViewTrackingParam: String? = null,
    val isUserProgram: Boolean = false
) : Parcelable {

    // Sorts screens into mode labels. Types listed with null and types that fall through to else
    // both give no label.
    val leanplumState: String? get() =
        when (type) {
            // These two types get a label only outside a user program. Videoplayer with
            // isUserProgram false gives "Single Training Mode", and with isUserProgram true gives
            // null.
            FilterScreen,
            Videoplayer -> if (!isUserProgram) "Single Training Mode" else null

            ProgramDetail,
            ProgramDetailArticleViewBottomSheet,
            VideoInfoWithImage,
            ProgramUnit,
            ProgramUnitCompleted,
            ProgramCompleted -> "Program Mode"

            ResultScreen,
            VideoRating,
            VideoSortBottomSheet,
            VideoFilterBottomSheet,
            Settings -> null

            Home,
            VideoList,
            VideosCategoriesVertical,
            ProgramList,
            ProgramCategoriesVertical -> "Browse Mode"

            MyAlveNor,
            MyVideosList,
            MyProgramsList -> "Personal Mode"

            RecentVideos,
            RecentTeachers,
            RecentNews -> "Stories Mode"

            UserLists -> "User-Lists"
            UserListDetails -> "User-List-Details"
            DownloadsList -> "Downloads Mode"

            PurchaseSubscription,
            PurchasePrivacy,
            PurchaseTerms,
            SettingsPurchaseAbo,
            SettingsPurchasePrivacy,
            SettingsPurchaseTerms -> "Payment Mode"

            Paywall -> "Offer Page Mode"
            Login -> "Login Mode"
            SettingsOverview,
            SettingsProfile,
            SettingsAbo,
            SettingsNotifications,
            SettingsLanguage,
            SettingsSubsettings,
            SettingsPrivacyData,
            SettingsPrivacyTrackingDetail,
            SettingsTerms,
            SettingsImprint-> "Configuration Mode"

            VideoDetails,
            SettingsGoogleFit,
            SettingsPrivacyTracking-> null

            else -> null
        }

    // There is no else branch, so every ViewstateType constant needs a case here, and a new
    // constant will not compile until one is added. The value is recomputed on every read, so a
    // later change to pageViewTrackingParam shows up in the next value.
    val pageViewTracking: String get() =
        when (type) {
            Paywall -> "paywall"
            PurchaseSubscription -> "purchase_pass"
            PurchasePrivacy -> "Purchase Screen Datenschutzbestimmungen"
            PurchaseTerms -> "Purchase Screen AGB"

            SettingsPurchaseAbo -> "Purchase Screen"
            SettingsPurchasePrivacy -> "Settings-Detail: Purchase Screen Datenschutzbestimmungen"
            SettingsPurchaseTerms -> "Settings-Detail: Purchase Screen AGB"
            //Filter
            FilterScreen -> "FilterScreen"

            // Parameterised names insert pageViewTrackingParam through %s. A null parameter is
            // written as the text "null", so Videoplayer with no parameter gives "Video-Player:
            // null".
            Videoplayer -> String.format(
                "Video-Player: %s",
                pageViewTrackingParam
            )
            ProgramDetail -> String.format(
                "Program-Detail: %s",
                pageViewTrackingParam
            )
            ProgramDetailArticleViewBottomSheet -> String.format(
                "Article-Detail for article: %s",
                pageViewTrackingParam
            )
            VideoInfoWithImage -> String.format(
                "VideoInfoScreen - VideoId: %s",
                pageViewTrackingParam
            )
            ProgramUnit -> "Program-Unit"
            // ProgramCompleted and ProgramUnitCompleted share one tracking name, so the two cannot
            // be told apart by this value alone.
            ProgramCompleted -> "celebration_popup - userprogram"
            ProgramUnitCompleted -> "celebration_popup - userprogram"
            Home -> "Home"
            VideoList -> String.format(
                "Category-Detail: %s",
                pageViewTrackingParam
            )
            VideosCategoriesVertical -> "Vertical video category list"
            ProgramList -> String.format(
                "Program-List for focus: %s",
                pageViewTrackingParam
            )
            ProgramCategoriesVertical -> "Vertical program foci list"
            MyAlveNor -> "My-AlveNor"
            // MyVideosList uses the same "Category-Detail" prefix as VideoList, so both produce
            // the same name for the same parameter.
            MyVideosList -> String.format(
                "Category-Detail: %s",
                pageViewTrackingParam
            )
            MyProgramsList -> String.format(
                "User-Program-List for: %s",
                pageViewTrackingParam
            )
            RecentVideos -> "News-NewVideos-Overlay"
            RecentTeachers -> "News-NewTeachers-Overlay"
            RecentNews -> "News-AlveNor-News-Overlay"
            UserLists -> "Favoritenlisten"
            UserListDetails -> String.format(
                "User List Detail: created-place: %s",
                pageViewTrackingParam
            )
            DownloadsList -> "Downloads"
            SettingsOverview -> "Settings-Overview"
            SettingsProfile -> "Settings-Detail: Profile"
            SettingsGoogleFit -> "Settings-Detail: Google Fit"
            SettingsAbo -> "Settings-Detail: Yoga-pass"
            SettingsNotifications -> "Settings-Detail: Mitteilungen"
            SettingsLanguage -> "Settings-Detail: Language"
            SettingsSubsettings -> String.format(
                "Settings-Detail: %s",
                pageViewTrackingParam
            )
            SettingsPrivacyTracking -> "Settings-Detail: Tracking"
            SettingsPrivacyData -> "Settings-Detail: Datenschutzbestimmungen"
            SettingsPrivacyTrackingDetail -> String.format(
                "Settings-Detail: %s",
                pageViewTrackingParam
            )
            SettingsTerms -> "Settings-Detail: AGB"
            SettingsImprint -> "Settings-Detail: Impressum"

            LostPassword -> "lost_password"
            Login -> "login"
            Privacy -> "privacy"
            Terms -> "terms"
            Settings -> ""
            VideoRating -> "VotingScreen"
            ResultScreen -> "ResultScreen"
            VideoDetails -> String.format(
                "Video-Detail: %s",
                pageViewTrackingParam
            )
            //Filter bottomsheet
            VideoFilterBottomSheet -> "VideoFilterBottomSheet"
            VideoSortBottomSheet -> "VideoSortBottomSheet"
            YogaProfile -> "Yoga-Profile"
            PaywallBrokenSubscription -> "paywall broken subscription"
            Offline -> "Offline"
            VideoCompleted -> "celebration_popup - workout"
        }

    // Builds a new list instead of adding to fromPath, so the stored trail stays unchanged. The
    // result ends with this page's tracking name. For example, fromPath ["Home"] with type
    // ProgramUnit gives ["Home", "Program-Unit"], and a null fromPath gives just ["Program-Unit"].
    val breadcrumb: ArrayList<String>? get() {
        val list = ArrayList<String>()
        if (fromPath != null) {
            for (item in fromPath) {
                list.add(item)
            }
        }
        val pageViewTracking: String? = this.pageViewTracking
        if (pageViewTracking != null) {
            list.add(pageViewTracking)
        }
        return if (list.size > 0) {
            list
        } else {
            null
        }
    }

    // The write order here must match the read order in Creator.createFromParcel, because swapping
    // two writes would shift every later read. The type is stored by constant name and rebuilt
    // with valueOf, so renaming a constant makes older parcels fail to restore with an exception.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeStringList(fromPath)
        parcel.writeString(pageViewTrackingParam)
        // The flag is stored as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (isUserProgram) 1 else 0)
    }

    // Returning 0 declares that the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PageProperties> {
        /**
         * Reads the fields in the order writeToParcel wrote them. The !! holds because
         * writeToParcel always writes the type name first.
         */
        override fun createFromParcel(parcel: Parcel): PageProperties {
            return PageProperties(
                ViewstateType.valueOf(parcel.readString()!!),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        /**
         * Returns an array of the requested size with every slot null, as Parcelable.Creator
         * requires.
         */
        override fun newArray(size: Int): Array<PageProperties?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PageProperties> = Creator()
    }
}
