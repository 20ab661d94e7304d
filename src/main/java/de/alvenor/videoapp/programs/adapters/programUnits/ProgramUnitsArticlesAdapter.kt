/*
 * Lists the articles of a program unit in a RecyclerView, taking the data from the list handed to
 * the base adapter. Binding sets a row's ArticleVO through the DataHolder interface, and its
 * setter fills title, blog, teaser and image. The row passes taps on itself and on its share
 * button to the OnClickListener.
 */
package de.alvenor.videoapp.programs.adapters.programUnits

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.programs.vos.ArticleVO

class ProgramUnitsArticlesAdapter(context: Context, categories: List<ArticleVO>,
                              private val clickListener: OnClickListener):
        ACategoriesAdapter<ArticleVO>(context, categories) {

    interface DataHolder {
        var articleVO: ArticleVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProgramDetailTeacherItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_program_unit_article_item, viewGroup, false)
        return ProgramDetailTeacherItemViewHolder(view, clickListener)
    }

    /**
     * The safe cast leaves holders that do not implement DataHolder untouched instead of failing.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DataHolder)?.articleVO = dataItems[position]
    }

    interface OnClickListener {
        fun onArticleItemClick(articleVO: ArticleVO)
        fun onArticleItemShareClick(sharableUrl: String)
    }

    /*
    ################################################################################################
    # ViewHolder
    ################################################################################################
     */
    class ProgramDetailTeacherItemViewHolder(itemView: View, clickListener: OnClickListener):
            RecyclerView.ViewHolder(itemView), DataHolder {

        /**
         * Setting the article rewrites every view of the row and passes the list placeholder
         * drawable to the image loader along with the article's image URL.
         */
        override var articleVO: ArticleVO? = null
            set(value) {
                field = value
                itemView.findViewById<TextView>(R.id.title).text = value?.title
                itemView.findViewById<TextView>(R.id.subtitle).text = value?.blog
                itemView.findViewById<TextView>(R.id.description).text = value?.longTeaser
                itemView.findViewById<ImageView>(R.id.articleImageView).loadRectImage(value?.imageURL, R.drawable.ic_user_list_item_placeholder,0, R.drawable.ic_user_list_item_placeholder)
            }

        init {

            // Handlers read articleVO when tapped, so they act on the article last bound to this
            // recycled row and do nothing before the first bind.
            itemView.setOnClickListener {
                it.performHapticFeedback(6)
                articleVO?.let { articleVO ->
                    clickListener.onArticleItemClick(articleVO)
                }
            }
            itemView.findViewById<AppCompatImageButton>(R.id.shareButton).setOnClickListener {
                it.performHapticFeedback(6)
                // Share is reported only when the article has a shareable URL; otherwise the tap
                // gives haptic feedback and nothing else.
                articleVO?.let { articleVO ->
                    articleVO.shareableURL?.let { url ->
                        clickListener.onArticleItemShareClick(url)
                    }
                }
            }
        }


    }

}
