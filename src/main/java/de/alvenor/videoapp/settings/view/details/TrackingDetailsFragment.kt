/*
 * Shows one privacy-tracking consent page: a switch bound to a GDPR consent flag, plus a
 * description body taken from Firestore configuration. The SettingsVO in the arguments selects a
 * FirestoreGdprVO by id, and that id is also the key into the session's gdpr map, which decides
 * the switch's state. Toggling posts the new value to the user-consent API. On success it writes
 * the value into the session map and runs UpdateGdprCommand; on failure it resets the switch to
 * the stored value. The fragment must be created through newInstance so that the required argument
 * exists.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.user.UpdateGdprCommand
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreGdprVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.settings.model.vos.SettingsVO

import org.json.JSONObject
import org.koin.java.KoinJavaComponent.get
import org.koin.java.KoinJavaComponent.inject

class TrackingDetailsFragment : AStaticPageFragment() {
    private val appContext: Context by inject(Context::class.java)
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    private val mApiRequestService: IApiRequestService by inject(IApiRequestService::class.java)

    /**
     * Resolved from Koin when the fragment is constructed, unlike the lazily injected fields
     * above.
     */
    private val firestoreConfigurationsModel : FirestoreConfigurationsModel = get(FirestoreConfigurationsModel::class.java)

    private val settingsVO: SettingsVO
        /**
         * Read from the arguments on each access; throws if the fragment was created without
         * newInstance or the argument is missing.
         */
        private get() = arguments!!.getParcelable<Parcelable>(ARG_SETTINGS_VO)!! as SettingsVO

    private val firestoreGdprVO: FirestoreGdprVO?
        private get() = firestoreConfigurationsModel.gdprForestoreVOs?.firstOrNull { it.id == settingsVO.id }

    private val isGdprEnabled: Boolean
        /**
         * Recomputed on every read, so after a successful save it reflects the new session value.
         * It is false whenever the session, its map, the entry or the key is missing.
         */
        private get() = mSessionModel.sessionData?.gdpr?.get(firestoreGdprVO?.id) ?: false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_tracking_static_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
        val switchCompat = view.findViewById<SwitchCompat>(R.id.switchCompat)

        val title = settingsVO.titleStringResource?.let { getString(it) } ?: settingsVO.title
        titleLabel.text = getString(
            R.string.settings_section_alvenor_privacy_tracking_switch_title,title)
        switchCompat.isChecked = isGdprEnabled
        switchCompat.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Only a change from the stored value sends a request. When the failure path below
            // sets the switch back, this listener fires again with a value equal to isGdprEnabled
            // and does nothing.
            if (isChecked != isGdprEnabled) {
                val jsonObject = JSONObject().apply {
                    put("one_trust_id", firestoreGdprVO?.id)
                    put("gdpr_value", isChecked)
                }
                mApiRequestService.request(
                    Constants.APIPath.UserConsent.path(),
                    ApiRequestService.Method.POST,
                    jsonObject
                ).onSuccess {
                    // The session map is updated only when the request succeeded and a matching
                    // Firestore entry has an id; otherwise the stored state stays unchanged.
                    firestoreGdprVO?.id?.let { id ->
                        mSessionModel.sessionData?.gdpr?.set(
                            id,
                            isChecked
                        )
                    }
                    UpdateGdprCommand()
                        .execute()
                }.continueWith({ task ->
                    // Show the stored value again when the consent was not saved.
                    if (task.isFaulted || task.isCancelled) {
                        // Runs on the UI thread because it touches the switch; a failure in the
                        // request or in the success block both lead here.
                        buttonView.isChecked = isGdprEnabled
                    }
                    null
                }, Task.UI_THREAD_EXECUTOR)
            }
        })
    }

    override fun getVo(): Task<StaticPageVO>? {
        val vo = StaticPageVO()
        // With no matching Firestore entry, the page body is null.
        vo.bodyHtml = firestoreGdprVO?.descriptionApp
        return Task.forResult(vo)
    }

    override fun getNavigationBarTitle(context: Context): String {
        val title = settingsVO.titleStringResource?.let { context.getString(it) } ?: settingsVO.title
        // Uses the string resource when one is set, else the plain title, else an empty string.
        return title?: ""
    }

    companion object {
        const val TAG = "SettingsPrivacyTracking"
        const val ARG_SETTINGS_VO = "settingsVO"
        /**
         * Stores both the page properties and the settings object, which settingsVO later
         * requires.
         */
        fun newInstance(pageProperties: PageProperties, settingsVO: SettingsVO): TrackingDetailsFragment {
            val fragment = TrackingDetailsFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            args.putParcelable(ARG_SETTINGS_VO,settingsVO)
            fragment.arguments = args
            return fragment
        }
    }
}
