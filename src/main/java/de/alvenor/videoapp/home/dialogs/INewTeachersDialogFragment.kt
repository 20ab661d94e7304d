/*
 * Callback for a click on a teacher's show-videos button.
 */
package de.alvenor.videoapp.home.dialogs

import de.alvenor.videoapp.home.vos.RecentTeacherVO

interface INewTeachersDialogFragment {
    fun onShowTeacherVideosButtonClick(recentTeacherVO: RecentTeacherVO?)
}
