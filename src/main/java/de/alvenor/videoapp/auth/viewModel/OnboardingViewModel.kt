/*
 * Exposes onboarding actions to the UI: deep link data, the lost password request and free usage
 * offers. Every method delegates directly to OnboardingUseCase and returns its Bolts task
 * unchanged.
 */
package de.alvenor.videoapp.auth.viewModel

import bolts.Task
import de.alvenor.videoapp.auth.domain.OnboardingUseCase
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.DeepLinkingModel
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.model.vo.FreeUsageOfferVO
import org.json.JSONObject

class OnboardingViewModel(private val useCase: OnboardingUseCase) : BaseViewModel() {

    fun setDeeplinkData(parser: DeepLinkingParser) {
        useCase.setDeeplinkData(parser)
    }

    /**
     * Overload for when only an id and a type are known instead of a full parser. Both may be
     * null.
     */
    fun setDeeplinkData(mId: String?, mType: DeepLinkingModel.DeeplinkType?) {
        useCase.setDeeplinkData(mId, mType)
    }

    fun getLostPassword(email: String): Task<JSONObject> {
        return useCase.getLostPassword(email)
    }

    fun getFreeUsageOffers(): Task<FreeUsageOfferVO> {
        return useCase.getFreeUsageOffers()
    }
}
