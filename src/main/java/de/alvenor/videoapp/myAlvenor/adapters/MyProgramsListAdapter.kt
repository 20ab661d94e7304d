/*
 * Lists a user's programmes and splits them into running and completed rows, depending on whether
 * finishedAt is set. getItemViewType picks the row type, and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder then assigns the programme through DataHolder,
 * whose property setter fills every view. Running rows use a disabled SeekBar as a read-only
 * progress display, with labels that are moved to follow the thumb once layout is done. Taps on
 * either kind of row, and taps on the programme banner, go to the single OnClickListener.
 */
package de.alvenor.videoapp.myAlvenor.adapters

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.programs.views.banner.ProgramBannerView
import de.alvenor.videoapp.programs.vos.UserProgramVO

import java.text.DateFormat
import java.util.Date
import java.util.Locale

class MyProgramsListAdapter(
    context: Context,
    categories: List<UserProgramVO>,
    private val clickListener: OnClickListener
) : ACategoriesAdapter<UserProgramVO>(context, categories) {

    companion object {
        /**
         * These are the only two values getItemViewType returns; onCreateViewHolder throws on any
         * other value.
         */
        private const val TYPE_RUNNING = 0
        private const val TYPE_COMPLETED = 1
    }

    interface OnClickListener : ProgramBannerView.OnClickListener {
        fun onClickUserProgram(userProgramVO: UserProgramVO)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        return when (viewType) {
            TYPE_RUNNING -> {
                val view =
                    inflater.inflate(R.layout.view_my_alvenor_running_program_item, viewGroup, false)
                RunningProgramItemViewHolder(
                    view,
                    clickListener
                )
            }
            TYPE_COMPLETED -> {
                val view =
                    inflater.inflate(R.layout.view_my_alvenor_completed_program_item, viewGroup, false)
                CompletedProgramItemViewHolder(
                    view,
                    clickListener
                )
            }
            else -> throw Exception("Invalid viewType $viewType")
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DataHolder)?.apply {
            this.userProgramVO = dataItems[position]
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any programme with a finishedAt value is shown as completed, whatever its unit progress.
        return if (dataItems[position].finishedAt != null) {
            TYPE_COMPLETED
        } else {
            TYPE_RUNNING
        }
    }

    interface DataHolder {
        var userProgramVO: UserProgramVO?
    }

    class RunningProgramItemViewHolder(
        itemView: View,
        clickListener: OnClickListener
    ) : RecyclerView.ViewHolder(itemView), DataHolder, SeekBar.OnSeekBarChangeListener {

        init {
            val bar = itemView.findViewById<SeekBar>(R.id.seekbar)
            val programBannerView = itemView.findViewById<ProgramBannerView>(R.id.programBannerView)
            // The programme is read when the tap happens, so the tap reports whatever programme is
            // bound at that moment, and does nothing if none is bound.
            itemView.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                this.userProgramVO?.apply {
                    clickListener.onClickUserProgram(this)
                }
            }
            programBannerView.setClickListener(clickListener)
            // With the bar disabled and its thumb fully transparent, the bar only displays
            // progress; the listener is still needed so that programmatic progress changes move
            // the label.
            bar.isEnabled = false
            bar.thumb.alpha = 0
            bar.setOnSeekBarChangeListener(this)
        }

        override var userProgramVO: UserProgramVO? = null
            set(value) {
                field = value
                val titleTextView = itemView.findViewById<TextView>(R.id.title)
                val defaultThumb = itemView.findViewById<View>(R.id.defaultThumb)
                val defaultProgressValueTextView = defaultThumb.findViewById<TextView>(R.id.progressValue)
                val progressLabelTextView = itemView.findViewById<TextView>(R.id.progressLabel)
                val futureProgramTextView = itemView.findViewById<TextView>(R.id.futureProgramText)
                val imageView = itemView.findViewById<ImageView>(R.id.image)
                val bar = itemView.findViewById<SeekBar>(R.id.seekbar)
                val disabledThumb = itemView.findViewById<View>(R.id.disabledThumb)
                val activeThumb = itemView.findViewById<View>(R.id.activeThumb)
                val activeProgressValueTextView = activeThumb.findViewById<TextView>(R.id.progressValue)
                val programBannerView = itemView.findViewById<ProgramBannerView>(R.id.programBannerView)
                // The programme notes banner is shown only when the context locale is German.
                val hasProgramNotes = InternationalizationManager.getLocaleFromContext(programBannerView.context) == Locale.GERMAN
                with(field) {
                    programBannerView.userProgramVO = this
                    titleTextView.text = this?.program?.title
                    // The maximum is the number of units and the progress is the number of
                    // finished units; for example 10 units with 3 finished gives max 10, progress
                    // 3, an active label "3" and a default label "10". A missing programme gives 0
                    // for both.
                    bar.max = this?.program?.units?.size ?: 0
                    defaultProgressValueTextView.text = this?.program?.units?.size.toString()
                    bar.progress = this?.finishedUnitsCount ?: 0
                    activeProgressValueTextView.text = bar.progress.toString()
                    // The thumb bounds are only valid after layout, so repositioning is deferred
                    // to a posted runnable.
                    bar.post {
                        updateThumbPos()
                    }
                    imageView.loadRectImage(this?.program?.imageWithTextURL,
                        missedImagePlaceholder = R.drawable.ic_user_list_item_placeholder,
                        errorPlaceholder = R.drawable.ic_user_list_item_placeholder)

                    // Everything in this block runs only when the programme has a start date.
                    this?.program?.startDate?.toDate()?.apply {
                        futureProgramTextView.text = toFormattedString(this)
                        // A start date later than now marks a future programme. For such a
                        // programme the progress views are hidden but keep their space, the
                        // formatted start date is shown instead, and the banner is removed.
                        val isFutureProgram = this > Date()
                        programBannerView.visibility = if (isFutureProgram || !hasProgramNotes) View.GONE else View.VISIBLE
                        defaultProgressValueTextView.setVisibleByInvisible(!isFutureProgram)
                        bar.setVisibleByInvisible(!isFutureProgram)
                        progressLabelTextView.setVisibleByInvisible(!isFutureProgram)
                        defaultThumb.setVisibleByInvisible(!isFutureProgram)
                        futureProgramTextView.setVisibleByInvisible(isFutureProgram)
                    }

                    // A row with zero progress shows the disabled thumb, and a row with any
                    // progress shows the active thumb instead.
                    disabledThumb.setVisibleByInvisible(bar.progress == 0)
                    activeThumb.setVisibleByInvisible(bar.progress > 0)
                }
            }

        override fun onStartTrackingTouch(p0: SeekBar?) {

        }

        override fun onStopTrackingTouch(p0: SeekBar?) {

        }

        /**
         * SeekBar also reports progress set from code, with fromUser false, so setting
         * bar.progress in the setter triggers this as well.
         */
        override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
            updateThumbPos()
        }

        // Moves the active thumb label to the current position of the seek bar thumb.
        private fun updateThumbPos() {
            val textView = itemView.findViewById<View>(R.id.defaultThumb).findViewById<TextView>(R.id.progressValue)
            val bar = itemView.findViewById<SeekBar>(R.id.seekbar)
            val activeThumb = itemView.findViewById<View>(R.id.activeThumb)

            textView?.apply {
                text = (userProgramVO?.program?.units?.size ?: 0).toString()
            }

            // The x position is the thumb's left bound plus the bar's thumbOffset; for example a
            // left bound of 120 and an offset of 16 place the active thumb at x = 136.
            val offset = (bar?.thumb?.bounds?.left ?: 0) + (bar?.thumbOffset ?: 0)

            activeThumb?.apply {
                x = offset.toFloat()
            }
        }

        /**
         * Formats the date in the short style of the default locale.
         */
        private fun toFormattedString(date: Date): String {
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
            return dateFormat.format(date)
        }
    }

    class CompletedProgramItemViewHolder(
        itemView: View,
        clickListener: OnClickListener
    ) : RecyclerView.ViewHolder(itemView), DataHolder {

        init {
            itemView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                this.userProgramVO?.apply {
                    clickListener.onClickUserProgram(this)
                }
            }
        }

        /**
         * The completion date is filled in only when finishedAt is set, which getItemViewType
         * guarantees for rows of this type.
         */
        override var userProgramVO: UserProgramVO? = null
            set(value) {
                field = value
                val titleTextView = itemView.findViewById<TextView>(R.id.title)
                val progressValueTextView = itemView.findViewById<TextView>(R.id.progressValue)
                val imageView = itemView.findViewById<ImageView>(R.id.image)
                titleTextView.text = value?.program?.title
                value?.finishedAt?.apply {
                    val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
                    val dateStr = dateFormat.format(this)
                    val resString = itemView.resources.getString(R.string.my_alvenor_progress_value_completed_program_item)
                    // The localized resource string receives the short-formatted completion date
                    // as its format argument.
                    progressValueTextView.text = String.format(resString, dateStr)
                }
                imageView.loadRectImage(value?.program?.imageWithTextURL,
                    missedImagePlaceholder = R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder)
            }

    }
}
