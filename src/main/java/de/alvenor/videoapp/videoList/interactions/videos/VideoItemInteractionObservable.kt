/*
 * Broadcasts each video item interaction to every registered AVideoItemInteractionObserver.
 * Observers join and leave through registerObserver and unregisterObserver, inherited from
 * android.database.Observable, which stores them in mObservers and rejects null or duplicate
 * registrations. Each notify method walks mObservers from the last index to the first and passes
 * its arguments on unchanged. Observers therefore hear events in reverse order of registration:
 * with A and then B registered, notifyPlay calls B first and then A.
 */
package de.alvenor.videoapp.videoList.interactions.videos

import android.database.Observable

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

class VideoItemInteractionObservable : Observable<AVideoItemInteractionObserver>() {

            /**
             * True when at least one observer is registered, so callers can skip building an event
             * that no one would receive.
             */
            fun hasObservers () : Boolean {
                return mObservers.isNotEmpty()
            }

            fun notifyPlay(
                position: Int, videoData: FirestoreVideoVO?, userProgramVO: UserProgramVO? = null,
                userProgramUnitIndex: Int? = null, programmeUnitId : Int? = null, programmeUserUnitId: Int? = null
            ) {
                // Going backwards means an observer that unregisters itself inside its callback
                // does not shift the indexes still to be visited.
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onPlay(position, videoData, userProgramVO, userProgramUnitIndex,
                        programmeUnitId, programmeUserUnitId)
                }
            }

            fun notifyStartDownload(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onStartDownload(position, videoData)
                }
            }

            fun notifyDeleteDownload(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onDeleteDownload(position, videoData)
                }
            }

            fun notifyPauseDownload(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onPauseDownload(position, videoData)
                }
            }

            fun notifyResumeDownload(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onResumeDownload(position, videoData)
                }
            }

            fun notifyFailedDownload(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onFailedDownload(position, videoData)
                }
            }

            fun notifyHandleFavoriteOrBookmark(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onHandleFavoriteOrBookmark(position, videoData)
                }
            }

            /**
             * The null defaults match the observer signature, so the programme context can be left
             * out.
             */
            fun notifyShowInformation(
                position: Int,
                videoData: FirestoreVideoVO?,
                userProgramVO: UserProgramVO? = null,
                userProgramUnitIndex: Int? = null, programmeUnitId : Int? = null, programmeUserUnitId: Int? = null
            ) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onShowInformation(
                        position, videoData, userProgramVO,
                        userProgramUnitIndex, programmeUnitId, programmeUserUnitId

                    )
                }
            }

            /**
             * Uses the same reverse walk as the other notify methods, so the most recently
             * registered observer shares first.
             */
            fun notifyOnShare(position: Int, videoData: FirestoreVideoVO?) {
                for (i in mObservers.size - 1 downTo 0) {
                    val observer = mObservers[i]
                    observer?.onShare(position, videoData)
                }
            }
        }
