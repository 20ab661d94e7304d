/*
 * Callback for the show-videos button on a nullable teacher news entry.
 */
package de.alvenor.videoapp.home.dialogs

import de.alvenor.videoapp.home.vos.NewsTeacherVO

interface INewsTeachersDialogFragment  {

    fun onShowTeacherVideosButtonClick(newsTeacherVO: NewsTeacherVO?)
}
