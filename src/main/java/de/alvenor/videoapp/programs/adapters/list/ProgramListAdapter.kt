/*
 * Shows a list of programs in a RecyclerView, one row per entry of programVOs, and passes row
 * clicks to the OnClickListener given to the constructor. Each bind gives the row's ProgramVO, and
 * the running UserProgramVO looked up in userProgramsModel, to the view holder through the
 * DataHolder interface. The holder's property setters then fill the row's views. Assigning
 * programVOs or applying a sort redraws every row through notifyDataSetChanged.
 */
package de.alvenor.videoapp.programs.adapters.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.helper.SortHelper
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.views.LevelNumbersView
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.videoList.adapters.YeBaseAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.java.KoinJavaComponent

class ProgramListAdapter(private val clickListener: OnClickListener):
        YeBaseAdapter<ProgramListAdapter.ProgramItemViewHolder>() {

    /**
     * Resolved through Koin on first access, so the model is looked up only once a row is bound.
     */
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)

    /**
     * Assigning a new list, including null, redraws every row; changing elements inside the
     * current list does not go through this setter and so does not redraw by itself.
     */
    var programVOs: MutableList<ProgramVO>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Lets onBindViewHolder push data into a holder without touching its views;
     * ProgramItemViewHolder implements it by rebinding its views inside the property setters.
     */
    interface DataHolder {
        var programVO: ProgramVO?
        var userProgramVO: UserProgramVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProgramItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_list_program_item, viewGroup, false)
        return ProgramItemViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(viewHolder: ProgramItemViewHolder, position: Int) {
        val programVO = programVOs?.get(position)
        if (programVO != null) {
            (viewHolder as DataHolder).apply {
                // programVO must be set before userProgramVO, because the userProgramVO setter
                // reads programVO's start date to decide whether the calendar controls show.
                this.programVO = programVO
                this.userProgramVO = userProgramsModel.getRunningUserProgramVO(programVO)
            }
        }
    }

    override fun getItemCount(): Int {
        // An unset list counts as zero rows.
        return programVOs?.size ?: 0
    }

    interface OnClickListener {
        fun onClickCalendar(programVO: ProgramVO)
        fun onClickProgramItem(programVO: ProgramVO)
        fun onClickShare(programmVO: ProgramVO)
    }

    /*
    ################################################################################################
    # ViewHolder
    ################################################################################################
     */
    class ProgramItemViewHolder(itemView: View, clickListener: OnClickListener):
            RecyclerView.ViewHolder(itemView), DataHolder {

        /**
         * Writing this property rebinds title, levels, duration, styles, the new label, the future
         * banner and the image from the value; null clears the text fields and hides the new label
         * and the banner.
         */
        override var programVO: ProgramVO? = null
            set(value) {
                field = value
                itemView.findViewById<TextView>(R.id.programTitle).text = value?.title
                itemView.findViewById<LevelNumbersView>(R.id.levelNumbersView).levels = value?.level
                itemView.findViewById<TextView>(R.id.durationValue).text = value?.getDuration(itemView.context)
                itemView.findViewById<TextView>(R.id.styleValue).text = value?.styles

                val publishedAt = value?.publishedAt
                if (publishedAt != null) {
                    // Both timestamps become whole days since the epoch by integer division, so
                    // the difference counts UTC day boundaries rather than elapsed hours;
                    // published 10 days ago gives days = 10 and the label shows, 31 days ago hides
                    // it, and a publish date still ahead gives a negative count and also shows it.
                    val today = Date().time / (1000 * 60 * 60 * 24)
                    val dayOfPublish = publishedAt.toDate().time / (1000 * 60 * 60 * 24)
                    val days = today.toInt() - dayOfPublish.toInt()
                    if (days > 30)
                        itemView.findViewById<TextView>(R.id.newLabel).visibility = View.INVISIBLE
                    else
                        itemView.findViewById<TextView>(R.id.newLabel).visibility = View.VISIBLE
                } else
                    itemView.findViewById<TextView>(R.id.newLabel).visibility = View.INVISIBLE
                // The banner is hidden when no start date exists.
                value?.startDate?.let { handleFutureProgram(it.toDate()) }
                        ?: itemView.findViewById<TextView>(R.id.futureProgramText).setVisible(false)
                itemView.findViewById<ImageView>(R.id.programImage).loadRectImage(value?.imageWithTextURL)
            }

        /**
         * Writing this property updates the calendar button, its unit-number text and the
         * separator. A program whose start date lies ahead hides all three. Otherwise button and
         * text appear only when a running user program exists, the separator always shows, and the
         * text takes the readable number of the unit at nextUnitIndex.
         */
        override var userProgramVO: UserProgramVO? = null
            set(value) {
                field = value
                itemView.findViewById<ImageButton>(R.id.calendarButton).also { button ->
                    val text = itemView.findViewById<AppCompatTextView>(R.id.calendarText)
                    val seperatorView = itemView.findViewById<View>(R.id.actualSeperatorView)
                    val startDate = programVO?.startDate?.toDate()
                    // Future program
                    val nextUnitNumber = if (startDate != null && startDate > Date()) {
                        button.setVisibleByInvisible(false)
                        text.setVisibleByInvisible(false)
                        seperatorView.setVisible(false)
                        null
                    // Current program
                    } else {
                        button.setVisibleByInvisible(userProgramVO != null)
                        text.setVisibleByInvisible(userProgramVO != null)
                        seperatorView.setVisible(true)
                        userProgramVO?.getProgramUnit(userProgramVO?.nextUnitIndex)?.readableUnitIndex
                    }
                    // When no unit number is found, the text keeps whatever it already showed.
                    nextUnitNumber?.let { text.text = "$it" }
                }
            }


        /**
         * All three click handlers read programVO at click time, so a recycled holder reports the
         * program it was last bound to, and clicks before any bind are ignored.
         */
        init {
            itemView.findViewById<ImageButton>(R.id.calendarButton).setOnClickListener {
                it.performHapticFeedback(6)
                programVO?.let { program ->
                    clickListener.onClickCalendar(program)
                }
            }
            itemView.findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
                it.performHapticFeedback(6)
                programVO?.let { program ->
                    clickListener.onClickShare(program)
                }
            }
            itemView.setOnClickListener {
                it.performHapticFeedback(6)
                programVO?.let { program ->
                    clickListener.onClickProgramItem(program)
                }
            }
        }


        /**
         * Only a start date later than now shows the banner, with the date formatted as dd.MM.yyyy
         * and inserted into the program_future_banner string; a start date that has passed hides
         * it.
         */
        private fun handleFutureProgram(date: Date) {
            val futureProgramText = itemView.findViewById<TextView>(R.id.futureProgramText)
            if (date > Date()) {
                val dateString = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date)
                val text = String.format(itemView.context.getString(R.string.program_future_banner), dateString)
                futureProgramText.text = text
                futureProgramText.setVisible(true)
            } else
                futureProgramText.setVisible(false)
        }



    }


    /*
    ################################################################################################
    # Sorting
    ################################################################################################
     */
    fun applySortType(sortType: VideoSortVO.SortBy? = null) {
        // Hands the current list and sort type to SortHelper, then redraws all rows in whatever
        // order the list holds afterwards; a null sortType is passed on as is.
        SortHelper.sortPrograms(programVOs, sortType)
        notifyDataSetChanged()
    }

}
