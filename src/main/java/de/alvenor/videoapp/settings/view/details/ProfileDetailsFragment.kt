/*
 * Shows the signed-in user's profile values (first and last name, email, gender, birth year and a
 * masked password) and lets the user edit each one in a modal dialog. Tapping a row reaches
 * onClick, which checks connectivity and opens the matching dialog builder. It passes the builder
 * a ProfileEditDialogListener whose onSubmitInput validates the input, calls a store function that
 * returns a Bolts Task from an update command, and clears or shows field errors in that Task's
 * continuation. setIsLoading and stylizeEditTextError drive the dialog's button and loading view
 * around the request, and onSuccess re-reads viewModel.sessionData into the rows and shows a
 * success banner. The companion's screenTitle is set by navToThis, shared by every instance, and
 * read for the navigation bar title.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import bolts.Task

import com.google.android.material.textfield.TextInputLayout

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.auth.util.SmartLockPasswordManager
import de.alvenor.videoapp.global.command.auth.UpdateUserInformationCommand
import de.alvenor.videoapp.global.command.auth.UpdateUserPasswordCommand
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.setError
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.settings.view.DateEditText
import de.alvenor.videoapp.settings.view.dialog.AccountDeletionDialog
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Settings detailview to see/edit auth related informations like email, password, birthdate, ...
 */
class ProfileDetailsFragment: ABaseFragment(), View.OnClickListener {

    /**
     * Resolved lazily through Koin. Its sessionData is read fresh on every refresh and every time
     * a dialog opens, so this fragment keeps no copy of the profile values.
     */
    private val viewModel: SettingsDetailsViewModel by viewModel()

    /**
     * Interface to make ProfileEditDialog useable for several types of dialogs (input_forms)
     */
    interface ProfileEditDialogListener {
        // Every method has an empty default body, so each dialog's anonymous listener overrides
        // only the overload that matches its fields: one, two or three layouts, or a plain value
        // for the radio dialog. A call to an overload that is not overridden does nothing.
        fun onSubmitInput(textInputLayout: TextInputLayout, alertDialog: AlertDialog) {}
        fun onSubmitInput(textInputLayout1: TextInputLayout, textInputLayout2: TextInputLayout, alertDialog: AlertDialog) {}
        fun onSubmitInput(textInputLayout1: TextInputLayout, textInputLayout2: TextInputLayout, textInputLayout3: TextInputLayout, alertDialog: AlertDialog) {}
        fun onSubmitInput(value: Any, alertDialog: AlertDialog) {}
        fun onCancel() {}
    }

    /**
     * Connectivity model to check internet connectivity
     */
    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(
        IConnectivityModel::class.java)

