/*
 * Lets the user set a video-length filter of 0 to 120 minutes with a ruler picker and a text field
 * that are kept in step. The picker stores minutes minus one: setSeekBarValue subtracts one when
 * selecting, and the picker listener callbacks add one back. Typed text is checked on every edit
 * and is committed to the callback on the Done action or when the field loses focus. Picker moves
 * are committed in onValueChange once the allowSubmittingChanges flag allows it. The applied
 * length is read from the shared view model, and -1 there is handled apart from real lengths.
 */
package de.alvenor.videoapp.global.searchFilters.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.events.OnFilterOrSearchUpdatedEvent
import de.alvenor.videoapp.global.searchFilters.views.rulerpicker.RulerValuePicker
import de.alvenor.videoapp.global.searchFilters.views.rulerpicker.RulerValuePickerListener

import org.koin.androidx.viewmodel.ext.android.viewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FilterVideoLengthFragment : ABaseFragment(), RulerValuePickerListener {

    private val filterAndSearchViewModel: FilterAndSearchViewModel by viewModel()
    /**
     * Set only by newInstance and not kept in the arguments, so an instance created any other way
     * has a null callback; every use goes through ?.
     */
    private var callback: FilterScreenCallback? = null

    /**
     * Gate for onValueChange. Setup resets it to false so the first picker change afterwards is
     * not sent to the callback, and each onValueChange call sets it back to true.
     */
    private var allowSubmittingChanges = false


    companion object {
        const val TAG = "FilterVideoLengthFragment"
        /**
         * Both bounds are inclusive in every check (min..max), so 0 and 120 are accepted and 121
         * is not.
         */
        private const val minLengthValueInMinutes = 0
        private const val maxLengthValueInMinutes = 120


        fun newInstance(callback: FilterScreenCallback): FilterVideoLengthFragment {
            val frag = FilterVideoLengthFragment()
            frag.callback = callback
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_filter_video_length, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    override fun onResume() {
        super.onResume()

        // The guard keeps EventBus from being registered twice for the same subscriber when the
        // fragment resumes again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews(initializeMode: Boolean = true) {
        if (initializeMode) {
            requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length).apply {
                setIndicatorHeight(0.3f, 0.15f)
                // The picker runs one below the minute range, from -1 to 119, and every picker
                // value is the minute count minus one; -1 stands for 0 minutes.
                setMinMaxValue(minLengthValueInMinutes - 1, maxLengthValueInMinutes - 1)
                setValuePickerListener(this@FilterVideoLengthFragment)
            }

            // A -1 from the view model is raised to 0, so the picker lands on -1 (0 minutes). An
            // applied length of 30 selects picker value 29 after the 200 ms delay in
            // setSeekBarValue.
            setSeekBarValue(filterAndSearchViewModel.getAppliedVideoLength().coerceAtLeast(0))

            // The field starts as "0" only when 0 is applied; for any other length it starts
            // empty.
            requireView().findViewById<TextInputEditText>(R.id.et_video_length)
                .setText(if (filterAndSearchViewModel.getAppliedVideoLength() == 0) "0" else "")

            allowSubmittingChanges = false

            requireView().findViewById<TextInputEditText>(R.id.et_video_length).setOnEditorActionListener { textView, actionId, _ ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!textView.text.toString().isBlank()) {
                        try {
                            val inputNumber = textView.text.toString().toInt()

                            if (inputNumber in minLengthValueInMinutes..maxLengthValueInMinutes) {
                                setSeekBarValue(inputNumber)
                                callback?.onFilterValueChanged(TAG, null, false, inputNumber)

                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (isVisible) {
                                        (requireActivity() as MainActivity).onBackPressed()
                                    }
                                }, 1000)
                            }
                        } catch (exception: NumberFormatException) {
                            requireView().findViewById<TextInputEditText>(R.id.et_video_length)?.setText("0")
                        }
                    }

                    // Returning false leaves the Done action unconsumed, so the default editor
                    // handling still runs.
                    false
                } else {
                    false
                }
            }

            requireView().findViewById<TextInputEditText>(R.id.et_video_length).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (!s.toString().isBlank()) {
                        try {
                            val inputNumber = s.toString().toInt()

                            // Leading zeros fail: "05" parses to 5 but is rejected by the second
                            // test, while "0" alone passes. Blank text leaves the current message
                            // unchanged.
                            if (inputNumber in minLengthValueInMinutes..maxLengthValueInMinutes && !(s?.startsWith("0") == true && s.toString() != "0")) {
                                setUserInputErrorMessage(false)
                            } else {
                                setUserInputErrorMessage(true)
                            }
                        } catch (exception: NumberFormatException) {
                            setUserInputErrorMessage(true)
                        }
                    }
                }
            })

            // Losing focus commits only when a commit is needed. Typing 45 sends nothing if the
            // picker already shows 44 (45 minutes), if 45 is already applied, or while the picker
            // itself has focus.
            requireView().findViewById<TextInputEditText>(R.id.et_video_length).setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    val etVideoLength = view as? TextInputEditText
                    val etVideoLengthInput = etVideoLength?.text?.toString() ?: ""

                    if (!etVideoLengthInput.isBlank()) {
                        try {
                            val inputNumber = etVideoLengthInput.toInt()

                            if (inputNumber in minLengthValueInMinutes..maxLengthValueInMinutes && !(etVideoLengthInput.startsWith("0") && etVideoLengthInput != "0")) {
                                val videoLengthInSeekbar = requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length).currentValue
                                // The picker value plus one is the minute count shown by the
                                // picker.
                                if (inputNumber != videoLengthInSeekbar + 1) {
                                    if (inputNumber != filterAndSearchViewModel.getAppliedVideoLength()) {
                                        if (isVisible && !requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length).hasFocus()) {
                                            setSeekBarValue(inputNumber)
                                            callback?.onFilterValueChanged(TAG, null, false, inputNumber)
                                        }
                                    }
                                }
                            }
                        } catch (exception: NumberFormatException) { }
                    }
                }
            }
        } else {
            // This mode only re-selects the applied length; a -1 falls back to the full setup,
            // which maps it to 0 minutes.
            if (filterAndSearchViewModel.getAppliedVideoLength() != -1) {
                setSeekBarValue(filterAndSearchViewModel.getAppliedVideoLength())
            } else {
                initViews(true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUserInputErrorMessage(showErrorMessage: Boolean = true) {
        requireView().findViewById<TextView>(R.id.tv_video_length)?.apply {
            if (showErrorMessage) {
                requireView().findViewById<TextInputEditText>(R.id.et_video_length)?.setTextColor(ContextCompat.getColor(mContext, R.color.rusty_red))

                text =  getString(R.string.warning_filter_minutes_between_1_and_120)
                setTextColor(ContextCompat.getColor(mContext, R.color.rusty_red))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

                // The keyboard is hidden on each edit that fails the check, not only on the first
                // one.
                KeyboardHelper.hideKeyboard(context, requireView())
            } else {
                requireView().findViewById<TextInputEditText>(R.id.et_video_length)?.setTextColor(ContextCompat.getColor(mContext, R.color.teal))

                text =  getString(R.string.text_plus_minus_10_minutes)
                setTextColor(ContextCompat.getColor(mContext, R.color.grey_gold))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
        }
    }

    override fun onValueChange(selectedValue: Int) {
        requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length)?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        if (allowSubmittingChanges) {
            // selectedValue is a picker value, so adding one gives minutes: picker value 29 sends
            // 30.
            callback?.onFilterValueChanged(TAG, null, false, selectedValue + 1)
        }

        // The notch is drawn disabled only at picker value -1, which is 0 minutes.
        if (selectedValue != minLengthValueInMinutes -1) {
            requireView().findViewById<ImageView>(R.id.iv_notch)?.setImageResource(R.drawable.ic_seekbar_notch_enabled)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_notch)?.setImageResource(R.drawable.ic_seekbar_notch_disabled)
        }

        allowSubmittingChanges = true
    }

    override fun onIntermediateValueChange(selectedValue: Int) {
        // Mirrors the picker into the field while dragging. Setting the text fires the
        // TextWatcher, which re-checks the value and resets the message.
        requireView().findViewById<TextInputEditText>(R.id.et_video_length)?.setText((selectedValue + 1).toString())
    }

    private fun setSeekBarValue(minutes: Int) {
        // Values outside 0..120 are ignored silently. The selection is posted 200 ms later on the
        // picker's own queue, and one is subtracted when the value is selected.
        if (minutes in minLengthValueInMinutes..maxLengthValueInMinutes) {
            requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length)?.postDelayed({
                requireView().findViewById<RulerValuePicker>(R.id.seek_bar_video_length)?.selectValue(minutes - 1)
            },200)
        }
    }

    override fun onStop() {
        // The callback is told before the superclass handles the stop.
        callback?.onFilterScreenStop(TAG)

        super.onStop()
    }

    override fun onDetach() {
        // Asks the callback to replace this screen with the one identified by
        // "FilterOptionsFragment".
        callback?.onReplaceFilterScreenRequested("FilterOptionsFragment", true)

        super.onDetach()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilterVideosModelEvent(event: OnFilterOrSearchUpdatedEvent) { }

}
