/*
 * Lists onboarding questions as rows, each with a headline and either the given answer or a
 * placeholder label. Each row's holder fixes its question when it is created, and the edit icon
 * reports that question to the OnClickListener passed to the adapter. Because getItemViewType
 * returns the position, every position gets its own holder type.
 */
package de.alvenor.videoapp.myprofile.presentation.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.myprofile.presentation.view.model.OnboardingQuestionViewVO

class YogaProfileQAAdapter(
    private var mQAList: List<OnboardingQuestionViewVO>,
    val clickListener: OnClickListener
) : RecyclerView.Adapter<YogaProfileQAAdapter.Holder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        // The question handed to the holder is looked up by view type, which equals the position,
        // so row 3's edit click always reports mQAList[3]; onBindViewHolder only refreshes the
        // texts.
        return Holder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_yoga_profile_qa_item, viewGroup, false), clickListener, mQAList[viewType]
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = mQAList[position]

        // A skipped question counts as unanswered even when hasAnswer is true, e.g. hasAnswer=true
        // with skipped=true shows the placeholder.
        val hasAnswer = item.hasAnswer && !item.skipped

        holder.nameTextView.text = item.headline
        holder.answersTextView.text = item.answer
        // The two labels are toggled in opposite ways, so exactly one of them is visible.
        holder.noAnswersTextView.setVisibility(if (hasAnswer) View.GONE else View.VISIBLE)
        holder.answersTextView.setVisibility(if (hasAnswer) View.VISIBLE else View.GONE)
    }

    override fun getItemCount(): Int {
        return mQAList.size
    }

    // Each position is its own view type, so onCreateViewHolder can bind the question to its holder.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface OnClickListener {
        fun onEditClickQAItem(questionVO: OnboardingQuestionViewVO)
    }

    class Holder(
        val root: View,
        val clickListener: OnClickListener,
        questionVO: OnboardingQuestionViewVO
    ) : RecyclerView.ViewHolder(root) {
        val nameTextView: TextView
        val answersTextView: TextView
        val noAnswersTextView: TextView
        private val iconImageView: ImageView

        init {
            nameTextView = itemView.findViewById(R.id.tv_question_name)
            answersTextView = itemView.findViewById(R.id.tv_answers)
            noAnswersTextView = itemView.findViewById(R.id.tv_no_answers)
            iconImageView = itemView.findViewById(R.id.iv_qa_edit) as ImageView

            // The click passes the question captured in the constructor, not whatever was bound
            // last.
            iconImageView.setOnClickListener {
                clickListener.onEditClickQAItem(questionVO)
            }
        }
    }
}
