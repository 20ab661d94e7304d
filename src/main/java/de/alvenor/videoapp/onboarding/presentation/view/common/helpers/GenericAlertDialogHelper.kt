/*
 * Builds and shows styled, centered AlertDialogs from fixed layouts, one method per dialog kind,
 * and reports button choices through GenericDialogListener. Each method fills texts and images
 * from its arguments and wires buttons to dismiss the dialog. Each method takes its steps in the
 * same order: take an inflater from an Activity context and inflate the layout, create the dialog
 * from a builder, and make its window transparent and centered. It then binds views, attaches
 * listeners and calls show(). No state is kept between calls; a dialog lives on only through the
 * listeners that capture it.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import de.alvenor.videoapp.R

object GenericAlertDialogHelper {

    /**
     * Callback for a dialog's buttons; only onPositiveClicked must be implemented, while the
     * negative and close hooks default to doing nothing, so callers of dialogs without those
     * buttons need not override them.
     */
    interface GenericDialogListener {
        fun onPositiveClicked()
        fun onNegativeClicked() {}
        fun onCloseClicked() {}
    }

    /**
     * Shows the close/try-again error dialog, which reports nothing back: both buttons just
     * dismiss it.
     */
    fun showErrorAlertDialog(
        context: Context,
        message: String? = null
    ) {

        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            // Only an Activity supplies a layoutInflater here; for any other Context the inflater,
            // and with it dialogView and every view looked up from it, is null, so no text is
            // bound and no listener is attached.
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_error_dialog, null)
        val closeButton = dialogView?.findViewById<ImageButton>(R.id.close_button)
        val doneButton = dialogView?.findViewById<Button>(R.id.btn_try_again)

        // A null or blank message keeps the description the layout already defines, e.g. "  "
        // leaves it unchanged.
        if (!message.isNullOrBlank()){
            dialogView?.findViewById<TextView>(R.id.tv_description)?.text = message
        }

        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        // The transparent window background lets the inflated layout's own shape and corners show
        // instead of the default window background.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        closeButton?.setOnClickListener {
            // Haptic feedback is fired before dismissing, while the view is still attached.
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
        }

        doneButton?.setOnClickListener {
            alertDialog.dismiss()
        }

        // Set properties for the alert dialog
        alertDialog.setCanceledOnTouchOutside(true)

        // Show the alert dialog
        alertDialog.show()
    }

    /**
     * Shows the layout_successful_user_list_from_onboarding dialog; with cancelling disabled on
     * the builder and outside touches ignored below, it can be left only through its close or
     * positive button.
     */
    fun showSuccessfullyCreatedUserListOnOnBoardingDialog(
        context: Context,
        callback: GenericDialogListener?,
        showCloseButton: Boolean = true
    ) {
        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_successful_user_list_from_onboarding, null)
        val closeButton = dialogView?.findViewById<ImageButton>(R.id.buttonClose)
        val doneButton = dialogView?.findViewById<Button>(R.id.btn_positive)
        val bgImage = dialogView?.findViewById<ImageView>(R.id.iv_bg)

        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // INVISIBLE rather than GONE keeps the hidden close button's space, so the rest of the
        // layout does not shift.
        closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.INVISIBLE
        if (bgImage != null) {
            // The background image is revealed 500 ms after this call; the isShowing check skips
            // that when the dialog has been dismissed within that time.
            bgImage.postDelayed({
                if (alertDialog.isShowing){
                    bgImage.visibility = View.VISIBLE
                }
            }, 500)
        }

        closeButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The dialog is dismissed before the callback runs, so the listener sees it already
            // closed.
            alertDialog.dismiss()
            callback?.onCloseClicked()
        }

        doneButton?.setOnClickListener {
            alertDialog.dismiss()
            callback?.onPositiveClicked()
        }

        // Together with setCancelable(false) on the builder, this blocks both back press and
        // outside touches.
        alertDialog.setCanceledOnTouchOutside(false)

        // Show the alert dialog
        alertDialog.show()
    }

    /**
     * Shows a dialog with optional title, body, image and up to two labelled buttons, reporting
     * positive, negative or close to the callback.
     */
    fun showOnboardingRecommendationsSkipDialog(
        title: String?,
        body: String?,
        image: Int?,
        posButtonText: String?,
        negButtonText: String?,
        context: Context,
        callback: GenericDialogListener?,
        showCloseButton: Boolean = true
    ) {
        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_onboarding_recommendations_skip_dialog, null)

        // A null title or body sets empty text rather than keeping the layout's default.
        dialogView?.findViewById<TextView>(R.id.tv_title)?.text = title
        dialogView?.findViewById<TextView>(R.id.tv_description)?.text = body

        // The image's parent container is shown or hidden as a whole, so a null image also removes
        // the space around it.
        dialogView?.findViewById<ImageView>(R.id.iv_image)?.let { imageView ->
            if (image != null) {
                imageView.setImageResource(image)
                (imageView.parent as? View)?.visibility = View.VISIBLE
            } else {
                (imageView.parent as? View)?.visibility = View.GONE
            }
        }

        val closeButton = dialogView?.findViewById<ImageButton>(R.id.buttonClose)
        val doneButton = dialogView?.findViewById<Button>(R.id.btn_positive)?.apply {
            text = posButtonText
        }
        val negativeDoneButton = dialogView?.findViewById<TextView?>(R.id.btn_negative)?.apply {
            text = negButtonText
            // A null or blank negative label hides that button with GONE, leaving a single-button
            // dialog; its listener is still set below but cannot be reached.
            if (negButtonText.isNullOrBlank()) visibility = View.GONE
        }

        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.INVISIBLE

        closeButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
            callback?.onCloseClicked()
        }

        doneButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
            callback?.onPositiveClicked()
        }

        negativeDoneButton?.setOnClickListener {
            it?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            alertDialog.dismiss()
            callback?.onNegativeClicked()
        }

        // Set properties for the alert dialog
        alertDialog.setCanceledOnTouchOutside(true)

        // Show the alert dialog
        alertDialog.show()
    }

    /**
     * Shows the yoga-profile-saved dialog; okay reports positive, the login text reports negative,
     * and the close button only dismisses without any callback.
     */
    fun showYogaProfileSavedDialog(
        context: Context,
        callback: GenericDialogListener?
    ) {

        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_my_yoga_profile_save_success_dialog, null)

        builder.setView(dialogView)
        // Unlike the earlier dialogs, the builder leaves cancelling enabled, so back press or an
        // outside touch closes it without notifying the callback.
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set properties for Alert Dialog
        alertDialog.setCanceledOnTouchOutside(true)

        // Find views
        val closeButton = dialogView?.findViewById<ImageButton>(R.id.buttonClose)
        val okButton = dialogView?.findViewById<Button>(R.id.btn_positive)
        val loginTv = dialogView?.findViewById<TextView>(R.id.tv_login)

        // Close button listener
        closeButton?.apply {
            setOnClickListener {
                alertDialog.dismiss()
            }
        }

        // Okay button listener
        okButton?.apply {
            setOnClickListener {
                // Here the callback runs before dismiss, while the dialog is still showing.
                callback?.onPositiveClicked()
                alertDialog.dismiss()
            }
        }

        // Login button listener
        loginTv?.apply {
            setOnClickListener {
                callback?.onNegativeClicked()
                alertDialog.dismiss()
            }
        }
        alertDialog.show() // Show Alert Dialog
    }

    /**
     * Shows the two-button layout with a title, description, optional image and custom button
     * texts; cancelable decides whether outside touches close it or whether it cannot be cancelled
     * at all.
     */
    fun showParallelDownloadDialog(
        context: Context,
        title: String,
        drawable: Int? = null,
        description: String,
        positiveButtonText: String,
        negativeButtonText: String,
        callback: GenericDialogListener?,
        cancelable: Boolean
    ) {

        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_double_btns_dialog, null)

        builder.setView(dialogView)
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set properties for Alert Dialog
        if(cancelable) {
            // When cancelable is true, outside touches close the dialog without any callback; when
            // false, back press and outside touches are both blocked, leaving only the three
            // buttons.
            alertDialog.setCanceledOnTouchOutside(true)
        } else {
            alertDialog.setCancelable(false)
        }

        val titleTV = dialogView?.findViewById<TextView>(R.id.tv_title)
        titleTV?.text = title
        val descriptionTV = dialogView?.findViewById<TextView>(R.id.tv_description)
        descriptionTV?.text = description
        val imageView = dialogView?.findViewById<ImageView>(R.id.iv_image)
        if(drawable != null) {
            // A failed image load is only printed; visibility below depends solely on drawable
            // being non-null, so such an id still leaves the image view visible.
            try{
                imageView?.setImageResource(drawable)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        imageView?.visibility = if(drawable == null) View.GONE else View.VISIBLE

        // Find views
        val closeButton = dialogView?.findViewById<ImageButton>(R.id.buttonClose)
        val okButton = dialogView?.findViewById<Button>(R.id.btn_positive)
        okButton?.text = positiveButtonText
        // In this layout the negative action is the tv_login text view, not a button.
        val negativeTV = dialogView?.findViewById<TextView>(R.id.tv_login)
        negativeTV?.text = negativeButtonText

        // Close button listener
        closeButton?.apply {
            setOnClickListener {
                // Close only dismisses and notifies no one.
                alertDialog.dismiss()
            }
        }

        // Okay button listener
        okButton?.apply {
            setOnClickListener {
                callback?.onPositiveClicked()
                alertDialog.dismiss()
            }
        }

        // Cancel button listener
        negativeTV?.apply {
            setOnClickListener {
                callback?.onNegativeClicked()
                alertDialog.dismiss()
            }
        }
        alertDialog.show() // Show Alert Dialog
    }

    /**
     * Repeats the steps and layout bindings of showParallelDownloadDialog line for line, so a
     * change to layout_double_btns_dialog affects both methods alike.
     */
    fun showGenericDialog(
        context: Context,
        title: String,
        drawable: Int? = null,
        description: String,
        positiveButtonText: String,
        negativeButtonText: String,
        callback: GenericDialogListener?,
        cancelable: Boolean
    ) {

        // Inflate the layout
        val layoutInflater = if(context is Activity) {
            context.layoutInflater
        } else {
            null
        }
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        val dialogView = layoutInflater?.inflate(R.layout.layout_double_btns_dialog, null)

        builder.setView(dialogView)
        val alertDialog = builder.create()

        // Set background drawable if needed
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set properties for Alert Dialog
        if(cancelable) {
            alertDialog.setCanceledOnTouchOutside(true)
        } else {
            alertDialog.setCancelable(false)
        }

        val titleTV = dialogView?.findViewById<TextView>(R.id.tv_title)
        titleTV?.text = title
        val descriptionTV = dialogView?.findViewById<TextView>(R.id.tv_description)
        descriptionTV?.text = description
        val imageView = dialogView?.findViewById<ImageView>(R.id.iv_image)
        if(drawable != null) {
            try{
                imageView?.setImageResource(drawable)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        imageView?.visibility = if(drawable == null) View.GONE else View.VISIBLE

        // Find views
        val closeButton = dialogView?.findViewById<ImageButton>(R.id.buttonClose)
        val okButton = dialogView?.findViewById<Button>(R.id.btn_positive)
        okButton?.text = positiveButtonText
        val negativeTV = dialogView?.findViewById<TextView>(R.id.tv_login)
        negativeTV?.text = negativeButtonText

        // Close button listener
        closeButton?.apply {
            setOnClickListener {
                alertDialog.dismiss()
            }
        }

        // Okay button listener
        okButton?.apply {
            setOnClickListener {
                callback?.onPositiveClicked()
                alertDialog.dismiss()
            }
        }

        // Cancel button listener
        negativeTV?.apply {
            setOnClickListener {
                callback?.onNegativeClicked()
                alertDialog.dismiss()
            }
        }
        alertDialog.show() // Show Alert Dialog
    }

}
