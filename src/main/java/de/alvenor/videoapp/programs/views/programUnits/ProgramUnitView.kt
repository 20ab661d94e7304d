/*
 * Displays one program unit as a scrollable layout and rebuilds it whenever programUnitVO is
 * assigned. That assignment runs a fixed chain of update functions for the previous/next buttons,
 * a collapsible intro text, three grids (videos, articles, recipes) and a trailing info text.
 * updateVideos reads userProgramVO and the interaction handler made by initView, so both should be
 * set before programUnitVO or the new videos adapter will not get them. Button and article clicks
 * go to listener; sharing an article is handled here.
 */
package de.alvenor.videoapp.programs.views.programUnits

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.telbenor.helpers.ShareHelper
import de.telbenor.widget.StartSnapHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.decorations.VideoListItemDecoration
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.views.buttons.DrawableLeftWithTextButton
import de.alvenor.videoapp.global.views.buttons.DrawableRightWithTextButton
import de.alvenor.videoapp.programs.adapters.detail.ProgramDetailArticlesAdapter
import de.alvenor.videoapp.programs.adapters.programUnits.ProgramUnitVideosAdapter
import de.alvenor.videoapp.programs.adapters.programUnits.ProgramUnitsArticlesAdapter
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.ProgramUnitVO
import de.alvenor.videoapp.programs.vos.UserProgramUnitVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionHandler
import kotlin.math.max

/**
 * The two secondary constructors pass null attrs and a 0 default style to this one.
 */
class ProgramUnitView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    ConstraintLayout(context, attrs, defStyleAttr), ProgramUnitsArticlesAdapter.OnClickListener {

    companion object {
        /**
         * Line cap for the collapsed description, applied on every unit change and again on each
         * collapse.
         */
        private const val NUMBER_OF_TEASER_LINES = 5
    }

    var listener: OnClickListener? = null

    /**
     * Each update function reads programUnitVO, so the field is stored first. When null is
     * assigned, the description and additional text are hidden, but the button bar and the three
     * grids keep their previous contents because those functions return early.
     */
    var programUnitVO: ProgramUnitVO? = null
        set(value) {
            field = value
            updateButtonBarButtons()
            updateDescription()
            updateVideos()
            updateArticles()
            updateRecipes()
            updateAdditionalText()
        }

    var userProgramUnitVO: UserProgramUnitVO? = null

    /**
     * Tints the description holder, button bar and additional text with the program's background
     * color, which Color.parseColor rejects with an exception if it is not a valid color string.
     * Assigning null keeps the old tint. The videos adapter only gets this value on the next
     * updateVideos run.
     */
    var userProgramVO: UserProgramVO? = null
        set(value) {
            field = value
            val holder: View = findViewById(R.id.descriptionHolder)
            val unitsButtonBar: View = findViewById(R.id.unitsButtonBar)
            val additionalText: TextView = findViewById(R.id.additionalText)
            if (userProgramVO != null) {
                holder.background =
                    ColorDrawable(Color.parseColor(userProgramVO?.program?.backgroundColor))
                unitsButtonBar.background =
                    ColorDrawable(Color.parseColor(userProgramVO?.program?.backgroundColor))
                additionalText.background =
                    ColorDrawable(Color.parseColor(userProgramVO?.program?.backgroundColor))
            }
        }

    /**
     * Replaced by a new instance each time updateVideos runs with a non-empty list.
     */
    var videosAdapter: ProgramUnitVideosAdapter? = null

    /**
     * Reset to false by updateDescription and flipped only inside the toggle's posted block.
     */
    private var isDescriptionExpanded = false

    /**
     * Shows or hides the check mark; the safe call tolerates a layout without that view.
     */
    var isCompleted = false
        set(value) {
            field = value
            findViewById<View>(R.id.checkImageView)?.setVisible(value)
        }

    /**
     * One decoration instance is shared by all three grids; each update removes it before adding
     * it so repeated updates do not stack offsets.
     */
    private val programUnitListDecoration = VideoListItemDecoration(context)

