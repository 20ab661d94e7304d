/*
 * Maps each home news section (videos, teachers, news) to its display title, dialog tag, viewstate
 * type and preview image URL. Titles are read from string resources through a Context that Koin
 * injects. The image URL comes from the first of the latest elements of the matching Firestore
 * news model.
 */
package de.alvenor.videoapp.home

import android.content.Context

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.home.models.FirestoreNewsTeachersModel
import de.alvenor.videoapp.home.models.FirestoreNewsVideosModel
import de.alvenor.videoapp.home.models.FirestoreNewsViewModel
import de.alvenor.videoapp.home.vos.NewsTeacherVO
import de.alvenor.videoapp.home.vos.NewsVO

import org.koin.java.KoinJavaComponent

enum class NewsElementType {

	Videos,
	Teachers,
	News;

	/**
	 * Needs a Context registered in Koin, because mContext is only resolved when this is first
	 * called.
	 */
	fun getTitle() = when (this) {
		Videos -> mContext.getString(R.string.home_sections_news_item_videos_title)
		Teachers -> mContext.getString(R.string.home_sections_news_item_teachers_title)
		News -> mContext.getString(R.string.home_sections_news_item_news_title)
	}

	fun getTag() = when (this) {
		Videos -> "NewsVideosDialog"
		Teachers -> "NewsTeacherDialog"
		News -> "NewsViewDialog"
	}

	fun getType() = when (this) {
		Videos -> ViewstatesFactory.ViewstateType.NewsNewVideos
		Teachers -> ViewstatesFactory.ViewstateType.NewsNewTeachers
		News -> ViewstatesFactory.ViewstateType.NewsNewNews
	}

	/**
	 * Injected lazily, so the lookup happens on first access rather than when the enum constants
	 * are created.
	 */
	private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

	private var imageUrl: String? = null

	fun setImageUrl(imageUrl: String?) {
		this.imageUrl = imageUrl
	}

	/**
	 * The safe cast gives null when the model's list is null or empty, or when its first element
	 * is not that section's VO type. It never throws.
	 */
	fun getImageUrl(): String? = when (this) {
		Videos -> (FirestoreNewsVideosModel.getLatestElements()?.firstOrNull() as? FirestoreVideoVO)?.imageUrl
		Teachers -> (FirestoreNewsTeachersModel.getLatestElements()?.firstOrNull() as? NewsTeacherVO)?.imageUrl
		News -> (FirestoreNewsViewModel.getLatestElements()?.firstOrNull() as? NewsVO)?.imageUrl
	}
}
