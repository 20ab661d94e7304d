package de.alvenor.videoapp.global.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.RateVideoEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.fragments.ABaseDialogFragment
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.googlefit.events.GoogleFitEvent
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import de.alvenor.videoapp.googlefit.models.FitActionRequestCode
import de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.java.KoinJavaComponent

/**
 *  Abstract base class for all dialogs showing at the end of a completed session
 */
abstract class ACompletedDialogFragment : ABaseDialogFragment() {

    // ************************************************************
    // region Properties
    // ************************************************************

    protected lateinit var dialogView: View

    private val internationalisationManager: InternationalizationManager by KoinJavaComponent.inject(InternationalizationManager::class.java)

    protected var statusLabel: TextView? = null

    protected var skipButton: Button? = null

    protected var connectButton: Button? = null

    /**
     * closeButton and okButton are required, while the nullable buttons and label may be absent
     * from a layout.
     */
    protected lateinit var closeButton: ImageButton

    protected lateinit var okButton: Button

    // endregion

    // ************************************************************
    // region Lifecycle
    // ************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Subclasses must assign dialogView before this runs. It is returned as is rather than
     * inflated here, and reading it unassigned throws UninitializedPropertyAccessException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return dialogView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set up listeners.
        connectButton?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onConnectButtonClick()
        }
        skipButton?.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            onSkipButtonClick()
        }
        okButton.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }
        closeButton.setOnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        updateDisplayState()
    }

    /**
     * Cancelling by back press or outside touch also marks Google Fit as skipped and posts
     * RateVideoEvent, the same as dismiss().
     */
    override fun onCancel(dialog: DialogInterface) {
        GoogleFitHelper.setSkipGoogleFit(true)
        EventBus.getDefault().post(RateVideoEvent(arguments))
        super.onCancel(dialog)
    }

    override fun dismiss() {
        // mark google fit as skipped
        GoogleFitHelper.setSkipGoogleFit(true)
        EventBus.getDefault().post(RateVideoEvent(arguments))
        super.dismiss()
    }

    override fun onDestroy() {
        // Unregistered only in onDestroy, so events can still arrive after the view is gone. The
        // handler checks context before touching views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    // endregion

    // ************************************************************
    // region Event listener
    // ************************************************************

    /**
     * Listener for google fit session events. Updates the status text of the dialog
     * according to the result of the session insert.
     */
    @Subscribe
    fun onGoogleFitSessionModelEvent(e: GoogleFitSessionModel.GoogleFitSessionModelEvent) {
        // Only insert-session results change the label, and other event types are ignored.
        when(e.type) {
            GoogleFitSessionModel.GoogleFitSessionModelEvent.Type.UPDATE_INSERT_SESSION -> {
                val colorResId: Int
                val statusText: String?

                val error = e.error
                if (error != null) {
                    colorResId = R.color.errorRed
                    statusText = getString(R.string.error_google_fit_default_message,
                        error.statusCode)
                } else {
                    colorResId = R.color.defaultTextColor
                    statusText = getString(R.string.video_completed_google_fit_status_activated)
                }

                // There is no context when detached, so the label is left unchanged.
                context?.let {
                    statusLabel?.setTextColor(ContextCompat.getColor(it, colorResId))
                    statusLabel?.text = statusText
                }
            }
            else -> return
        }
    }

    // endregion

    // ************************************************************
    // region Private
    // ************************************************************

    /**
     * Sets the visibility of the buttons and the status label according to the google fit state.
     */
    private fun updateDisplayState() {
        // Without a context, the buttons and label keep their layout visibility.
        val context = context ?: return

        val locale = internationalisationManager.getTargetPresentationLocale(context, null)
        // This is exact equality, so a locale with a country, such as Locale("de", "DE"), does not
        // count as German here.
        val isGermany = locale == Locale.GERMAN

        // determine current google fit state from helper
        val isInitialState = !GoogleFitHelper.isSkipGoogleFit() && !GoogleFitHelper.isGoogleFitEnabled()

        // set connect and skip button visibility
        connectButton?.setVisible(isInitialState)
        skipButton?.setVisible(isInitialState)
        // This method always hides okButton.
        okButton.setVisible(false)

        // set status label according to state
        // for Germany: text will be set initially, and only show if google fit settings are initial
        // for other locales: visibility follows the initial state, text is only updated by google fit events
        if (isInitialState && isGermany) {
            statusLabel?.text = getString(R.string.video_completed_google_fit_status_deactivated)
            statusLabel?.setVisible(true)
        } else {
            statusLabel?.setVisible(isInitialState)
        }
    }

    /**
     * Connect button callback. Posts a google fit sign in and session insert event
     * and dismisses the dialog.
     */
    private fun onConnectButtonClick() {
        // connect button will only be visible if skip google fit has not been clicked
        val e = GoogleFitEvent(FitActionRequestCode.SIGN_IN_AND_INSERT_SESSION, arguments)
        // Posted before dismiss(), so it comes before the RateVideoEvent posted there. dismiss()
        // also sets isSkipGoogleFit on this path.
        EventBus.getDefault().post(e)
        dismiss()
    }

    /**
     * Skipping needs no extra step, because dismiss() sets the skip flag and posts RateVideoEvent.
     */
    private fun onSkipButtonClick() = dismiss()

    // endregion
}