    private var mVideoListAccessor: IVideoListAccessor? = null
    private var mVideoInteractionHandler: VideoItemInteractionHandler? = null

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        // Inflating into this makes every findViewById below resolve against the unit layout. The
        // click handlers read listener at click time, so listener can be assigned after
        // construction.
        ConstraintLayout.inflate(context, R.layout.view_program_unit, this)
        val nextUnitButton = findViewById<DrawableRightWithTextButton>(R.id.nextUnitButton)
        val prevUnitButton = findViewById<DrawableLeftWithTextButton>(R.id.prevUnitButton)
        val leaveButton = findViewById<Button>(R.id.leaveButton)
        prevUnitButton.setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener?.onPrevButtonClick()
        }

        nextUnitButton.setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener?.onNextButtonClick()
        }

        leaveButton.setOnClickListener { view ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            listener?.onLeaveButtonClick()
        }
    }

    /**
     * With a null activity no handler is created, so later video adapters get no interaction
     * observer.
     */
    fun initView(activity: Activity?, videoListAccessor: IVideoListAccessor?, pageProperties: PageProperties?) {
        mVideoListAccessor = videoListAccessor
        mVideoInteractionHandler = activity?.let { VideoItemInteractionHandler(it, pageProperties?.breadcrumb) }

        // This only reaches the adapter attached right now. updateVideos installs a new adapter on
        // every programUnitVO change and registers the handler on that adapter itself.
        val videosAdapter = findViewById<RecyclerView>(R.id.videosRecyclerView)?.adapter as? ProgramUnitVideosAdapter
        videosAdapter?.let {
            // Clearing the adapter's observers first keeps a repeated initView call from
            // registering the handler twice.
            it.unregisterAllVideoItemInteractionObservers()
            (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let { observer ->
                it.registerVideoItemInteractionObserver(observer)
            }
        }
    }

    override fun onArticleItemClick(articleVO: ArticleVO) {
        listener?.onArticleItemClick(articleVO)
    }

    /**
     * The sharable URL is formatted into the share message resource, then ShareHelper shows the
     * share action with the title.
     */
    override fun onArticleItemShareClick(sharableUrl: String) {
        val title = context.getString(R.string.share_article_title)
        val text = String.format(context.getString(R.string.share_article_message), sharableUrl)
        ShareHelper.share(context, title, text)
    }

    private fun updateButtonBarButtons() {
        val nextUnitButton = findViewById<DrawableRightWithTextButton>(R.id.nextUnitButton)
        val prevUnitButton = findViewById<DrawableLeftWithTextButton>(R.id.prevUnitButton)
        // Each button is visible only when the unit has an index in that direction; with no unit
        // the buttons keep their current state.
        if (programUnitVO != null) {
            nextUnitButton.setVisible(programUnitVO?.nextIndex != null)
            prevUnitButton.setVisible(programUnitVO?.previousIndex != null)
        }
    }

    private fun updateDescription() {
        val description = findViewById<TextView?>(R.id.description)
        val descriptionToggleButton = findViewById<DrawableRightWithTextButton?>(R.id.descriptionToggleButton)
        val scrollView = findViewById<NestedScrollView?>(R.id.scrollView)

        (description?.parent as? View)?.let { parentView ->
            parentView.visibility = if(programUnitVO?.introText.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        description?.text = programUnitVO?.introText
        // Every unit change resets the text to the collapsed state, including the toggle's label
        // and icon and the expanded flag.
        description?.maxLines = NUMBER_OF_TEASER_LINES
        description?.ellipsize = TextUtils.TruncateAt.END
        descriptionToggleButton?.text = context.getString(R.string.programs_section_description_more)
        descriptionToggleButton?.icon = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_down_selector)
        isDescriptionExpanded = false
        // The click listener is replaced on each update; the work is posted so it runs later, and
        // the attachment check skips it if the view was detached in between.
        descriptionToggleButton?.setOnClickListener { clicked ->
            clicked.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            post {
                // Exit early if the view is no longer attached to the window
                if (!isAttachedToWindow) return@post

                val text: String?
                val drawable: Drawable?

                if (!isDescriptionExpanded) {
                    // Expanding removes the line limit; collapsing scrolls the outer scroll view
                    // back to the top, restores the cap and sets the text again.
                    description?.maxLines = Integer.MAX_VALUE
                    text = context?.getString(R.string.programs_section_description_less)
                    drawable = AppCompatResources.getDrawable(clicked.context, R.drawable.ic_arrow_up_dark_selector)
                } else {
                    scrollView?.scrollTo(0, 0)
                    description?.maxLines = NUMBER_OF_TEASER_LINES
                    description?.text = programUnitVO?.introText
                    text = context?.getString(R.string.programs_section_description_more)
                    drawable = AppCompatResources.getDrawable(clicked.context, R.drawable.ic_arrow_down_selector)
                }

                // Update the button text and icon
                descriptionToggleButton.text = text
                descriptionToggleButton.icon = drawable

                // Toggle the state
                isDescriptionExpanded = !isDescriptionExpanded
            }
        }
    }

    private fun updateVideos() {
        val videoSectionTitle = findViewById<TextView>(R.id.videosSectionTitle)
        val sectionVideos = findViewById<View>(R.id.sectionVideos)
        val videosRecyclerView = findViewById<RecyclerView>(R.id.videosRecyclerView)
        val videosCollection = programUnitVO?.videos

        // A null list leaves the section as the previous unit left it; only an empty list hides
        // it.
        if (videosCollection == null) {
            return
        }

        if (videosCollection.isEmpty()) {
            sectionVideos.visibility = GONE
            return
        }
        sectionVideos.visibility = VISIBLE

        // The count is passed both as the plural quantity and as the format argument.
        videoSectionTitle.text = resources.getQuantityString(R.plurals.program_units_videos_title, videosCollection.size, videosCollection.size)

        val screenWidth: Int = context.resources.displayMetrics.widthPixels
        val itemWidth = context.resources.getDimensionPixelSize(R.dimen.list_item_size)
        // Columns are how many item widths fit across the screen, e.g. a 1080 px screen and 320 px
        // items gives 3; a screen narrower than one item would give 0 and is raised to 1.
        val itemColumns = (screenWidth / itemWidth).coerceAtLeast(1)
        val layoutManager = GridLayoutManager(context, itemColumns, RecyclerView.VERTICAL, false)

        // Every item takes a single column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        // A fresh adapter holds a snapshot of userProgramVO and the unit index. The handler is
        // registered here because initView only reaches the adapter present when it is called.
        val videosAdapter = ProgramUnitVideosAdapter()
        videosAdapter.userProgramVO = userProgramVO
        videosAdapter.userProgramUnitIndex = programUnitVO?.index
        videosAdapter.updateData(videosCollection)
        (mVideoInteractionHandler as? AVideoItemInteractionObserver)?.let { observer ->
            videosAdapter.registerVideoItemInteractionObserver(observer)
        }
        this.videosAdapter = videosAdapter

        videosRecyclerView.setHasFixedSize(true)
        videosRecyclerView.removeItemDecoration(programUnitListDecoration)
        videosRecyclerView.addItemDecoration(programUnitListDecoration)
        videosRecyclerView.layoutManager = layoutManager
        videosRecyclerView.adapter = videosAdapter
        // A snap helper sets the fling listener, so this check attaches one only on the first
        // update and not again on later ones.
        if (videosRecyclerView.onFlingListener == null) {
            StartSnapHelper().attachToRecyclerView(videosRecyclerView)
        }
    }

    /**
     * Same show/hide and grid setup as updateVideos, with this view as click listener so article
     * clicks and shares come back through onArticleItemClick and onArticleItemShareClick.
     */
    private fun updateArticles() {
        val sectionArticles = findViewById<View>(R.id.sectionArticles)
        val articlesSectionTitle = findViewById<TextView>(R.id.articlesSectionTitle)
        val articlesRecyclerView = findViewById<RecyclerView>(R.id.articlesRecyclerView)
        val articles = programUnitVO?.articles

        if (articles == null) {
            return
        }

        if (articles.isEmpty()) {
            sectionArticles.visibility = GONE
            return
        }
        sectionArticles.visibility = VISIBLE

        articlesSectionTitle.text = resources.getQuantityString(R.plurals.program_units_articles_title, articles.size, articles.size)

        val screenWidth: Int = context.resources.displayMetrics.widthPixels
        val itemWidth = context.resources.getDimensionPixelSize(R.dimen.list_item_size)
        val itemColumns = (screenWidth / itemWidth).coerceAtLeast(1)
        val layoutManager = GridLayoutManager(context, itemColumns, RecyclerView.VERTICAL, false)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        val articlesAdapter = ProgramUnitsArticlesAdapter(context, articles, this)

        articlesRecyclerView.setHasFixedSize(true)
        articlesRecyclerView.removeItemDecoration(programUnitListDecoration)
        articlesRecyclerView.addItemDecoration(programUnitListDecoration)
        articlesRecyclerView.layoutManager = layoutManager
        articlesRecyclerView.adapter = articlesAdapter
        if (articlesRecyclerView.onFlingListener == null) {
            StartSnapHelper().attachToRecyclerView(articlesRecyclerView)
        }
    }

    /**
     * Recipes use the article adapter with this view as listener, so a recipe click arrives at the
     * outer listener as onArticleItemClick.
     */
    private fun updateRecipes() {
        val sectionRecipes = findViewById<View>(R.id.sectionRecipes)
        val recipesSectionTitle = findViewById<TextView>(R.id.recipesSectionTitle)
        val recipesRecyclerView = findViewById<RecyclerView>(R.id.recipesRecyclerView)
        val recipes = programUnitVO?.recipes

        if (recipes == null) {
            return
        }

        if (recipes.isEmpty()) {
            sectionRecipes.visibility = GONE
            return
        }
        sectionRecipes.visibility = VISIBLE

        recipesSectionTitle.text = resources.getQuantityString(R.plurals.program_units_recipes_title, recipes.size, recipes.size)

        // Reads display metrics through the recycler view's context; max(1, …) gives the same
        // floor of one column as the other grids.
        val screenWidth: Int = recipesRecyclerView.context.resources.displayMetrics.widthPixels
        val itemWidth = context.resources.getDimensionPixelSize(R.dimen.list_item_size)
        val itemColumns = max(1, screenWidth / itemWidth)
        val layoutManager = GridLayoutManager(context, itemColumns, RecyclerView.VERTICAL, false)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        val articlesAdapter = ProgramUnitsArticlesAdapter(recipesRecyclerView.context, recipes, this)

        recipesRecyclerView.setHasFixedSize(true)
        recipesRecyclerView.removeItemDecoration(programUnitListDecoration)
        recipesRecyclerView.addItemDecoration(programUnitListDecoration)
        recipesRecyclerView.layoutManager = layoutManager
        recipesRecyclerView.adapter = articlesAdapter
        if (recipesRecyclerView.onFlingListener == null) {
            StartSnapHelper().attachToRecyclerView(recipesRecyclerView)
        }
    }

    private fun updateAdditionalText() {
        // Both text and visibility come from additionalInformation; null or empty hides the view.
        findViewById<TextView>(R.id.additionalText)?.text = programUnitVO?.additionalInformation
        findViewById<TextView>(R.id.additionalText)?.setVisible(programUnitVO?.additionalInformation.isNullOrEmpty().not())
    }

    /**
     * Extends the detail articles adapter listener, which supplies the onArticleItemClick that
     * this view forwards article and recipe clicks to.
     */
    interface OnClickListener : ProgramDetailArticlesAdapter.OnClickListener {
        fun onPrevButtonClick()
        fun onNextButtonClick()
        fun onLeaveButtonClick()
    }
}
