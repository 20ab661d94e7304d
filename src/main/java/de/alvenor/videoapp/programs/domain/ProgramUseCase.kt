/*
 * Thin facade that passes each call to one collaborator: subscription checks go to the session
 * model, video lookups to the videos model, joining and leaving programs to a ProgramsService, and
 * download pause, resume and retry to the downloads service. It holds no state beyond these
 * references. Asynchronous results come back as the Bolts tasks the collaborators produce.
 */
package de.alvenor.videoapp.programs.domain

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.programs.ProgramsService
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

import org.koin.java.KoinJavaComponent.inject

class ProgramUseCase {
    private val mVideoModel: IVideosModel by inject(IVideosModel::class.java)
    private val downloadsService: IDownloadsService by inject(IDownloadsService::class.java)
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    /**
     * Created directly rather than injected, so each use case instance holds its own service.
     */
    private val programsService = ProgramsService()

    fun hasValidAbo(): Boolean {
        return mSessionModel.hasValidAbo()
    }

    fun getVideosForIds(context: Context, videoIds: List<Int>)
            : Task<List<FirestoreVideoVO>> {
        return mVideoModel.getVideosWithIds(context, videoIds)
    }

    fun joinProgram(context: Context, programVO: ProgramVO): Task<UserProgramVO> {
        return programsService.join(context, programVO)
    }

    fun leaveProgram(context: Context, programVO: ProgramVO): Task<String> {
        return programsService.leave(context, programVO)
    }

    fun pauseDownload(videoVO: FirestoreVideoVO) {
        downloadsService.pauseDownload(videoVO)
    }

    fun resumeDownload(videoVO: FirestoreVideoVO) {
        downloadsService.resumeDownload(videoVO)
    }

    fun retryDownload(videoVO: FirestoreVideoVO) {
        downloadsService.retryDownload(videoVO)
    }
}
