package de.alvenor.videoapp.global.extensions

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.alvenor.videoapp.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sets the visibility of the ProgressBar to "View.VISIBLE".
 */
fun ProgressBar.show() { this.visibility = View.VISIBLE }

/**
 * Sets the visibility of the ProgressBar to "View.GONE".
 */
fun ProgressBar.hide() { this.visibility = View.GONE }

/**
 * Sets the visibility of the View.
 */
@BindingAdapter(value = ["setVisible"])
fun View.setVisible(isVisible: Boolean) {
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * Sets the visibility of the View to "View.VISIBLE" or "View.INVISIBLE".
 */
fun View.setVisibleByInvisible(visible: Boolean) {
    this.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Sets the text view's background color to the color with the specified ID.
 */
fun TextView.setBackgroundColorById(colorCode: Int) {
    this.setBackgroundColor(ResourcesCompat.getColor(this.resources, colorCode, null))
}

@BindingAdapter(value = ["setDate"])
fun TextView.setDate(date: Date) {
    // Only future dates set the text; otherwise the existing text stays untouched.
    if (date.compareTo(Date()) > 0) {
        // A fixed locale keeps the output independent of device settings.
        val toDate = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date)
        this.text = String.format(context.getString(R.string.program_future_banner), toDate)
    }
}

@BindingAdapter(value = ["setValue"])
fun TextView.setValue(value: Int) {
    this.text = value.toString()
}

@BindingAdapter(value = ["imageUrl", "placeholder"], requireAll = false)
fun ImageView.loadImage(imageURL: String?, placeholder: Drawable? = null) {
    // With a null URL Picasso starts no request and shows only the placeholder, if given.
    Picasso.get().load(imageURL).apply {
        placeholder?.let { this.placeholder(it) }
    }.into(this)
}

/**
 * Loads an rect image to an image view.
 */
fun ImageView.loadRectImage(
    imageURL: String?,
    missedImagePlaceholder: Int = R.drawable.ic_teaser_place_holder,
    loadingPlaceholder: Int = R.drawable.ic_teaser_place_grey_holder,
    errorPlaceholder: Int = R.drawable.ic_teaser_place_holder,
) {
    // Null or blank URLs never reach Picasso, which rejects an empty path.
    if (imageURL.isNullOrBlank()) {
        // Catching Error as well covers failures such as running out of memory; Picasso then loads
        // the same drawable.
        try {
            this.setImageResource(missedImagePlaceholder)
        } catch (ex: Error) {
            Picasso.get().load(missedImagePlaceholder).into(this)
        } catch (ex: Exception) {
            Picasso.get().load(missedImagePlaceholder).into(this)
        }
    } else {
        Picasso.get().load(imageURL).apply {
            // The loading drawable shows while fetching, and the error drawable replaces it if the
            // load fails. 0 (as the list-item callers pass) means no loading drawable.
            if (loadingPlaceholder != 0) this.placeholder(loadingPlaceholder)
            this.error(errorPlaceholder)
        }.into(this)
    }
}

/**
 * Loads an rect image to an image view.
 */
fun ImageView.loadRectImage(
    imageUri: Uri,
    missedImagePlaceholder: Int = R.drawable.ic_teaser_place_holder,
    loadingPlaceholder: Int = R.drawable.ic_teaser_place_grey_holder,
    errorPlaceholder: Int = R.drawable.ic_teaser_place_holder,
) {
    // Only the path is checked, so a URI without a path shows the missing-image drawable.
    if (imageUri.path.isNullOrBlank()) {
        Picasso.get().load(missedImagePlaceholder).into(this)
    } else {
        Picasso.get().load(imageUri).apply {
            this.placeholder(loadingPlaceholder)
            this.error(errorPlaceholder)
        }.into(this)
    }
}

/**
 *  Sets the height of the container according to children's number
 */
@BindingAdapter(value = ["childrenCount"])
fun RelativeLayout.setCustomHeight(childrenCount: Int) {
//    Only show 4 rows with scrollable list if there is more data
    if (childrenCount > 4) {
        this.layoutParams.height = this.resources.getDimension(R.dimen.list_selection_content_layout_height).toInt()
    } else {
        this.layoutParams.height = this.resources.getDimension(R.dimen.wrap_content).toInt()
    }
    // Changing the height in place has no effect until a new layout pass is requested.
    this.requestLayout()
}

/**
 * Run animation
 */
fun RecyclerView.runLayoutAnimation() {
    val context = this.context
    val controller: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
    // Made visible first so the animation plays on screen.
    this.visibility = View.VISIBLE
    this.layoutAnimation = controller
    // Rebinding every item before scheduling lets all children take part in the animation on the
    // next layout.
    this.adapter?.notifyDataSetChanged()
    this.scheduleLayoutAnimation()
}
