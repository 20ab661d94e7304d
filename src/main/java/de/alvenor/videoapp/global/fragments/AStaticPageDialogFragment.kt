package de.alvenor.videoapp.global.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import bolts.Task

import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO

/**
 * Full-screen dialog showing the static page that getVo() loads (terms or privacy over the
 * purchase screen). Back closes it.
 */
abstract class AStaticPageDialogFragment : AFullscreenDialogFragment() {

    /**
     * The page to show; null while the fragment is not attached.
     */
    abstract fun getVo(): Task<out StaticPageVO?>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createStaticPageWebView(inflater).apply { showStaticPage(getVo()) }
    }
}
