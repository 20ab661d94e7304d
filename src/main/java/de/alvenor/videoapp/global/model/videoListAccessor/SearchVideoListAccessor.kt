/*
 * Exposes the current search result from the VideosViewModel's filteredVideos task, which
 * initViewModel must provide before fetching. Paging arguments and id lookups have no effect here.
 * The optional category is held only for categoryVo and is parceled behind a 0/1 presence flag.
 */
package de.alvenor.videoapp.global.model.videoListAccessor

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import bolts.Task
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class SearchVideoListAccessor(private val categoryVO: FirestoreCategoryVO?) : IVideoListAccessor {

  private var viewModel: VideosViewModel? = null

  override fun initViewModel(viewModel: VideosViewModel) {
    this.viewModel = viewModel
  }

  /**
   * Ignores offset and limit and returns the view model's filteredVideos. It throws if no view
   * model was set.
   */
  override fun fetchVideos(context: Context, offset: Int, limit: Int) : Task<List<FirestoreVideoVO>> {
    return this.viewModel!!.filteredVideos
  }

  override fun fetchVideos(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
    return Task.forResult(emptyList())
  }

  override val categoryVo: FirestoreCategoryVO? get() {
    return categoryVO
  }

  // Parcelable implementation
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    if (categoryVO == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      categoryVO.writeToParcel(parcel, flags)
    }
  }

  class Creator : Parcelable.Creator<SearchVideoListAccessor> {
    /**
     * Reads the presence flag first. A 0 builds an instance with a null category, and any other
     * value reads the category data that writeToParcel put after a 1.
     */
    override fun createFromParcel(parcel: Parcel): SearchVideoListAccessor {
      return if (parcel.readInt() == 0) {
        SearchVideoListAccessor(null)
      } else {
        SearchVideoListAccessor(FirestoreCategoryVO.CREATOR.createFromParcel(parcel))
      }
    }

    override fun newArray(size: Int): Array<SearchVideoListAccessor?> {
      return arrayOfNulls<SearchVideoListAccessor>(size)
    }

  }

  companion object {
      @JvmField val CREATOR: Parcelable.Creator<SearchVideoListAccessor> = Creator()
  }
}
