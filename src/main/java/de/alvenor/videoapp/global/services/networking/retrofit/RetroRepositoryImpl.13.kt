package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Wraps the RetrofitApiService calls for account deletion confirmation, onboarding questions,
// onboarding level and recommendations, each returned as a flow of request states.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
    ): RetroRepository
{
    /**
     * --------------------------------------------------------------------------------------------
     * Delete Account Confirmation
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitUserAccountDeletionConfirmation(body: RetrofitApiRequestBody.DeleteAccountConfirmation): Flow<RetrofitDataState<Unit>> {
        // Created here rather than inside the flow block so that its enclosing method is this
        // function and not the flow's lambda; the name is null if no enclosing method is found.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        // The flow is cold: the API call runs only when a collector starts, and runs again for
        // every new collection.
        return flow {
            val response = retrofitApiService.submitUserAccountDeletionConfirmation(body)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            // A response reaching this block has failed, so it emits Error or Exception rather
            // than Success, each tagged with the method name captured above.
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(this, currentMethodName))
            }
                .onExceptionSuspend {
                    // The qualified this is needed because a bare this here is the failed response
                    // passed as the first argument, so the class name must come from the
                    // repository explicitly.
                    emit(RetrofitDataState.Exception(this, currentMethodName, this@RetroRepositoryImpl.javaClass.simpleName))
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Questions
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun requestOnboardingQuestions(): Flow<RetrofitDataState<List<OnboardingQuestionVO>>> {
        // Same name capture as in the deletion call, kept outside the flow block for the same
        // reason.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.requestOnboardingQuestions()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(this, currentMethodName))
            }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Exception(this, currentMethodName, this@RetroRepositoryImpl.javaClass.simpleName))
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Level
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitOnboardingLevel(body: UserAnswersRequest): Flow<RetrofitDataState<LevelVO>> {
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.submitOnboardingLevel(body)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(this, currentMethodName))
            }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Exception(this, currentMethodName, this@RetroRepositoryImpl.javaClass.simpleName))
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Recommendations
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitOnboardingRecommendations(body: UserAnswersRequest): Flow<RetrofitDataState<RecommendedVideosVO>> {
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.submitOnboardingRecommendations(body)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(this, currentMethodName))
            }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Exception(this, currentMethodName, this@RetroRepositoryImpl.javaClass.simpleName))
                }
        }
    }
}
