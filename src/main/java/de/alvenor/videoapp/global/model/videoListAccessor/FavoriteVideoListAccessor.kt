/*
 * Provides the user's favorites list from the VideosViewModel attached by initViewModel, ignoring
 * paging and returning nothing for id lookups. The constructor accepts a null category, and
 * parceling keeps that null through a 0/1 flag. The categoryVo getter, however, asserts that the
 * category is non-null.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class FavoriteVideoListAccessor(private val mCategoryVo: FirestoreCategoryVO?) : IVideoListAccessor {

  private var viewModel: VideosViewModel? = null

  override fun initViewModel(viewModel: VideosViewModel) {
    this.viewModel = viewModel
  }

  override fun fetchVideos(context: Context, offset: Int, limit: Int) : Task<List<FirestoreVideoVO>> {
    // Throws if initViewModel was not called. Offset and limit are not passed on, so each call
    // asks for the whole favorites list.
    return this.viewModel!!.getFavoritesList(context)
  }

  override fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
    return Task.forResult(emptyList())
  }

  /**
   * Read this only on instances built with a category, since a null one makes the !! throw a
   * NullPointerException.
   */
  override val categoryVo: FirestoreCategoryVO get() {
    return mCategoryVo!!
  }

  // Parcelable implementation
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    if (mCategoryVo == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      mCategoryVo.writeToParcel(parcel, flags)
    }
  }

  class Creator : Parcelable.Creator<FavoriteVideoListAccessor> {
    override fun createFromParcel(parcel: Parcel): FavoriteVideoListAccessor {
      return if (parcel.readInt() == 0) {
          FavoriteVideoListAccessor(null)
        } else {
          FavoriteVideoListAccessor(FirestoreCategoryVO.CREATOR.createFromParcel(parcel))
        }
    }

    override fun newArray(size: Int): Array<FavoriteVideoListAccessor?> {
      return arrayOfNulls<FavoriteVideoListAccessor>(size)
    }

  }

  companion object {
      @JvmField val CREATOR: Parcelable.Creator<FavoriteVideoListAccessor> = Creator()
  }
}
