/*
 * Base for onboarding slides that show a title, a description and a drawable id. The three values
 * come from the arguments in onCreate, are replaced by saved state in onActivityCreated, and are
 * written out in onSaveInstanceState. The title and description setters also copy each new value
 * into the arguments and into the current view. onCreateView binds them into the layout a subclass
 * names, the image animation runs only between onResume and onPause, and the slide callbacks just
 * log.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlidePolicy
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideSelectionListener

abstract class IntroBaseFragment : ABaseFragment(), SlideSelectionListener, SlidePolicy {
    private val TAG = IntroBaseFragment::class.java.name

    /**
     * Writes into the arguments only when the fragment has them, and into the TextView only once a
     * view exists; otherwise only the field changes.
     */
    open var title: String? = null
        set(value) {
            field = value
            arguments?.putString(ARG_TITLE, title)
            view?.findViewById<TextView>(R.id.title)?.text = title
        }

    /**
     * The arguments get the plain string, so text spans are lost there and are rebuilt through
     * ViewUtils.getSpanned when read back.
     */
    open var description: Spanned? = null
        set(value) {
            field = value
            arguments?.putString(ARG_DESC, description?.toString())
            view?.findViewById<TextView>(R.id.description)?.text = description
        }

    /**
     * Drawable resource id; stays 0 when neither the arguments nor the saved state supply one,
     * since Bundle.getInt defaults to 0.
     */
    protected var drawable = 0
    open var showsAsOverlay = false

    override var isForwardNavigationAllowed = true

    override var isBackwardNavigationAllowed: Boolean = true

    protected abstract fun getLayoutId(): Int


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, the title and description stay null. The setters below write back
        // into this same bundle, and no view exists yet.
        if (arguments == null || arguments!!.isEmpty) return
        title = arguments?.getString(ARG_TITLE)
        description = ViewUtils.getSpanned(arguments?.getString(ARG_DESC))
        drawable = arguments!!.getInt(ARG_DRAWABLE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate, so saved values override the arguments; on a first creation
        // savedInstanceState is null and the argument values stay.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(ARG_TITLE)
            description = ViewUtils.getSpanned(savedInstanceState.getString(ARG_DESC))
            drawable = savedInstanceState.getInt(ARG_DRAWABLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(getLayoutId(), container, false)
        val titleTv: TextView? = view.findViewById(R.id.title)
        val descriptionTv: TextView? = view.findViewById(R.id.description)
        titleTv?.text = title
        descriptionTv?.text = description
        // Lets long text scroll inside its TextView.
        titleTv?.movementMethod = ScrollingMovementMethod()
        descriptionTv?.movementMethod = ScrollingMovementMethod()

        return view
    }

    abstract fun updateViews()
    override fun onResume() {
        super.onResume()
        (view?.findViewById<View>(R.id.image) as ImageView?)
            ?.apply { if (this is Animatable) (this as Animatable).start() }
    }

    override fun onPause() {
        super.onPause()
        view?.apply {
            (findViewById<View>(R.id.image) as ImageView?)?.apply {
                if (this is Animatable) (this as Animatable).stop()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ARG_DRAWABLE, drawable)
        outState.putString(ARG_TITLE, title)
        outState.putString(ARG_DESC, description?.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onSlideDeselected() {
        Log.d(TAG, "Slide $title has been deselected.")
    }

    override fun onSlideSelected() {
        Log.d(TAG, "Slide $title has been selected.")
    }

    override fun onUserIllegallyRequestedNextPage() {
        Log.d(TAG, "onUserIllegallyRequestedNextPage()")
    }

    override fun onUserIllegallyRequestedPreviousPage() {
        Log.d(TAG, "onUserIllegallyRequestedPreviousPage()")
    }
}