    companion object {
        // Fully qualified class name, passed as the tag of the ReplaceFragmentEvent in navToThis.
        val TAG: String = ProfileDetailsFragment::class.java.name

        // Held in the companion, so one value is shared by every instance. navToThis sets it, it
        // keeps its last value until the next call, and null falls back to the base class title.
        var screenTitle: String? = null

        // Stores the page properties in the arguments bundle under the key "pageProperties" and
        // uses the no-argument constructor, so a recreated fragment gets the same arguments back.
        fun newInstance(pageProperties: PageProperties): ProfileDetailsFragment {
            val fragment = ProfileDetailsFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }

        /**
         * In order to show this fragment somewhere else we need to make sure to present this with correct breadcrumb
         */
        fun navToThis(parentBreadcrumb: ArrayList<String>? = null, screenTitle: String?) {
            // The fragment comes from ViewstatesFactory for the SettingsProfile view state with
            // the given parent breadcrumb, not from newInstance.
            val f = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.SettingsProfile, parentBreadcrumb)

            // Set before either event is posted, so the title is already in place when the new
            // fragment asks for its navigation bar title.
            this.screenTitle = screenTitle

            // Both events go to the default EventBus in this order: first the replace event tagged
            // with TAG, then the navigate event for the same fragment instance.
            EventBus.getDefault().post(ReplaceFragmentEvent(f, TAG))
            EventBus.getDefault().post(NavigateToFragmentEvent(f, true, false))
        }
    }

    //
    // LIFECYCLE
    //

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_detail_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Label texts come from the freshly inflated layout, so the colon appended below is added
        // once per view creation and does not pile up when the view is recreated.
        val tvFirstNameLabel: TextView = view.findViewById(R.id.firstNameLabel)
        val tvLastNameLabel: TextView = view.findViewById(R.id.lastNameLabel)
        val tvEmailLabel: TextView = view.findViewById(R.id.emailLabel)
        val tvGenderLabel: TextView = view.findViewById(R.id.genderLabel)
        val tvBirthDateLabel: TextView = view.findViewById(R.id.birthDateLabel)
        val tvPasswordLabel: TextView = view.findViewById(R.id.passwordLabel)

        // A colon is added to each label here
        tvFirstNameLabel.text = "${tvFirstNameLabel.text}:"
        tvLastNameLabel.text = "${tvLastNameLabel.text}:"
        tvEmailLabel.text = "${tvEmailLabel.text}:"
        tvGenderLabel.text = "${tvGenderLabel.text}:"
        tvBirthDateLabel.text = "${tvBirthDateLabel.text}:"
        tvPasswordLabel.text = "${tvPasswordLabel.text}:"

        // Set all values if available
        updateSessionInformationValues()

        // Setup delete btn
        val deleteBtn: Button = view.findViewById(R.id.btn_account_deletion)
        // A new deletion dialog is built on each tap. requireContext throws if the fragment is no
        // longer attached.
        deleteBtn.setOnClickListener {
            AccountDeletionDialog(this.requireContext()).showUserAccountDeletionConfirmationDialog()
        }
    }

    //
    // PUBLIC
    //

    /**
     * Update session information like name, email, ... here after somewhere changed one of this values
     */
    fun onSuccess() {
        // Refresh UI
        updateSessionInformationValues()

        // After the view is destroyed, view or rootView may be null. In that case only the row
        // refresh runs, and it is itself a no-op, so no banner appears. The banner is also skipped
        // while the activity is finishing, and it is anchored to the root view.
        view?.rootView?.run {
            if (activity?.isFinishing == false) {
                MessageBannerHelper.notifySuccess(
                    this,
                    Constants.SuccessMessageType.SettingsItemChange
                )
            }
        }
    }

    //
    // PRIVATE
    //

    private fun updateSessionInformationValues() {
        // The work is posted to the view's message queue, so the rows update on a later UI pass.
        // If the fragment has no view, nothing is posted. The guard inside repeats the checks
        // because the fragment may be detached, or its activity finishing, by the time the
        // runnable runs.
        view?.post {
            if (view == null || !isAdded || activity == null || requireActivity().isFinishing) {
                return@post
            }

            // May be null. Then every value below gets null text and shows empty, because the "-"
            // placeholder is used only for a value that is present but blank.
            val pSessionData = viewModel.sessionData

            val tvFirstNameValue: TextView = requireView().findViewById(R.id.firstNameValue)
            val bgNameFirstName: View = requireView().findViewById(R.id.firstNameBg)

            val tvLastNameValue: TextView = requireView().findViewById(R.id.lastNameValue)
            val bgNameLastName: View = requireView().findViewById(R.id.lastNameBg)

            val tvEmailValue: TextView = requireView().findViewById(R.id.emailValue)
            val bgEmail: View = requireView().findViewById(R.id.emailBg)

            val tvGenderValue: TextView = requireView().findViewById(R.id.genderValue)
            val bgGender: View = requireView().findViewById(R.id.genderBg)
            val tvGenderLabel: View = requireView().findViewById(R.id.genderLabel)

            val tvBirthDateValue: TextView = requireView().findViewById(R.id.birthDateValue)
            val bgBirthDate: View = requireView().findViewById(R.id.birthDateBg)

            val tvPasswordValue: TextView = requireView().findViewById(R.id.passwordValue)
            val bgPW: View = requireView().findViewById(R.id.passwordBg)

            // Worked cases: firstName "  " shows "-", firstName null shows an empty field, and
            // "abc" shows as is. setOnClickListener replaces any earlier listener, so repeated
            // refreshes leave exactly one listener per row.
            tvFirstNameValue.text = if (pSessionData?.firstName?.isBlank() == true) "-" else pSessionData?.firstName
            bgNameFirstName.setOnClickListener(this)
            tvLastNameValue.text = if (pSessionData?.lastName?.isBlank() == true) "-" else pSessionData?.lastName
            bgNameLastName.setOnClickListener(this)
            tvEmailValue.text = if (pSessionData?.email?.isBlank() == true) "-" else pSessionData?.email
            bgEmail.setOnClickListener(this)

            // The gender row and its label appear only when the presentation language is German.
            // Otherwise both are GONE and no click listener is set in this pass. onClick repeats
            // the same language check.
            if (viewModel.getPresentationLanguage(requireView().context) == Locale.GERMAN) {
                bgGender.visibility = View.VISIBLE
                tvGenderLabel.visibility = View.VISIBLE
                tvGenderValue.text = if (pSessionData?.gender?.isBlank() == true) "-" else pSessionData?.gender
                bgGender.setOnClickListener(this)
            } else {
                tvGenderLabel.visibility = View.GONE
                bgGender.visibility = View.GONE
            }

            tvBirthDateValue.text = if (pSessionData?.yearOfBirth?.isBlank() == true) "-" else pSessionData?.yearOfBirth
            bgBirthDate.setOnClickListener(this)

            // Always a fixed mask of six asterisks. The real password and its length are never
            // read here.
            tvPasswordValue.text = "******"
            bgPW.setOnClickListener(this)
        }
    }

    //
    // OVERWRITES
    //

    override fun getNavigationBarTitle(context: Context): String? {
        // The companion's screenTitle wins whenever it is non-null, for any instance of this
        // fragment.
        return screenTitle ?: super.getNavigationBarTitle(context)
    }

    //
    // LISTENERS
    //

    override fun onClick(view: View?) {
        // A null view is ignored.
        view ?: return

        // Without connectivity no dialog opens. The offline fragment is shown instead, with this
        // page's breadcrumb, or null when pageProperties is absent.
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return
        }

        when (view.id) {
            // The second argument picks which field of the name dialog gets focus: 0 for first
            // name, 1 for last name.
            R.id.firstNameBg -> showNameDialog(view, 0)
            R.id.lastNameBg -> showNameDialog(view, 1)
            R.id.emailBg -> {
                val sessionData = viewModel.sessionData
                val title = getString(R.string.text_profile_details_dialog_email_title)
                val desc = getString(R.string.text_profile_details_dialog_email_desc)
                val hint = getString(R.string.text_profile_details_dialog_email_hint)
                val btn = getString(R.string.text_profile_details_dialog_email_pos_button)
                // The current email prefills the field, and a null email leaves it empty.
                showSingleEditTextDialog(view.context, title, desc, sessionData?.email, hint, btn, object : ProfileEditDialogListener {
                    override fun onSubmitInput(textInputLayout: TextInputLayout, alertDialog: AlertDialog) {
                        // Input is trimmed before validation and storing, so surrounding spaces
                        // never reach the update command.
                        val email = textInputLayout.editText?.text?.trim().toString()

                        if (FormValidationHelper.isValidEmail(email)) {
                            // Loading starts before the request. In the continuation, loading is
                            // cleared first and the error look is applied afterwards, so an error
                            // leaves the positive button disabled instead of re-enabled by
                            // setIsLoading(false).
                            setIsLoading(alertDialog, true)
                            storeNewEmailAddress(email).continueWith {
                                setIsLoading(alertDialog, false)
                                if (it.error == null) {
                                    stylizeEditTextError(alertDialog, textInputLayout, false)
                                    onSuccess()
                                    alertDialog.dismiss()
                                } else {
                                    // Request failures show the message from getReadableMessage on
                                    // the field itself. This includes the already-faulted Task
                                    // returned by storeNewEmailAddress when offline.
                                    textInputLayout.setError(it.error.getReadableMessage())
                                    stylizeEditTextError(alertDialog, textInputLayout, true)
                                }
                            }
                        } else {
                            // A local validation failure sends no request.
                            textInputLayout.setError(getString(R.string.error_signup_validation_invalid_email_message))
                            stylizeEditTextError(alertDialog, textInputLayout, true)
                        }
                    }
                }, true)
            }
            R.id.birthDateBg -> {
                val sessionData = viewModel.sessionData
                // The stored year string prefills the field as is.
                val age = sessionData?.yearOfBirth
                val now = Calendar.getInstance().get(Calendar.YEAR)
                // The accepted range is the last 110 years up to this year, inclusive. For a
                // current year Y, any year from Y-110 to Y passes, 111 values in all, while Y+1 or
                // Y-111 is rejected.
                val startYear = now - 110
                val endYear = now
                val title = getString(R.string.text_profile_details_dialog_bd_title)
                val desc = getString(R.string.text_profile_details_dialog_bd_desc)
                val hint = getString(R.string.text_profile_details_dialog_bd_hint)
                val btn = getString(R.string.text_profile_details_dialog_bd_pos_button)
                // The returned layout is kept so its edit text can be cast to DateEditText after
                // the dialog is shown. The cast throws if the layout holds a different edit text
                // type.
                val textInputLayout = showDateEditTextDialog(view.context, title, desc, age, hint, btn, object : ProfileEditDialogListener {
                    override fun onSubmitInput(textInputLayout: TextInputLayout, alertDialog: AlertDialog) {
                        // Trimming turns " 42 " into 42. Non-numeric input, including an empty
                        // field, becomes null through toIntOrNull and fails the range check below.
                        val birthYear = textInputLayout.editText?.text?.trim().toString().toIntOrNull()

                        // Only years within the selectable range are stored
                        if (birthYear != null && birthYear in startYear..endYear) {
                            setIsLoading(alertDialog, true)
                            storeNewBirthDate(birthYear).continueWith {
                                setIsLoading(alertDialog, false)
                                if (it.error == null) {
                                    stylizeEditTextError(alertDialog, textInputLayout, false)
                                    onSuccess()
                                    alertDialog.dismiss()
                                } else {
                                    textInputLayout.setError(it.error.getReadableMessage())
                                    stylizeEditTextError(alertDialog, textInputLayout, true)
                                }
                            }
                        } else {
                            // An invalid year only gives the field the error look and disables the
                            // button. Unlike the other dialogs, no message text is set.
                            stylizeEditTextError(alertDialog, textInputLayout, true)
                        }
                    }
                }, true)
                (textInputLayout.editText as DateEditText).listen()
            }
            R.id.genderBg -> {
                // This is only available for german locale
                if (viewModel.getPresentationLanguage(view.context) == Locale.GERMAN) {
                    val sessionData = viewModel.sessionData
                    val gender = sessionData?.gender

                    // Only a stored gender longer than three characters is mapped through
                    // SessionDataParser.GENDER.of to a preselected ordinal. Null or shorter values
                    // give -1, which leaves every radio button unchecked.
                    val checkedIndex = if (gender != null && gender.length > 3) SessionDataParser.GENDER.of(gender).ordinal else -1
                    val title = getString(R.string.text_profile_details_dialog_gender_title)
                    val desc = getString(R.string.text_profile_details_dialog_gender_desc)
                    val btn = getString(R.string.text_profile_details_dialog_gender_pos_button)
                    showTripleRadioButtonDialog(view.context, title, desc, btn, object : ProfileEditDialogListener {
                        override fun onSubmitInput(value: Any, alertDialog: AlertDialog) {
                            setIsLoading(alertDialog, true)
                            // The submitted value is the radio index, and a non-Int value is
                            // treated as 0. An index outside GENDER.values() finds no entry, so an
                            // empty string is sent instead.
                            storeGender(SessionDataParser.GENDER.values().getOrNull((value as? Int) ?: 0)?.value ?: "").continueWith {
                                setIsLoading(alertDialog, false)
                                if (it.error == null) {
                                    onSuccess()
                                    alertDialog.dismiss()
                                } else {
                                    // The error goes to the fragment-level setError extension, not
                                    // to a field, and the dialog stays open.
                                    setError(it.error?.toString())
                                }
                            }
                        }
                    }, checkedIndex)
                }
            }
            R.id.passwordBg -> {
                val title = getString(R.string.text_profile_details_dialog_pw_title)
                val desc = getString(R.string.text_profile_details_dialog_pw_desc)
                val hint1 = getString(R.string.text_profile_details_dialog_old_password)
                val hint2 = getString(R.string.text_profile_details_dialog_new_password)
                val hint3 = getString(R.string.text_profile_details_dialog_new_password_repeat)
                val btn = getString(R.string.text_profile_details_dialog_pw_pos_button)
                // All three fields start empty, and focus index 0 puts the cursor in the
                // current-password field.
                showTripleEditTextDialog(view.context, title, desc, "", "", "", hint1, hint2, hint3, btn, object : ProfileEditDialogListener {
                    // Clears the error look on all three fields. Because stylizeEditTextError with
                    // false also enables the positive button, this re-enables it.
                    private fun resetPasswordErrors(fragment: ProfileDetailsFragment, alertDialog: AlertDialog, textInputLayout1: TextInputLayout, textInputLayout2: TextInputLayout, textInputLayout3: TextInputLayout) {
                        fragment.stylizeEditTextError(alertDialog, textInputLayout1, false)
                        fragment.stylizeEditTextError(alertDialog, textInputLayout2, false)
                        fragment.stylizeEditTextError(alertDialog, textInputLayout3, false)
                    }

                    override fun onSubmitInput(textInputLayout1: TextInputLayout, textInputLayout2: TextInputLayout, textInputLayout3: TextInputLayout, alertDialog: AlertDialog) {
                        // Each password is trimmed, so leading and trailing spaces are dropped in
                        // both validation and the request.
                        val currentPassword = textInputLayout1.editText?.text?.trim().toString()
                        val newPassword = textInputLayout2.editText?.text?.trim().toString()
                        val confirmationPassword = textInputLayout3.editText?.text?.trim().toString()

                        // Errors from a previous submit are cleared first, so only the problem
                        // found in this pass is shown.
                        resetPasswordErrors(this@ProfileDetailsFragment, alertDialog, textInputLayout1, textInputLayout2, textInputLayout3)

                        // Checks run in a fixed order: current-password length first, then
                        // matching and length of the new password. In the failure branches the
                        // length check comes before the mismatch check, so a new password that
                        // fails the length check shows only that error even when the confirmation
                        // also differs.
                        if (FormValidationHelper.isValidPasswordLength(currentPassword)) {
                            if (newPassword == confirmationPassword && FormValidationHelper.isValidPasswordLength(newPassword)) {
                                setIsLoading(alertDialog, true)
                                storeNewPassword(currentPassword, newPassword, confirmationPassword).continueWith {
                                    setIsLoading(alertDialog, false)
                                    // Reset again after the request, so a failure shows only the
                                    // server error on the current-password field.
                                    resetPasswordErrors(this@ProfileDetailsFragment, alertDialog, textInputLayout1, textInputLayout2, textInputLayout3)
                                    if (it.error == null) {
                                        // The new credential is saved through
                                        // SmartLockPasswordManager only when both the activity and
                                        // the stored email are present. Otherwise saving is
                                        // skipped, but the update still counts as successful.
                                        activity?.let {
                                            viewModel.sessionData?.email?.let { email ->
                                                SmartLockPasswordManager.saveCredential(it, email, newPassword)
                                            }
                                        }

                                        onSuccess()
                                        alertDialog.dismiss()
                                    } else {
                                        // Any failure of the request, including the offline Task,
                                        // is shown on the current-password field.
                                        textInputLayout1.setError(it.error.getReadableMessage())
                                        stylizeEditTextError(alertDialog, textInputLayout1, true)
                                    }
                                }
                            }
                            else if (!FormValidationHelper.isValidPasswordLength(newPassword)) {
                                textInputLayout2.setError(getString(R.string.error_signup_validation_invalid_password_length_message))
                                stylizeEditTextError(alertDialog, textInputLayout2, true)
                            }
                            else if (newPassword != confirmationPassword) {
                                textInputLayout3.setError(getString(R.string.error_signup_validation_invalid_password_confirmation_message))
                                stylizeEditTextError(alertDialog, textInputLayout3, true)
                            }
                        } else {
                            textInputLayout1.setError(getString(R.string.error_signup_validation_invalid_pw_message))
                            stylizeEditTextError(alertDialog, textInputLayout1, true)
                        }
                    }
                }, 0)
            }
        }
    }

    //
    // DIALOG HELPER
    //

    internal fun stylizeEditTextError(alertDialog: AlertDialog, textInputLayout: TextInputLayout, isError: Boolean) {
        // Finds the dialog's positive button by R.id.button. The error look tints the box
        // background. The normal look clears the error text and restores a white box with a teal
        // stroke; the error branch leaves the error text and stroke as the caller set them. The
        // button stays disabled while an error shows, until a later call with isError false or
        // showIsLoading(false).
        val positiveButton = alertDialog.findViewById<Button>(R.id.button)
        textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(textInputLayout.context, if (isError) R.color.rusty_red_disabled else R.color.white))
        if (!isError) {
            textInputLayout.error = null
            textInputLayout.setBoxStrokeColor(ContextCompat.getColor(textInputLayout.context, R.color.teal))
        }
        positiveButton?.isEnabled = !isError
    }

    /**
     * Extract name helper method since its used by firstNameBg & lastNameBg
     */
    private fun showNameDialog(view: View, index: Int) {
        // Both names prefill their fields, and a null name leaves its field empty. The index is
        // passed on as the autofocus index.
        val sessionData = viewModel.sessionData
        val firstName = sessionData?.firstName
        val lastName = viewModel.sessionData?.lastName
        val title = getString(R.string.text_profile_details_dialog_name_title)
        val desc = getString(R.string.text_profile_details_dialog_name_desc)
        val hint1 = getString(R.string.text_profile_details_dialog_name_hint)
        val hint2 = getString(R.string.text_profile_details_dialog_name_hint2)
        val btn = getString(R.string.text_profile_details_dialog_name_pos_button)
        showDoubleEditTextDialog(view.context, title, desc, firstName, lastName, hint1, hint2, btn, object : ProfileEditDialogListener {
            override fun onSubmitInput(textInputLayout1: TextInputLayout, textInputLayout2: TextInputLayout, alertDialog: AlertDialog) {
                val fName = textInputLayout1.editText?.text?.trim().toString()
                val lName = textInputLayout2.editText?.text?.trim().toString()

                // Both names must pass isValidName before any request is made.
                if (FormValidationHelper.isValidName(fName) && FormValidationHelper.isValidName(lName)) {
                    setIsLoading(alertDialog, true)
                    storeNewName(fName, lName).continueWith {
                        setIsLoading(alertDialog, false)
                        if (it.error == null) {
                            stylizeEditTextError(alertDialog, textInputLayout1, false)
                            stylizeEditTextError(alertDialog, textInputLayout2, false)
                            onSuccess()
                            alertDialog.dismiss()
                        } else {
                            // A failure from storeNewName is shown only on the first-name field,
                            // whichever name caused it.
                            textInputLayout1.setError(it.error.getReadableMessage())
                            stylizeEditTextError(alertDialog, textInputLayout1, true)
                        }
                    }
                } else {
                    // When both names are invalid, only the first-name field is marked. The
                    // last-name field is marked only when the first name passes.
                    if (!FormValidationHelper.isValidName(fName)) {
                        textInputLayout1.setError(getString(R.string.error_signup_validation_invalid_name_message))
                        stylizeEditTextError(alertDialog, textInputLayout1, true)
                    } else {
                        textInputLayout2.setError(getString(R.string.error_signup_validation_invalid_name_message))
                        stylizeEditTextError(alertDialog, textInputLayout2, true)
                    }
                }
            }
        }, index)
    }

    /**
     * Defined as a member extension, so it can be used only inside this fragment. It runs the
     * callback on the Done editor action and returns false, so the event is not consumed and the
     * editor's default Done handling still runs.
     */
    fun EditText.onDone(pCallback: () -> Unit) {
        setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                pCallback.invoke()
            }
            return@setOnEditorActionListener false
        }
    }

    private fun showSingleEditTextDialog(
        context: Context,
        title: String,
        description: String,
        inputText: String? = "",
        hint: String,
        buttonText: String,
        listener: ProfileEditDialogListener,
        autofocusOnAppear: Boolean? = true
    ): TextInputLayout {
        // Each dialog builder follows the same shape. It inflates a dedicated layout; fills in
        // title, description, button text, prefilled text and hint; and wires Done to a click on
        // the positive button. Then it creates, styles and shows the dialog, and requests focus
        // afterwards.
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_profile_single_edittext, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvDescription = view.findViewById<TextView>(R.id.tv_description)
        val textInputLayout = view.findViewById<TextInputLayout>(R.id.til_input)
        val editText = view.findViewById<EditText>(R.id.et_input)
        val okButton = view.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.close_button)
        tvTitle.text = title
        tvDescription.text = description
        okButton.text = buttonText
        textInputLayout.editText?.setText(inputText)
        textInputLayout.hint = hint
        // Pressing Done on the keyboard performs a click on the positive button, so keyboard
        // submit goes through the same listener path as a tap.
        textInputLayout.editText?.onDone(object : () -> Unit {
            override fun invoke() {
                okButton.performClick()
            }
        })

        builder.setView(view)
        val dialog = builder.create()
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
        // background is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        if (autofocusOnAppear == true) {
            // The soft input mode is set in a runnable posted to the decor view, so it runs on a
            // later UI pass and forces the keyboard open when the dialog appears.
            dialog.window?.decorView?.post {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        okButton.setOnClickListener{ btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The dialog is not dismissed here. The listener decides, and it dismisses only after
            // a successful request.
            listener.onSubmitInput(textInputLayout, dialog)
        }

        closeButton.setOnClickListener { btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Close dismisses first and then reports onCancel. None of the listeners in this
            // fragment override onCancel, so the empty default runs.
            dialog.dismiss()
            listener.onCancel()
        }

        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false)

        dialog.show()

        if (autofocusOnAppear == true) {
            // Focus is requested only after show, on a later UI pass. It is skipped if the
            // fragment was detached or the dialog view has left the window by then. Select-all on
            // focus lets typing replace the prefilled value.
            view.post {
                if (!isAdded) {
                    return@post
                }
                if (view.isAttachedToWindow) {
                    editText.setSelectAllOnFocus(true)
                    editText.requestFocus()
                }
            }
        }

        // Returned for callers that need the layout after showing. The email caller ignores it.
        return textInputLayout
    }

    /**
     * Name dialog for first- & lastname. Email might also use this dialog if the layout is adjusted
     */
    private fun showDoubleEditTextDialog(
        context: Context,
        title: String,
        description: String,
        inputText1: String? = "",
        inputText2: String? = "",
        hint1: String,
        hint2: String,
        buttonText: String,
        listener: ProfileEditDialogListener,
        autoFocusOnStartIndex: Int? = -1
    ) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_profile_double_edittext, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvDescription = view.findViewById<TextView>(R.id.tv_description)
        val textInputLayout1 = view.findViewById<TextInputLayout>(R.id.til_input1)
        val editText1 = view.findViewById<EditText>(R.id.et_input1)
        val textInputLayout2 = view.findViewById<TextInputLayout>(R.id.til_input2)
        val editText2 = view.findViewById<EditText>(R.id.et_input2)
        val okButton = view.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.close_button)
        tvTitle.text = title
        tvDescription.text = description
        okButton.text = buttonText
        textInputLayout1.editText?.setText(inputText1)
        textInputLayout2.editText?.setText(inputText2)
        textInputLayout1.hint = hint1
        textInputLayout2.hint = hint2
        // Only the second field triggers submit on Done.
        textInputLayout2.editText?.onDone(object : () -> Unit {
            override fun invoke() {
                okButton.performClick()
            }
        })

        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // -1, the default, turns off both the forced keyboard and the focus request. Null is not
        // -1, so it turns both on.
        if (autoFocusOnStartIndex != -1) {
            dialog.window?.decorView?.post {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        okButton.setOnClickListener{ btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener.onSubmitInput(textInputLayout1, textInputLayout2, dialog)
        }

        closeButton.setOnClickListener { btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dialog.dismiss()
            listener.onCancel()
        }

        dialog.setCanceledOnTouchOutside(false)

        dialog.show()

        if (autoFocusOnStartIndex != -1) {
            view.post {
                if (!isAdded) {
                    return@post
                }
                if (view.isAttachedToWindow) {
                    // Worked cases: 0 focuses and selects the first field, while 1, null or any
                    // other value except -1 focuses and selects the second.
                    if (autoFocusOnStartIndex == 0) {
                        editText1.setSelectAllOnFocus(true)
                        editText1.requestFocus()
                    } else {
                        editText2.setSelectAllOnFocus(true)
                        editText2.requestFocus()
                    }
                }
            }
        }
    }

    private fun showTripleEditTextDialog(
        context: Context,
        title: String,
        description: String,
        inputText1: String?,
        inputText2: String?,
        inputText3: String?,
        hint1: String,
        hint2: String,
        hint3: String,
        buttonText: String,
        listener: ProfileEditDialogListener,
        autoFocusOnStartIndex: Int? = -1
    ) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_profile_triple_edittext, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvDescription = view.findViewById<TextView>(R.id.tv_description)
        val textInputLayout1 = view.findViewById<TextInputLayout>(R.id.til_input1)
        val editText1 = view.findViewById<EditText>(R.id.et_input1)
        val textInputLayout2 = view.findViewById<TextInputLayout>(R.id.til_input2)
        val editText2 = view.findViewById<EditText>(R.id.et_input2)
        val textInputLayout3 = view.findViewById<TextInputLayout>(R.id.til_input3)
        val editText3 = view.findViewById<EditText>(R.id.et_input3)
        val okButton = view.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.close_button)
        // The positive button starts disabled. The text watcher enables it only once all three
        // fields hold non-blank text.
        okButton.isEnabled = false
        tvTitle.text = title
        tvDescription.text = description
        okButton.text = buttonText
        textInputLayout1.editText?.setText(inputText1)
        textInputLayout2.editText?.setText(inputText2)
        textInputLayout3.editText?.setText(inputText3)
        textInputLayout1.hint = hint1
        textInputLayout2.hint = hint2
        textInputLayout3.hint = hint3

        builder.setView(view)
        val dialog = builder.create()

        // One watcher is shared by the three fields. On every text change in any field, it clears
        // the error look on all three, which itself enables the button, and then sets the button's
        // state from the blankness check. So the final state depends only on whether all three
        // fields are filled.
        val watcher = object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                stylizeEditTextError(dialog, textInputLayout1, false)
                stylizeEditTextError(dialog, textInputLayout2, false)
                stylizeEditTextError(dialog, textInputLayout3, false)

                // Example: current and new password filled but confirmation empty leaves the
                // button disabled. Whitespace-only text also counts as blank.
                okButton.isEnabled = !textInputLayout1.editText?.text.isNullOrBlank() && !textInputLayout2.editText?.text.isNullOrBlank() &&!textInputLayout3.editText?.text.isNullOrBlank()
            }
        }
        textInputLayout1.editText?.addTextChangedListener(watcher)
        textInputLayout2.editText?.addTextChangedListener(watcher)
        textInputLayout3.editText?.addTextChangedListener(watcher)

        // Set end icon background to transparent
        val backgroundColor = ContextCompat.getColor(textInputLayout1.context, R.color.transparent)
        // The end icon view is looked up by id inside each layout, and a null result is skipped.
        textInputLayout1.findViewById<View>(R.id.text_input_end_icon)?.setBackgroundColor(backgroundColor)
        textInputLayout2.findViewById<View>(R.id.text_input_end_icon)?.setBackgroundColor(backgroundColor)
        textInputLayout3.findViewById<View>(R.id.text_input_end_icon)?.setBackgroundColor(backgroundColor)

        // Only the last field triggers submit on Done.
        textInputLayout3.editText?.onDone(object : () -> Unit {
            override fun invoke() {
                okButton.performClick()
            }
        })

        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        if (autoFocusOnStartIndex != -1) {
            dialog.window?.decorView?.post {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        okButton.setOnClickListener{ btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener.onSubmitInput(textInputLayout1, textInputLayout2, textInputLayout3, dialog)
        }

        closeButton.setOnClickListener { btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dialog.dismiss()
            listener.onCancel()
        }

        dialog.setCanceledOnTouchOutside(false)

        dialog.show()

        if (autoFocusOnStartIndex != -1) {
            view.post {
                if (!isAdded) {
                    return@post
                }
                if (view.isAttachedToWindow) {
                    // Unlike the other builders, no select-all is set. 0 and 1 pick the first two
                    // fields, and any other value, including null, picks the third.
                    when (autoFocusOnStartIndex) {
                        0 -> editText1.requestFocus()
                        1 -> editText2.requestFocus()
                        else -> editText3.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Same flow as showSingleEditTextDialog, but with the date layout. The returned layout lets
     * the caller reach its edit text after show.
     */
    private fun showDateEditTextDialog(
        context: Context,
        title: String,
        description: String,
        inputText: String? = "",
        hint: String,
        buttonText: String,
        listener: ProfileEditDialogListener,
        autofocusOnAppear: Boolean? = true
    ): TextInputLayout {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_profile_date_edittext, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvDescription = view.findViewById<TextView>(R.id.tv_description)
        val textInputLayout = view.findViewById<TextInputLayout>(R.id.til_input)
        val editText = view.findViewById<EditText>(R.id.et_input)
        val okButton = view.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.close_button)
        tvTitle.text = title
        tvDescription.text = description
        okButton.text = buttonText
        textInputLayout.editText?.setText(inputText)
        textInputLayout.hint = hint
        textInputLayout.editText?.onDone(object : () -> Unit {
            override fun invoke() {
                okButton.performClick()
            }
        })

        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        if (autofocusOnAppear == true) {
            dialog.window?.decorView?.post {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        okButton.setOnClickListener{ btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener.onSubmitInput(textInputLayout, dialog)
        }

        closeButton.setOnClickListener { btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dialog.dismiss()
            listener.onCancel()
        }

        dialog.setCanceledOnTouchOutside(false)

        dialog.show()

        if (autofocusOnAppear == true) {
            view.post {
                if (!isAdded) {
                    return@post
                }
                if (view.isAttachedToWindow) {
                    editText.setSelectAllOnFocus(true)
                    editText.requestFocus()
                }
            }
        }

        return textInputLayout
    }

    /**
     * Shows three radio buttons mapped to indexes 0 to 2. Unlike the text dialogs, it has no
     * keyboard or focus handling, and it submits a plain Int through onSubmitInput(value, dialog).
     */
    private fun showTripleRadioButtonDialog(
        context: Context,
        title: String,
        description: String,
        buttonText: String,
        listener: ProfileEditDialogListener,
        checkedRadioIndex: Int? = -1
    ): RadioGroup {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.layout_dialog_profile_radio_buttons, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvDescription = view.findViewById<TextView>(R.id.tv_description)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_btn_group)
        val okButton = view.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = view.findViewById(R.id.close_button)

        tvTitle.text = title
        okButton.text = buttonText
        tvDescription.text = description

        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))

        okButton.setOnClickListener{ btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            // Maps the checked button to an index: rb_1 to 0, rb_2 to 1, rb_3 to 2. With nothing
            // checked the id is -1, which also maps to 0, the same as the first button.
            val radioButtonIndex = when (radioGroup.checkedRadioButtonId) {
                R.id.rb_1 -> 0
                R.id.rb_2 -> 1
                R.id.rb_3 -> 2
                else -> 0
            }
            listener.onSubmitInput(radioButtonIndex, dialog)
        }

        closeButton.setOnClickListener { btn: View ->
            btn.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dialog.dismiss()
            listener.onCancel()
        }

        dialog.setCanceledOnTouchOutside(false)

        dialog.show()

        // Preselection happens after show. Index -1 or null leaves every button unchecked. 1 and 2
        // select the second and third buttons, and any other value, such as 0 or 5, selects the
        // first.
        if (checkedRadioIndex != null && checkedRadioIndex != -1) {
            radioGroup.findViewById<AppCompatRadioButton>(when (checkedRadioIndex) {
                2 -> R.id.rb_3
                1 -> R.id.rb_2
                else -> R.id.rb_1
            }).isChecked = true
        }

        // Returned, but the gender caller does not use it.
        return radioGroup
    }

    //
    // INTERNET HELPER
    //

    private fun showOfflineScreen(pParentBreadcrumb: ArrayList<String>?) {
        // Delegates to OfflineFragment's own navigation with the given breadcrumb.
        OfflineFragment.navToThis(pParentBreadcrumb)
    }

    private fun storeGender(gender: String): Task<JSONObject> {
        // Each store function rechecks connectivity, because the connection can drop after onClick
        // checked it. When offline, it opens the offline screen and returns an already-faulted
        // Task, so the caller's continuation still runs and shows the offline message as an error.
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return Task.forError(Exception(getString(R.string.error_no_internet_headline)))
        }

        // Arguments are positional. Gender goes in the fifth slot, after the context and three
        // nulls.
        return UpdateUserInformationCommand(requireContext(), null, null, null, gender).execute()
    }

    private fun storeNewName(pFName: String, pLName: String): Task<JSONObject> {
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return Task.forError(Exception(getString(R.string.error_no_internet_headline)))
        }

        // Only the context and the two names are passed.
        return UpdateUserInformationCommand(requireContext(), pFName, pLName).execute()
    }

    private fun storeNewEmailAddress(pEmailAddress: String): Task<JSONObject> {
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return Task.forError(Exception(getString(R.string.error_no_internet_headline)))
        }

        // Email goes in the fourth slot, after the context and two nulls.
        return UpdateUserInformationCommand(requireContext(), null, null, pEmailAddress).execute()
    }

    internal fun storeNewBirthDate(pBirthYear: Int): Task<JSONObject> {
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return Task.forError(Exception(getString(R.string.error_no_internet_headline)))
        }

        // The birth year goes in as an Int in the sixth slot, after the context and four nulls.
        return UpdateUserInformationCommand(requireContext(), null, null, null, null, pBirthYear).execute()
    }

    private fun storeNewPassword(pCurrentPw: String, pNewPw: String, pConfirmationPw: String): Task<JSONObject> {
        if (!connectivityModel.isConnected()) {
            showOfflineScreen(pageProperties?.breadcrumb)
            return Task.forError(Exception(getString(R.string.error_no_internet_headline)))
        }

        // Unlike the information updates, this command takes no context. All three passwords are
        // passed, the confirmation included.
        return UpdateUserPasswordCommand(pCurrentPw, pNewPw, pConfirmationPw).execute()
    }

    //
    // LOADING ANIMATION HELPER
    //

    /**
     * Show & hide loading state to user while waiting for api request
     */
    internal fun setIsLoading(alertDialog: AlertDialog? = null, pValue: Boolean) {
        // Toggles the fragment-level loading view if the layout has one, then the dialog's own.
        // Without a fragment view, only the dialog part runs.
        val loadingView: LoadingDisplayView? = view?.findViewById(R.id.loading_display_view)
        loadingView?.setLoading(pValue)

        showIsLoading(alertDialog, pValue)
    }

    private fun showIsLoading(alertDialog: AlertDialog? = null, pValue: Boolean) {
        // Returns at once when the dialog has no loading view, and then the button is left
        // unchanged as well.
        val loadingView: LoadingDisplayView = alertDialog?.findViewById(R.id.loading_display_view) ?: return
        val button: Button? = alertDialog.findViewById(R.id.button)

        if (pValue) {
            // Disabling the button blocks a second submit while the request runs. The loading view
            // itself is shown from a posted runnable, which is skipped if the fragment was
            // detached by then.
            button?.isEnabled = false
            button?.setTextColor(ContextCompat.getColor(button.context, R.color.teal_disabled))
            button?.post {
                if (!isAdded) {
                    return@post
                }
                loadingView.setBackgroundVisibility(View.GONE)
                loadingView.setLottieTintColor(R.color.white)
                loadingView.visibility = View.VISIBLE
                loadingView.setLoading(true)
            }

        } else {
            // Re-enables the button even if a field was in error. Callers that then apply the
            // error look disable it again, which is why they call setIsLoading(false) before
            // stylizeEditTextError.
            button?.isEnabled = true
            button?.setTextColor(ContextCompat.getColor(button.context, R.color.white))

            loadingView.setLoading(false)
            loadingView.visibility = View.GONE
            loadingView.post {
                if (!isAdded) {
                    return@post
                }
                // textScaleX is reset to 1 on a later UI pass, and the reset is skipped if the
                // fragment was detached.
                button?.textScaleX = 1f
            }
        }
    }
}
