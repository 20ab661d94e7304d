/*
 * Contract for an in-memory record of downloaded videos: checks whether a video is present, adds
 * and removes videos, lists them, looks one up by video id, and resets the whole record.
 */
package de.alvenor.videoapp.downloads.interfaces

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

interface IDownloadsModel {
    fun reset()

    fun hasVideo(videoVO: FirestoreVideoVO): Boolean
    fun addVideo(videoVO: FirestoreVideoVO)
    fun removeVideo(videoVO: FirestoreVideoVO)

    fun getDownloadedVideoVOs(): List<FirestoreVideoVO>
    fun getDownloadedVideoData(videoId: Int): FirestoreVideoVO?
}
