/*
 * Loads a server-built list, such as recommended or latest videos, through the attached
 * VideosViewModel, with the contents chosen by the category's type. The category is required and
 * non-null, so parceling writes it with no presence flag and Creator reads it straight back. The
 * view model is not parceled and has to be set again with initViewModel after a restore.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class DynamicServerDeliveredListAccessor(private val mCategoryVo: FirestoreCategoryVO) : IVideoListAccessor {

  override val categoryVo: FirestoreCategoryVO get() {
    return mCategoryVo
  }

  private var viewModel: VideosViewModel? = null

  override fun initViewModel(viewModel: VideosViewModel) {
    this.viewModel = viewModel
  }

  override fun fetchVideos(context: Context, offset: Int, limit: Int) : Task<List<FirestoreVideoVO>> {
    // A category without a type yields an empty completed task, and offset and limit are ignored
    // in every case. A non-null type calls getVideosForCategory, which needs initViewModel to have
    // run first or the !! throws.
    return if(this.mCategoryVo.type == null) {
      Task.forResult(emptyList())
    } else {
      this.viewModel!!.getVideosForCategory( context,this.mCategoryVo.type!!)
    }
  }

  override fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
    return Task.forResult(emptyList())
  }

  // Parcelable implementation
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    mCategoryVo.writeToParcel(parcel, flags)
  }

  class Creator : Parcelable.Creator<DynamicServerDeliveredListAccessor> {
    override fun createFromParcel(parcel: Parcel): DynamicServerDeliveredListAccessor {
        return DynamicServerDeliveredListAccessor(FirestoreCategoryVO.CREATOR.createFromParcel(parcel))
    }

    override fun newArray(size: Int): Array<DynamicServerDeliveredListAccessor?> {
      return arrayOfNulls<DynamicServerDeliveredListAccessor>(size)
    }

  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<DynamicServerDeliveredListAccessor> = Creator()
  }
}
