/*
 * Shows program articles as cards in a RecyclerView, each with a title and an image loaded from
 * the article's URL. Every card shares one layout params object, built when the adapter is
 * created. Binding goes through the DataHolder setter, and taps reach OnClickListener with the
 * bound article. The holder is a plain RecyclerView.ViewHolder, so article cards get no blur.
 */
package de.alvenor.videoapp.programs.adapters.detail

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.programs.vos.ArticleVO

class ProgramDetailArticlesAdapter(
    context: Activity,
    categories: List<ArticleVO>,
    private val clickListener: OnClickListener
) :
    ACategoriesAdapter<ArticleVO>(context, categories) {
    /**
     * Built once with an extra argument of 2.25, where the horizontal category adapter passes
     * none. The result is reused for every card.
     */
    private val layoutParams: ConstraintLayout.LayoutParams =
        getLayoutParamsForViewHolder(context, 2.25)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProgramDetailTeacherItemViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val itemView: View = inflater.inflate(
            R.layout.view_program_detail_article_item,
            viewGroup, false
        )
        // Replaces the params the inflater produced, so all cards take their size from the shared
        // object above.
        itemView.layoutParams = layoutParams
        return ProgramDetailTeacherItemViewHolder(itemView, clickListener);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val programCategoryViewHolder = viewHolder as? DataHolder
        programCategoryViewHolder?.articleVO = dataItems[position]
    }

    /**
     * The holder reads the bound article again inside its click handler, so it keeps no other
     * per-item state.
     */
    class ProgramDetailTeacherItemViewHolder(itemView: View, clickListener: OnClickListener) :
        RecyclerView.ViewHolder(itemView), DataHolder {
        override var articleVO: ArticleVO? = null
            set(value) {
                // Stored first because the next lines read articleVO back. A null article clears
                // the text and gives the loader a null URL, which ends in the placeholder.
                field = value
                itemView.findViewById<TextView>(R.id.articleTextView).text = articleVO?.title
                itemView.findViewById<ImageView>(R.id.articleImageView).loadRectImage(
                    articleVO?.imageURL,
                    missedImagePlaceholder = R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder
                )
            }

        init {
            itemView.setOnClickListener {
                // Feedback fires on each tap. The listener is called only when an article is
                // bound, and it gets the one bound at tap time.
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                articleVO?.let { articleVO -> clickListener.onArticleItemClick(articleVO) }
            }
        }
    }

    interface DataHolder {
        var articleVO: ArticleVO?
    }

    interface OnClickListener {
        fun onArticleItemClick(articleVO: ArticleVO)
    }
}
