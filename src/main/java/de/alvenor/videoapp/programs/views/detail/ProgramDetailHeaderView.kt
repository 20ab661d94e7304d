/*
 * Renders the header of a program detail screen. The constructor inflates the layout, turns the
 * level indicator white and attaches blur to the top and bottom bar views. Assigning programVO
 * then copies the title, focus, levels, duration and styles into the labels and loads the banner
 * image with Picasso. Both paths stop early in the layout editor preview, so the preview shows
 * only the inflated layout.
 */
package de.alvenor.videoapp.programs.views.detail

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.views.LevelNumbersView
import de.alvenor.videoapp.programs.vos.ProgramVO

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

class ProgramDetailHeaderView : ConstraintLayout {

    var programVO: ProgramVO? = null
        set(value) {
            // The field is stored even in the preview; only the view binding is skipped.
            field = value

            //Protect preview
            if(isInEditMode)
                return

            val titleLabel = findViewById<TextView>(R.id.titleLabel)
            val focusValue = findViewById<TextView>(R.id.focusValue)
            val levelNumbersView = findViewById<LevelNumbersView>(R.id.levelNumbersView)
            val durationValue = findViewById<TextView>(R.id.durationValue)
            val styleValue = findViewById<TextView>(R.id.styleValue)
            val imageView = findViewById<ImageView>(R.id.imageView)

            // With a null program every text label receives null, which a TextView shows as empty.
            titleLabel.text = programVO?.title
            focusValue.text = programVO?.primaryFocusName

            levelNumbersView.levels = programVO?.level

            durationValue.text = programVO?.getDuration(context)
            styleValue.text = programVO?.styles

            // The image version is chosen for full width using the image view's own context.
            Picasso.get()
                .load(programVO?.bannerImage?.getVersionForFullWidth(imageView.context))
                .into(imageView)
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_program_detail_header, this)

        // These lookups run before the preview check, so they also run in the editor.
        val blurView = findViewById<BlurView>(R.id.blurView)
        val blurViewBottomBar = findViewById<BlurView>(R.id.blurViewBottomBar)
        val levelNumbersView = findViewById<LevelNumbersView>(R.id.levelNumbersView)

        //Protect preview
        if(isInEditMode)
            return

        levelNumbersView.colorStyle = LevelNumbersView.ColorStyle.White

        // The radius is read as a float value through TypedValue rather than as a pixel dimension;
        // passing true resolves resource references.
        val tv = TypedValue()
        resources.getValue(R.dimen.blur_view_default_radius, tv, true)
        val radius = tv.float

        // Both blur views use this header as their root and share one radius; passing false tells
        // BlurView not to treat its transformation matrix as fixed.
        blurView.setupWith(this)
            .setBlurAlgorithm(RenderScriptBlur(context))
            .setBlurRadius(radius)
            .setHasFixedTransformationMatrix(false)

        blurViewBottomBar.setupWith(this)
            .setBlurAlgorithm(RenderScriptBlur(context))
            .setBlurRadius(radius)
            .setHasFixedTransformationMatrix(false)
    }
}
