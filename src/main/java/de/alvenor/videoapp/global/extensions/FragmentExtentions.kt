/*
 * Forward error text and loader state from an ABaseFragment to its host activity's interfaces.
 */
package de.alvenor.videoapp.global.extensions

import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.interfaces.IAlertActivity
import de.alvenor.videoapp.global.interfaces.ILoadingActivity

/**
 * A null activity, or one lacking the interface, makes each call do nothing and return null.
 */
fun ABaseFragment.setError(error: String?) = (this.activity as? IAlertActivity)?.setError(error)

fun ABaseFragment.showLoader() = (this.activity as? ILoadingActivity)?.setIsLoading(true)

fun ABaseFragment.hideLoader() = (this.activity as? ILoadingActivity)?.setIsLoading(false)
