/*
 * Gathers the MyAlveNor screen's data. It looks up the MyAlveNor and favourites categories by
 * type, fetches server-delivered videos, sets up user programs, counts the user's lists and picks
 * a presentation locale. Most methods simply forward to a model, a command or a manager. Only
 * getCreatedUserListsCount adapts a result, and only getPresentationLanguage chooses between
 * sources.
 */
package de.alvenor.videoapp.myAlvenor.domain

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.command.setup.SetupServerDeliveredVideosCommand
import de.alvenor.videoapp.global.helper.AppConfig
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.domain.UserListsUseCase

import java.util.Locale

import org.koin.java.KoinJavaComponent

/**
 * Gathers category, program, list and locale data for the MyAlveNor screen. The two models are
 * resolved lazily through Koin on first access.
 */
class MyAlveNorUseCase(private val userListsUseCase: UserListsUseCase,
                        private val internationalisationManager: InternationalizationManager) {
    
    // region Local properties
    
    private val mCategoriesModel: ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)
    /**
     * Both delegates resolve on first use. A missing Koin binding therefore fails at the first
     * call that reads the model, not at construction.
     */
    private val mUserProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)
    
    // endregion
    
    // region Setup
    
    fun getMyYECategoryVo(): FirestoreCategoryVO? = mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.MyAlveNor)
    
    /**
     * A new command instance is created and executed on each call.
     */
    fun getUserVideosByCategories(): Task<UserVideosResponse> = SetupServerDeliveredVideosCommand().execute()
    
    fun getUserPrograms(context: Context) = mUserProgramsModel.setup(context)
    
    fun getCurrentUserProgram(): UserProgramVO? = mUserProgramsModel.currentUserProgram
    
    /**
     * Wraps the user-lists task and passes cancellation and errors through unchanged. A successful
     * result becomes its size, so three lists yield 3.
     */
    fun getCreatedUserListsCount(): Task<Int> {
        val task = TaskCompletionSource<Int>()
        // The continuation completes the source rather than returning a value, so callers must use
        // the source's task, not this chained one.
        userListsUseCase.getUserLists().continueWith {
            when {
                it.isCancelled -> task.setCancelled()
                it.isFaulted -> task.setError(it.error)
                else -> task.setResult(it.result.count())
            }
        }
        return task.task
    }
    
    fun getUserFavoriteCategoryVO(): FirestoreCategoryVO? = mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.UserFavorites)
    
    /**
     * A null context skips the manager and returns the fallback locale, whatever the session
     * holds. Because the elvis applies to the let result, a null from the manager also yields the
     * fallback.
     */
    fun getPresentationLanguage(context: Context?, sessionData: SessionVo?): Locale = context?.let {
        internationalisationManager.getTargetPresentationLocale(context, sessionData)
    } ?: AppConfig.fallBackLanguageLocale
    
    // endregion
    
}
