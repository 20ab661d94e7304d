/*
 * Serves the user's downloaded videos by returning the view model's downloadedVideoVOs task.
 * initViewModel must run before the paged fetchVideos, which otherwise throws a
 * NullPointerException on the !! assertion. The category is kept only to answer categoryVo and to
 * survive parceling, and the view model is not parceled.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class DownloadsVideoListAccessor(private val mCategoryVo: FirestoreCategoryVO?) : IVideoListAccessor {

  private var viewModel: VideosViewModel? = null

  override fun initViewModel(viewModel: VideosViewModel) {
    this.viewModel = viewModel
  }

  /**
   * Ignores offset and limit and returns the view model's whole downloads result, whatever paging
   * is asked for.
   */
  override fun fetchVideos(context: Context, offset: Int, limit: Int) : Task<List<FirestoreVideoVO>> {
    return this.viewModel!!.downloadedVideoVOs
  }

  /**
   * Completes with an empty list for any ids passed, without touching the view model.
   */
  override fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>>  {
    return Task.forResult(emptyList())
  }

  override val categoryVo: FirestoreCategoryVO? get() {
    return mCategoryVo
  }

  // Parcelable implementation
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // A 0 flag stands for a null category, and 1 means category data follows for Creator to read.
    if (mCategoryVo == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      mCategoryVo.writeToParcel(parcel, flags)
    }
  }

  class Creator : Parcelable.Creator<DownloadsVideoListAccessor> {
    override fun createFromParcel(parcel: Parcel): DownloadsVideoListAccessor {
        return if (parcel.readInt() == 0) {
          DownloadsVideoListAccessor(null)
        } else {
          DownloadsVideoListAccessor(FirestoreCategoryVO.CREATOR.createFromParcel(parcel))
        }
    }

    override fun newArray(size: Int): Array<DownloadsVideoListAccessor?> {
      return arrayOfNulls<DownloadsVideoListAccessor>(size)
    }

  }

  companion object {
      @JvmField val CREATOR: Parcelable.Creator<DownloadsVideoListAccessor> = Creator()
  }
}
