/*
 * Turns Firestore video documents into FirestoreVideoVO objects filled in for display. Each
 * document goes through parseVideoContent, which adds local download state, a still-image URL, a
 * deep link, teacher data, per-version stream and download URLs, and the favourite flag. API and
 * download URLs are built by prefixing mBaseUrl, and image URLs by prefixing mAssetsBaseUrl. The
 * downloads and videos models come from Koin and are resolved on first use.
 */
package de.alvenor.videoapp.global.model.parser

import android.content.Context

import com.google.firebase.firestore.QuerySnapshot

import de.alvenor.videoapp.R
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.global.helper.StringUtil
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.MultiVersionImageDataVO
import de.alvenor.videoapp.global.model.vo.TeacherVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.firestore.FirestoreTeacherService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import java.util.Locale

import org.koin.java.KoinJavaComponent.inject

class VideosParser(private val context: Context,
                   private val mBaseUrl: String, private val mAssetsBaseUrl: String) {

    private val mDownloadsModel: IDownloadsModel by inject(IDownloadsModel::class.java)
    private val mVideosModel: IVideosModel by inject(IVideosModel::class.java)

    fun parse(videos: QuerySnapshot?): Map<String, FirestoreVideoVO> {
        // A LinkedHashMap keeps snapshot order. If a video id repeats, the later video replaces
        // the value but keeps the first one's position.
        val result = LinkedHashMap<String, FirestoreVideoVO>()

        videos?.documents?.forEach{
            // Documents that toObject cannot map to a FirestoreVideoVO are skipped.
            it.toObject(FirestoreVideoVO::class.java)?.let { noneParsedVideo ->
                val video = parseVideoContent(noneParsedVideo)
                result[video.videoId.toString()] = video
            }
        }

        return result
    }

    /**
     * The passed object is changed in place and returned. A null input yields a new, unfilled
     * FirestoreVideoVO.
     */
    fun parseVideoContent(video: FirestoreVideoVO?): FirestoreVideoVO {
        if(null == video) {
            return FirestoreVideoVO()
        }

        mDownloadsModel.getDownloadedVideoData(video.id)?.let {
            // The downloaded version id is assigned first, and the status is then copied between
            // the objects each downloadedVersion() returns. If the video's own version is null
            // nothing is set, and if the stored one is null the status becomes null.
            video.downloadedVersionID = it.downloadedVersionID
            video.downloadedVersion()?.downloadStatus = it.downloadedVersion()?.downloadStatus
        }

        // videoId must be set here because the image URL, the version URLs and the favourite
        // lookup below all read it.
        video.videoId = video.id
        video.sortValue = video.createdAt
        video.durationString = video.getDurationText(context)

        video.videoStill?.let {
            video.imageUrl = parseImageUrl(video.videoId, it)
        }

        video.ids?.let {
            video.deeplink = parseVideoDeepLink(it)
        }

        parseTeachers(video.teacherNames, video)

        video.versions?.let { versions ->
            parseVideoVersions(versions, video.videoId)
            video.versions = versions
        }

        // Sort indices start empty on every parse.
        video.defaultSortIndices = HashMap()

        video.setIsFavourite(mVideosModel.isFavourite(video.videoId))

        return video
    }

    private fun parseImageUrl(videoId: Int, imageDataVO: MultiVersionImageDataVO?): String {
        // With asset base A, videoId 5, filename "still" and extension "jpg" this gives
        // A/video/video_still/5/big_still.jpg. A null filename or extension is formatted as the
        // text "null".
        return String.format("%s/video/video_still/%s/big_%s.%s", mAssetsBaseUrl,
                videoId, imageDataVO?.filename, imageDataVO?.extension)
    }

    /**
     * Only the last segment is used, so [12, "flow"] gives "/videos/flow". A null or empty list
     * gives "".
     */
    private fun parseVideoDeepLink(detailUrlSegments: ArrayList<Any>?): String {
        var deeplink = ""

        detailUrlSegments?.let { segments ->
            if(segments.size > 0) {
                deeplink = String.format("/videos/%s", segments[segments.size - 1])
            }
        }

        return deeplink
    }

    /**
     * Each map contributes only its first entry, as teacher id to name. An empty map would make
     * next() throw, and an id that is not an integer makes toInt() throw. Names join in order, so
     * maps for A and B give "A, B", and no maps give "" and an empty teacher list.
     */
    private fun parseTeachers(teacherNames: ArrayList<HashMap<String, String>>?, video: FirestoreVideoVO) {
        val teachers = ArrayList<TeacherVO>()
        var allTeacherString = StringBuilder()

        teacherNames?.let { teachersArray ->
            for(i in teachersArray) {
                val (key, value) = i.iterator().next()
                val teacherId = key
                val teachername = value
                val teacherFirestoreVO = FirestoreTeacherService.getPersistedTeacher(teacherId)

                teachers.add(TeacherVO(teacherId.toInt(), teachername, teacherFirestoreVO?.image_url))

                if(allTeacherString.isEmpty()) {
                    allTeacherString = StringBuilder(teachername)
                } else {
                    allTeacherString.append(", ").append(teachername)
                }
            }
        }

        video.allTeacherString = allTeacherString.toString()
        video.teachers = teachers
    }

    private fun parseVideoVersions(versions: ArrayList<VideoVersionVO>, videoId: Int) {
        for(i in versions)
        {
            i.videoId = videoId
            // The preview URL depends only on the video id, so every version gets the same one.
            i.previewM3uUrl = createUrl("/api/v1/video_previews/$videoId/m3u")
            i.playoutUrl = createUrl("/api/v1/video_versions/${i.videoVersionId}/playout")
            i.m3uUrl = createUrl("/api/v1/video_versions/${i.videoVersionId}/m3u")
            val musicText = getMusicText(i.withMusic)

            // Download entries are built only when the version id is known: low quality from
            // mp4_360 first, then high quality from mp4_720.
            i.videoVersionId?.let { videoVersionId ->
                i.downloadVersions = arrayListOf(
                    createDownloadVersion(
                        videoVersionId,
                        i.mp4Download360Size,
                        musicText,
                        "mp4_360",
                        R.string.text_low_quality
                    ),
                    createDownloadVersion(
                        videoVersionId,
                        i.mp4Download720Size,
                        musicText,
                        "mp4_720",
                        R.string.text_high_quality
                    )
                )
            }
        }
    }

    private fun createUrl(path: String): String {
        return mBaseUrl + path
    }

    private fun getMusicText(withMusic: Boolean?): String {
        return context.getString(if(withMusic == true) R.string.text_with_music else R.string.text_without_music)
    }

    /**
     * Version 9 with quality "mp4_720" gets the URL mBaseUrl + "/api/v1/video_versions/9/mp4_720".
     */
    private fun createDownloadVersion(versionId: Int, size: Long?, withMusicText: String, quality: String, qualityResId: Int): DownloadVersionVO {
        val downloadVersion = DownloadVersionVO()
        downloadVersion.videoVersionId = versionId
        downloadVersion.url = createUrl("/api/v1/video_versions/${downloadVersion.videoVersionId}/$quality")
        downloadVersion.size = size
        // The music text is prefixed only when the context locale equals Locale.GERMAN. Otherwise
        // the title is just the quality label plus the size.
        downloadVersion.title = if(InternationalizationManager.getLocaleFromContext(context) != Locale.GERMAN) {
            context.getString(qualityResId) + formatSize(size)
        } else {
            "$withMusicText - " + context.getString(qualityResId) + formatSize(size)
        }

        return downloadVersion
    }

    /**
     * A null, zero or negative size gives "", so the title shows no size. Otherwise the readable
     * size is wrapped in " (…)".
     */
    private fun formatSize(size: Long?): String {
        val resultSize: Long = size ?: 0
        return if (resultSize > 0) " (" + StringUtil.bytesToReadableSize(size) + ")" else ""
    }

}
