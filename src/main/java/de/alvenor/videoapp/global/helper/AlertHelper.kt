/*
 * Builds and immediately shows AppCompat dialogs themed with R.style.AlertDialogTheme: one-button
 * notices, yes/no or custom-labelled confirmations, and a custom single-input dialog. Text comes
 * either from string resource ids, resolved through the application context, or from ready
 * strings, where null leaves that part out. Some variants return the shown AlertDialog so callers
 * can dismiss it later. The input dialog hands control back through EditTextDialogListener, so
 * checking the input and closing the dialog on submit are left to the caller.
 */
package de.alvenor.videoapp.global.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity

import com.google.android.material.textfield.TextInputLayout

import de.alvenor.videoapp.R

object AlertHelper {

    /**
     * Passing -1 as headlineId leaves the dialog without a title, and any other value is resolved
     * as a string resource; copyTextId is always resolved. The OK handler is empty, so tapping it
     * only closes the dialog.
     */
    fun showAlertWithOkButton(activity: Activity, headlineId: Int, copyTextId: Int) {
        // Strings are looked up through the application context, while the builder gets the
        // activity so the dialog attaches to that activity's window.
        val context = activity.applicationContext
        AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                when (headlineId) {
                    -1 -> {}
                    else -> {
                        setTitle(context.getString(headlineId))
                    }
                }
                setMessage(context.getString(copyTextId))
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ ->
                }
            }
            .show()
    }

    /**
     * Unlike the Int overload, headlineId has no -1 escape here and is always resolved; a null
     * copyText gives a dialog with no message body.
     */
    fun showAlertWithOkButton(activity: Activity, headlineId: Int, copyText: String?) {
        val context = activity.applicationContext
        AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                setTitle(context.getString(headlineId))
                setMessage(copyText)
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ ->
                }
            }
            .show()
    }

    /**
     * Same -1 title rule as the Activity overload above, taking a FragmentActivity instead.
     */
    fun showAlertWithOkButtonAnd(activity: FragmentActivity, headlineId: Int, copyTextId: Int) {
        val context = activity.applicationContext
        AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                when (headlineId) {
                    -1 -> {}
                    else -> {
                        setTitle(context.getString(headlineId))
                    }
                }
                setMessage(context.getString(copyTextId))
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ -> }
            }
            .show()
    }

    fun showAlertWithOkButtonAnd(activity: FragmentActivity, headlineId: Int, copyText: String?) {
        val context = activity.applicationContext
        AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                setTitle(context.getString(headlineId))
                setMessage(copyText)
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ ->
                }
            }
            .show()
    }

    /**
     * Differs from the Activity overload only in parameter type, so a FragmentActivity argument
     * selects this more specific version, which returns the shown dialog.
     */
    fun showAlertWithOkButton(
        activity: FragmentActivity,
        headlineId: Int,
        copyText: String?
    ): AlertDialog {
        val context = activity.applicationContext
        return AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                setTitle(context.getString(headlineId))
                setMessage(copyText)
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ -> }
            }
            .show()
    }

    /**
     * Title and body are plain strings here, so either may be null to omit it.
     */
    fun showAlertWithOkButtonAnd(activity: FragmentActivity, title: String?, body: String?) {
        val context = activity.applicationContext
        AlertDialog
            .Builder(activity, R.style.AlertDialogTheme).apply {
                setTitle(title)
                setMessage(body)
                setPositiveButton(context.getString(R.string.label_ok)) { _, _ -> }
            }
            .show()
    }

    /**
     * No explicitly dismisses the dialog, while Yes only forwards to onYesCallback; with a null
     * callback, Yes just closes the dialog.
     */
    fun showYesNoAlertDialog(
        activity: FragmentActivity,
        headline: String?,
        message: String?,
        onYesCallback: DialogInterface.OnClickListener?
    ): AlertDialog {

        return AlertDialog.Builder(activity, R.style.AlertDialogTheme).apply {
            setTitle(headline)
            setMessage(message)
            setNegativeButton(activity.getString(android.R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            setPositiveButton(activity.getString(R.string.label_yes)) { dialog, which ->
                onYesCallback?.onClick(dialog, which)
            }
        }.show()
    }

    /**
     * activity must be non-null, because the !! below throws before any dialog is built. Button
     * labels come from the caller instead of string resources.
     */
    fun showCustomButtonTextAlertDialog(
        activity: FragmentActivity?,
        headline: String?,
        message: String?,
        positiveButtonText: String?,
        negativeButtonText: String?,
        onYesCallback: DialogInterface.OnClickListener?
    ): AlertDialog {

        return AlertDialog.Builder(activity!!, R.style.AlertDialogTheme).apply {
            setTitle(headline)
            setMessage(message)
            setNegativeButton(negativeButtonText) { dialog, _ ->
                dialog.dismiss()
            }
            setPositiveButton(positiveButtonText) { dialog, which ->
                onYesCallback?.onClick(dialog, which)
            }
        }.show()
    }

    /**
     * The submit button does not close the dialog: onSubmitInput receives the EditText, its
     * TextInputLayout and the dialog, so the caller can set an error or dismiss. autoFocusOnStart
     * defaults to true; false or null skips both the keyboard request and the focus request.
     */
    fun showEditTextDialog(
        context: Context,
        title: String,
        hint: String,
        submitButtonText: String,
        listener: EditTextDialogListener,
        autoFocusOnStart: Boolean? = true,
    ) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // Inflated without a parent, since setView attaches it to the dialog.
        val dialogLayout: View = inflater.inflate(R.layout.layout_dialog_edittext, null)
        val tvTitle = dialogLayout.findViewById<TextView>(R.id.tv_title)
        val textInputLayout = dialogLayout.findViewById<TextInputLayout>(R.id.til_input)
        val editText = dialogLayout.findViewById<EditText>(R.id.et_input)
        val button = dialogLayout.findViewById<Button>(R.id.button)
        val closeButton: AppCompatImageButton = dialogLayout.findViewById(R.id.close_button)

        tvTitle.text = title
        button.text = submitButtonText
        textInputLayout.hint = hint

        builder.setView(dialogLayout)

        val alertDialog = builder.create()
        // A transparent window background lets the inflated layout's own background define the
        // dialog's visible shape.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (autoFocusOnStart == true) {
            // Set before show so the soft keyboard opens as soon as the window takes focus.
            alertDialog.window?.setSoftInputMode(WindowManager
                .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        button.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener.onSubmitInput(editText, textInputLayout,alertDialog)
        }

        // Closes first, then notifies; onCancel runs only from this button, not when the dialog is
        // dismissed in other ways.
        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
            listener.onCancel()
        }

        alertDialog.show()

        if (autoFocusOnStart == true) {
            // Posted so the focus request runs after the shown layout is attached and laid out.
            dialogLayout.post {
                editText?.requestFocus()
            }
        }
    }

    /**
     * Only onSubmitInput must be implemented; onCancel defaults to doing nothing.
     */
    interface EditTextDialogListener {
        fun onCancel() {}
        fun onSubmitInput(editText: EditText, textInputLayout: TextInputLayout, alertDialog: androidx.appcompat.app.AlertDialog)
    }


}
