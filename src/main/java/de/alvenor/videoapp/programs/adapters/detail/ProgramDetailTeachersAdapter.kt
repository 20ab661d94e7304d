/*
 * Lists program teachers in a RecyclerView, each shown as a name plus a circular photo. The
 * adapter inflates one item per teacher and binds it through the DataHolder property. That
 * property's setter fills the name and starts a Picasso load for the photo. Taps reach
 * OnClickListener with the teacher bound at that moment.
 */
package de.alvenor.videoapp.programs.adapters.detail

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.model.vo.TeacherVO
import de.alvenor.videoapp.global.picasso.transformations.CircleTransformation

class ProgramDetailTeachersAdapter(
    context: Context,
    categories: List<TeacherVO>,
    private val clickListener: OnClickListener
) :
    ACategoriesAdapter<TeacherVO>(context, categories) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProgramDetailTeacherItemViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val itemView: View = inflater.inflate(
            R.layout.view_program_detail_teacher_item,
            viewGroup, false
        )
        // The inflated item keeps its own layout params, since no shared params are assigned in
        // this adapter.
        return ProgramDetailTeacherItemViewHolder(itemView, clickListener);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Holders that do not implement DataHolder are skipped by the safe cast.
        val programCategoryViewHolder = viewHolder as? DataHolder
        programCategoryViewHolder?.teacherVO = dataItems[position]
    }

    class ProgramDetailTeacherItemViewHolder(itemView: View, clickListener: OnClickListener) :
        RecyclerView.ViewHolder(itemView), DataHolder {
        override var teacherVO: TeacherVO? = null
            set(value) {
                // Assigned before the views are updated because the name and URL below are read
                // back from the property.
                field = value
                val teacherImageView = itemView.findViewById<ImageView>(R.id.teacherImageView)
                itemView.findViewById<TextView>(R.id.teacherTextView).text = teacherVO?.name
                // The shimmer circle shows while loading, and the news placeholder shows if the
                // load fails. The result is cropped to a circle before it goes into the image
                // view. Picasso treats a null path as "no request" and only sets the placeholder.
                Picasso.get()
                    .load(teacherVO?.imageURL)
                    .placeholder(R.drawable.shimmer_circle_placeholder)
                    .error(R.drawable.ic_placeholder_news)
                    .transform(CircleTransformation())
                    .into(teacherImageView)
            }

        init {
            itemView.setOnClickListener {
                // Tapping always gives feedback. The listener fires only when a teacher is bound,
                // and it receives that teacher.
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                teacherVO?.let { teacherVO -> clickListener.onTeacherItemClick(teacherVO) }
            }
        }
    }

    interface DataHolder {
        var teacherVO: TeacherVO?
    }

    interface OnClickListener {
        fun onTeacherItemClick(teacherVO: TeacherVO)
    }
}
