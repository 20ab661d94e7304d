/*
 * Common shape of the video list sources: each is a Parcelable that returns videos asynchronously
 * as a Bolts Task, using the view model supplied through initViewModel.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

interface IVideoListAccessor : Parcelable {
  /**
   * Defaults are offset 0 and limit 30, though several implementations ignore both.
   */
  fun fetchVideos(context: Context, offset: Int = 0, limit: Int = 30) : Task<List<FirestoreVideoVO>>
  fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>>
  val categoryVo: FirestoreCategoryVO?
  fun initViewModel(viewModel: VideosViewModel)
}
