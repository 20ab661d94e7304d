/*
 * Exposes program actions to the program detail screen. Joining, leaving, video lookup and
 * download control go straight through to ProgramUseCase, while navigation to the running programs
 * list is handled here. Each navigation first checks connectivity and sends the user to the
 * offline screen when there is none.
 */
package de.alvenor.videoapp.programs.viewModel

import android.content.Context

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.myAlvenor.MyProgramsListFragment
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.domain.ProgramUseCase
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

import org.koin.java.KoinJavaComponent

class ProgramViewModel(private val useCase: ProgramUseCase): BaseViewModel() {

    /**
     * Koin injects this lazily, and every content check reads it afresh.
     */
    private val connectivityModel : IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)

    fun hasValidAbo(): Boolean {
        return useCase.hasValidAbo()
    }

    fun getVideosForIds(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
        return useCase.getVideosForIds(context, videoIds)
    }

    fun joinProgram(context: Context, programVO: ProgramVO): Task<UserProgramVO> {
        return useCase.joinProgram(context, programVO)
    }

    fun leaveProgram(context: Context, programVO: ProgramVO): Task<String> {
        return useCase.leaveProgram(context, programVO)
    }

    fun pauseDownload(videoVO: FirestoreVideoVO) {
        useCase.pauseDownload(videoVO)
    }

    fun resumeDownload(videoVO: FirestoreVideoVO) {
        useCase.resumeDownload(videoVO)
    }

    fun retryDownload(videoVO: FirestoreVideoVO) {
        useCase.retryDownload(videoVO)
    }

    /**
     * Only shows the offline screen when disconnected. A non-null breadcrumb needs at least two
     * entries, because the second-to-last one is checked. For example, ["Home", "Running
     * Programs", "Detail"] goes back, while a null breadcrumb opens the list with a null
     * breadcrumb.
     */
    fun showMyProgramsList(breadcrumb: ArrayList<String>?, fragment: ProgramDetailFragment) {
        // coming from the running programs list goes back there, otherwise that list is opened
        if (isContentAvailable(breadcrumb)) {
            if (breadcrumb?.get(breadcrumb.size - 2)?.contains(RUNNING_PROGRAMS, true) == true) {
                (fragment.activity as MainActivity).onBackPressed()
            } else {
                val vo = MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyRunningPrograms)
                MyProgramsListFragment.navToThis(breadcrumb, vo)
            }
        }
    }

    /**
     * When offline, this navigates to the offline screen as a side effect before it returns false.
     */
    fun isContentAvailable(breadcrumb: ArrayList<String>?): Boolean {
        return if (!connectivityModel.isConnected()) {
            showOfflineScreen(breadcrumb)
            false
        } else
            true
    }

    private fun showOfflineScreen(breadcrumb: ArrayList<String>?) {
        OfflineFragment.navToThis(breadcrumb)
    }



    companion object {
        /**
         * Matched as a case-insensitive substring of a breadcrumb entry.
         */
        private const val RUNNING_PROGRAMS = "running programs"
    }
}
