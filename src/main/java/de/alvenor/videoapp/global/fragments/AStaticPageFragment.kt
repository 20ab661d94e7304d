package de.alvenor.videoapp.global.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.settings.util.SettingsConstants

/**
 * Base Fragment for the static pages (terms, privacy, imprint, tracking details): shows the
 * page that getVo() loads in a WebView with id webView. A subclass with its own layout puts such
 * a WebView into it.
 */
abstract class AStaticPageFragment : ABaseFragment() {

    /**
     * The page to show; null while the fragment is not attached.
     */
    abstract fun getVo(): Task<out StaticPageVO?>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createStaticPageWebView(inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.webView)?.showStaticPage(getVo())
    }
}

/**
 * A full-size WebView with id webView, for a static page without a layout of its own.
 */
internal fun createStaticPageWebView(inflater: LayoutInflater): WebView =
    WebView(inflater.context).apply {
        id = R.id.webView
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

/**
 * Shows the page's title and HTML body in the app's page style once the task has finished. A
 * failed task or a missing page leaves the view empty.
 */
internal fun WebView.showStaticPage(vo: Task<out StaticPageVO?>?) {
    vo?.continueWith({ task ->
        task.result?.let { page ->
            val html = String.format(SettingsConstants.HTML, page.title ?: "", page.bodyHtml ?: "")
            // The asset base URL lets the page's style load the font from the app's assets.
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        }
        null
    }, Task.UI_THREAD_EXECUTOR)
}
