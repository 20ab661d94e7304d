/*
 * Runs an account-deletion flow through up to three custom AlertDialogs. The confirmation dialog
 * picks its buttons and text from the session's payment channel. It either sends users with a
 * Google pass to the store, sends other subscribers to a web account page, or asks the view model
 * to start deletion. When that request succeeds, the authentication dialog takes a code and
 * confirms it through the view model. On success it sets a static flag on OnboardingActivity and
 * runs the logout command. The authentication dialog stores its input views in fields that
 * handleUI reads, so handleUI only has an effect after that dialog has been built.
 */
package de.alvenor.videoapp.settings.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.OnboardingActivity
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.auth.LogoutCommand
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.settings.model.network.AccountDeletionResponse
import de.alvenor.videoapp.settings.viewModel.SettingsUserDataViewModel

import org.koin.java.KoinJavaComponent

/**
 * Each dialog inflates its layout through the Activity's inflater. If the context is not an
 * Activity, every view lookup yields null, and the dialog is created without content or click
 * listeners.
 */
class AccountDeletionDialog(private val context: Context) {

    /**
     * Both dependencies are resolved lazily from Koin on first access, so building this object
     * does not touch the session or the view model.
     */
    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    private val mSettingsUserDataViewModel: SettingsUserDataViewModel by KoinJavaComponent.inject(SettingsUserDataViewModel::class.java)

    /**
     * Selects the input box styling applied in handleUI.
     */
    enum class CodeTextStatus {
        NORMAL,
        TYPING,
        ERROR
    }

