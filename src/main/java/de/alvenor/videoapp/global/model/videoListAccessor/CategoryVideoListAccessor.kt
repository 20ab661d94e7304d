/*
 * Supplies one category's videos to a list through a VideosViewModel attached by initViewModel.
 * Both fetch methods delegate to that view model. When the view model or the category id is null,
 * they fall back to a completed task with an empty list. Only the category is written to a Parcel,
 * so a restored instance needs initViewModel again.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class CategoryVideoListAccessor(private val mCategoryVo: FirestoreCategoryVO?) : IVideoListAccessor {

  override val categoryVo: FirestoreCategoryVO? get() {
    return mCategoryVo
  }

  private var viewModel: VideosViewModel? = null

  override fun initViewModel(viewModel: VideosViewModel) {
    this.viewModel = viewModel
  }

  /**
   * Forwards offset and limit unchanged. A null category, id or view model gives an empty result
   * rather than a failure.
   */
  override fun fetchVideos(context: Context, offset: Int, limit: Int) : Task<List<FirestoreVideoVO>> {
    return this.mCategoryVo?.id?.let {
      this.viewModel?.getVideosForCategoryId(context, it, offset, limit)
    } ?: Task.forResult(listOf())
  }

  override fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
    return this.viewModel?.getVideosWithIds(context, videoIds)
      ?: Task.forResult(listOf())
  }

  // Parcelable implementation
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Writes a 0 or 1 flag ahead of the category data, and Creator reads them back in the same
    // order.
    if (mCategoryVo == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      mCategoryVo.writeToParcel(parcel, flags)
    }
  }

  class Creator : Parcelable.Creator<CategoryVideoListAccessor> {
    override fun createFromParcel(parcel: Parcel): CategoryVideoListAccessor {
      return if (parcel.readInt() == 0) {
        CategoryVideoListAccessor(null)
      } else {
        CategoryVideoListAccessor(FirestoreCategoryVO.CREATOR.createFromParcel(parcel))
      }
    }

    override fun newArray(size: Int): Array<CategoryVideoListAccessor?> {
      return arrayOfNulls<CategoryVideoListAccessor>(size)
    }

  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<CategoryVideoListAccessor> = Creator()
  }
}
