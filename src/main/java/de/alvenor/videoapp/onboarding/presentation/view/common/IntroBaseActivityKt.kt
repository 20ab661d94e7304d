/*
 * File-private View flag; clearing it sets INVISIBLE, which keeps the view's layout space, not
 * GONE.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common

import android.view.View

private var View.isVisible : Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        this.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }
