/*
 * Names the three kinds of recent items shown on the home screen and maps each kind to its title,
 * its preview image, its dialog tag and its viewstate type. Each member uses a when over the enum
 * value to choose the matching constant or model.
 */
package de.alvenor.videoapp.home

import android.content.Context
import androidx.annotation.StringRes
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.home.vos.RecentNewsVO
import de.alvenor.videoapp.home.vos.RecentTeacherVO

enum class RecentItemType(@StringRes val stringResId: Int) {
	Videos(R.string.home_sections_news_item_videos_title),
	Teachers(R.string.home_sections_news_item_teachers_title),
	News(R.string.home_sections_news_item_news_title);

	fun getTitle(context: Context): String {
		// Resolved through the given context, so the text follows that context's locale.
		return context.getString(this.stringResId)
	}

	/**
	 * Receives all three models but reads only the one matching this kind; the result is null when
	 * latestItems is null or empty, or when its first element is not the expected VO type.
	 */
	fun getImageUrl(recentTeachersModel: FirestoreRecentTeachersModel, recentVideosModel: FirestoreRecentVideosModel, recentNewsModel: FirestoreRecentNewsModel): String? {
		return when (this) {
			Videos -> (recentVideosModel.latestItems?.firstOrNull() as? FirestoreVideoVO)?.imageUrl
			Teachers -> (recentTeachersModel.latestItems?.firstOrNull() as? RecentTeacherVO)?.imageUrl
			News -> (recentNewsModel.latestItems?.firstOrNull() as? RecentNewsVO)?.imageUrl
		}
	}

	/**
	 * Each kind has its own tag, so dialogs of different kinds can be told apart.
	 */
	val tag: String get() {
		return when (this) {
			Videos -> "RecentVideosDialog"
			Teachers -> "RecentTeacherDialog"
			News -> "RecentNewsDialog"
		}
	}

	/**
	 * Maps each kind to the viewstate used to open its full list.
	 */
	val type: ViewstateType get() {
		return when (this) {
			Videos -> ViewstateType.RecentVideos
			Teachers -> ViewstateType.RecentTeachers
			News -> ViewstateType.RecentNews
		}
	}
}
