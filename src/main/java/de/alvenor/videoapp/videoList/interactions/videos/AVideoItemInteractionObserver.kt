/*
 * Declares the callbacks a video list item can fire, for VideoItemInteractionObservable to
 * broadcast. Every callback gets the adapter position and a video that may be null. Play and
 * show-information also carry optional programme context.
 */
package de.alvenor.videoapp.videoList.interactions.videos

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

abstract class AVideoItemInteractionObserver {

    /**
     * The null defaults declared here apply to overrides too, because Kotlin overrides cannot
     * declare their own default values.
     */
    abstract fun onPlay(
        adapterPosition: Int, videoData: FirestoreVideoVO?, userProgramVO: UserProgramVO? = null,
        userProgramUnitIndex: Int? = null, programmeUnitId : Int? = null, programmeUserUnitId: Int? = null)

    abstract fun onStartDownload(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onDeleteDownload(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onPauseDownload(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onResumeDownload(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onFailedDownload(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onHandleFavoriteOrBookmark(adapterPosition: Int, videoData: FirestoreVideoVO?)

    abstract fun onShowInformation(
        adapterPosition: Int,
        videoData: FirestoreVideoVO?,
        userProgramVO: UserProgramVO? = null,
        userProgramUnitIndex: Int? = null, programmeUnitId : Int? = null, programmeUserUnitId: Int? = null
    )

    abstract fun onShare(adapterPosition: Int, videoData: FirestoreVideoVO?)
}
