/*
 * Callback for a news button click, carrying a nullable news entry.
 */
package de.alvenor.videoapp.home.dialogs

import de.alvenor.videoapp.home.vos.NewsVO

interface INewsViewDialogFragment {

    fun onNewsButtonClick(newsVO: NewsVO?)
}