    /**
     * Each call builds and shows a fresh dialog; no state is kept between calls except what the
     * click listeners capture.
     */
    fun showUserAccountDeletionConfirmationDialog() {
        val hasPaymentChannel = mSessionModel.hasPaymentChannel()
        val passPaymentChannel = mSessionModel.sessionData?.passPaymentChannel
        // A null sessionData or any other channel makes this false, which then counts as a
        // non-Google subscription below.
        val isGoogleSubscription = passPaymentChannel == Constants.PassPaymentChannel.Google

        val inflater = (context as? Activity)?.layoutInflater
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view = inflater?.inflate(R.layout.layout_user_account_deletion_confirmation_dialog, null)
        val closeButton = view?.findViewById<ImageButton>(R.id.close_button)
        val descriptionTextView = view?.findViewById<TextView>(R.id.tv_description)
        val description2TextView = view?.findViewById<TextView>(R.id.tv_description2)
        val actionOkay1Button = view?.findViewById<Button>(R.id.btn_okay1)
        val actionOkay2Button = view?.findViewById<Button>(R.id.btn_okay2)
        val actionCancelSubscriptionButton = view?.findViewById<Button>(R.id.btn_cancel_subscription)
        val actionCancelSubscriptionYEButton = view?.findViewById<Button>(R.id.btn_cancel_subscription_ye)
        val actionCancelButton = view?.findViewById<Button>(R.id.btn_cancel)

        builder.setView(view)

        // Example: with a payment channel via Google, only the second okay button and the store
        // cancel button show. With no channel and a non-Google value, only the first okay button
        // shows, along with the second description. With a non-Google channel, only the web cancel
        // button shows.
        actionOkay1Button?.setVisible(!hasPaymentChannel)
        actionOkay2Button?.setVisible(isGoogleSubscription)
        actionCancelSubscriptionButton?.setVisible(hasPaymentChannel && isGoogleSubscription)
        actionCancelSubscriptionYEButton?.setVisible(hasPaymentChannel && !isGoogleSubscription)
        description2TextView?.setVisible(!hasPaymentChannel)

        // Text trace: no payment channel gives the plain description. A channel with a Google pass
        // gives the Google text. Any other channel overrides that with the web text.
        var textResId = R.string.account_deletion_description
        if (hasPaymentChannel) {
            textResId = R.string.account_deletion_description_subscribed_google
            if (!isGoogleSubscription) {
                textResId = R.string.account_deletion_description_subscribed_ye
            }
        }
        descriptionTextView?.text = context.getString(textResId)

        builder.setCancelable(false)
        val alertDialog = builder.create()

        // The attributes object is edited in place, so centring takes effect without calling
        // setAttributes.
        val dialogWindow = alertDialog.window
        val attributes = dialogWindow?.attributes
        attributes?.gravity = Gravity.CENTER
        // A transparent window background lets the inflated layout's own shape and margins show
        // instead of the default dialog frame.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Shared by both okay buttons. It starts the deletion request, and success needs both the
        // SUCCESS status code and a null or empty error message.
        val listener = View.OnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            mSettingsUserDataViewModel.requestUserAccountDeletion().continueWith { task ->
                val response = task.result
                if (response.mStatusCode == AccountDeletionResponse.ResponseCode.SUCCESS.value && response.mErrorMessage.isNullOrEmpty()) {
                    // The next dialog is shown before this one is dismissed, so the code-entry
                    // step appears immediately.
                    showUserAccountDeletionAuthenticationDialog()
                    alertDialog.dismiss()
                } else {
                    val errorMessage = response.mErrorMessage
                    // A failed response with a null message closes the dialog without any toast.
                    if (errorMessage != null) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                    alertDialog.dismiss()
                }
            }
        }
        actionOkay1Button?.setOnClickListener(listener)
        actionOkay2Button?.setOnClickListener(listener)
        // This path only opens the store and never requests deletion; the user must reopen the
        // flow afterwards.
        actionCancelSubscriptionButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            cancelSubscriptionViaPlaystore()
            alertDialog.dismiss()
        }
        actionCancelSubscriptionYEButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            cancelSubscriptionViaYE()
            alertDialog.dismiss()
        }
        actionCancelButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        closeButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        // Extend the clickable area of the close button.
        (closeButton?.parent?.parent as? View)?.setOnClickListener { closeButton?.performClick() }

        // On Android's Dialog, enabling outside-touch cancel also makes the dialog cancelable
        // again, so back presses dismiss it despite the earlier setCancelable(false).
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    /**
     * Opens the store's subscription page with ACTION_VIEW, leaving resolution of the link to
     * whatever app handles it.
     */
    private fun cancelSubscriptionViaPlaystore() {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.alvenor.de"))
        context.startActivity(i)
    }

    /**
     * The target page comes from a string resource, so it can differ per build or locale without
     * code changes.
     */
    private fun cancelSubscriptionViaYE() {
        val myAccountActionUrl = context.getString(R.string.web_my_account_page)
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(myAccountActionUrl))
        context.startActivity(i)
    }

    /**
     * These are written each time the authentication dialog is built and are read by handleUI. A
     * second authentication dialog replaces the references to the first one's views.
     */
    private var codeEditTIL: TextInputLayout? = null
    private var codeEditText: EditText? = null
    private var actionOkayButton: Button? = null

    /**
     * Builds the code-entry step. The dialog stays open on a wrong code and closes only on
     * success, cancel, close or an outside tap.
     */
    private fun showUserAccountDeletionAuthenticationDialog() {
        val inflater = (context as? Activity)?.layoutInflater
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view = inflater?.inflate(R.layout.layout_user_account_deletion_authentication_dialog, null)
        val closeButton = view?.findViewById<ImageButton>(R.id.close_button)
        codeEditTIL = view?.findViewById(R.id.til_input)
        codeEditText = view?.findViewById(R.id.et_input)
        actionOkayButton = view?.findViewById(R.id.btn_okay)
        val actionCancelButton = view?.findViewById<Button>(R.id.btn_cancel)

        builder.setView(view)

        builder.setCancelable(false)
        val alertDialog = builder.create()

        val dialogWindow = alertDialog.window
        val attributes = dialogWindow?.attributes
        attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Any edit switches to TYPING, which clears a shown error. It also enables the okay button
        // only while the field is non-empty.
        codeEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                handleUI(context, CodeTextStatus.TYPING)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // nothing to do here
            }

            override fun afterTextChanged(p0: Editable?) {
                // nothing to do here
            }
        })

        actionOkayButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            val code = codeEditText?.text.toString()
            // On success the keyboard is hidden before logging out, and the dialog is dismissed
            // last. On failure the dialog stays open in the ERROR style until the next keystroke.
            mSettingsUserDataViewModel.confirmUserAccountDeletion(code).continueWith { task ->
                val response = task.result
                if (response.mStatusCode == AccountDeletionResponse.ResponseCode.SUCCESS.value && response.mErrorMessage.isNullOrEmpty()) {
                    hideKeyboard(context, codeEditText)
                    logout()
                    alertDialog.dismiss()
                } else {
                    handleUI(context, CodeTextStatus.ERROR)
                }
            }
        }
        actionCancelButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        closeButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        // Extend the clickable area of the close button.
        (closeButton?.parent?.parent as? View)?.setOnClickListener { closeButton?.performClick() }

        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    /**
     * The window token of the code field identifies which window's soft keyboard to close.
     */
    private fun hideKeyboard(context: Context, editText: EditText?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(editText?.windowToken, 0)
    }

    /**
     * First sets the okay button from the field content, then applies the style for the given
     * status. Example: an empty field leaves the button disabled in every status.
     */
    private fun handleUI(context: Context, codeStatus: CodeTextStatus) {
        val actionOkayButton = actionOkayButton
        val hasText = (codeEditText?.text.toString().isNotEmpty())
        actionOkayButton?.isEnabled = hasText

        // Only TYPING and NORMAL differ in stroke colour. ERROR leaves the stroke unchanged and
        // replaces the background instead.
        when (codeStatus) {
            CodeTextStatus.NORMAL -> {
                codeEditTIL?.apply {
                    error = null
                    boxBackgroundColor = ContextCompat.getColor(context, R.color.white)
                    boxStrokeColor = ContextCompat.getColor(context, R.color.greyish_brown)
                }
            }
            CodeTextStatus.TYPING -> {
                codeEditTIL?.apply {
                    error = null
                    boxBackgroundColor = ContextCompat.getColor(context, R.color.white)
                    boxStrokeColor = ContextCompat.getColor(context, R.color.teal)
                }
            }
            CodeTextStatus.ERROR -> {
                codeEditTIL?.apply {
                    error = context.getString(R.string.account_deletion_code_error)
                    boxBackgroundColor = ContextCompat.getColor(context, R.color.rusty_red_disabled)
                }
                // This overrides the hasText result above, so a rejected code cannot be
                // resubmitted until the user edits it.
                actionOkayButton?.isEnabled = false
            }
        }
    }

    private fun logout() {
        // flag the account deletion success dialog for the onboarding screen
        OnboardingActivity.isShowAccountDeletionSuccessDialog = true

        // The flag is set first so it is already true before the logout command runs.
        LogoutCommand(context).execute()
    }

    /**
     * Uses the passed context rather than the constructor's, so it can be shown from a different
     * screen. Clearing the flag first makes each set of the flag produce at most one success
     * dialog.
     */
    fun showAccountDeletionRequestSuccessDialog(context: Context) {
        OnboardingActivity.isShowAccountDeletionSuccessDialog = false

        val inflater = (context as? Activity)?.layoutInflater
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view = inflater?.inflate(R.layout.layout_user_account_deletion_request_success_dialog, null)
        val closeButton = view?.findViewById<ImageButton>(R.id.close_button)
        val actionOkayButton = view?.findViewById<Button>(R.id.btn_okay)

        builder.setView(view)

        builder.setCancelable(false)
        val alertDialog = builder.create()

        val dialogWindow = alertDialog.window
        val attributes = dialogWindow?.attributes
        attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        actionOkayButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        closeButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }
        // Extend the clickable area of the close button.
        (closeButton?.parent?.parent as? View)?.setOnClickListener { closeButton?.performClick() }

        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }
}
