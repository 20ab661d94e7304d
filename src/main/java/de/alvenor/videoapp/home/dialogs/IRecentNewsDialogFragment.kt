/*
 * Callback through which a news page reports its button click.
 */
package de.alvenor.videoapp.home.dialogs

import de.alvenor.videoapp.home.vos.RecentNewsVO

interface IRecentNewsDialogFragment {
    fun onNewsButtonClick(newsVO: RecentNewsVO)
}
