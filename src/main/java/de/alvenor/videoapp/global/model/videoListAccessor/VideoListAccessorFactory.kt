package de.alvenor.videoapp.global.model.videoListAccessor

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO

object VideoListAccessorFactory {

  @JvmStatic fun getAccessorForCategory(categoryVO: FirestoreCategoryVO): IVideoListAccessor? {

    // Several types share an accessor: RatedGood, Recommended and LatestVideos use the
    // server-delivered list, and AlveNorVideos and ServerDeliveredContent use the category list.
    // Any other type, including null, yields null.
    return when(categoryVO.type) {
      FirestoreCategoryVO.Type.RatedGood -> DynamicServerDeliveredListAccessor(categoryVO)
      FirestoreCategoryVO.Type.Recommended -> DynamicServerDeliveredListAccessor(categoryVO)
      FirestoreCategoryVO.Type.UserDownloads -> DownloadsVideoListAccessor(categoryVO)
      FirestoreCategoryVO.Type.AlveNorVideos -> CategoryVideoListAccessor(categoryVO)
      FirestoreCategoryVO.Type.LatestVideos -> DynamicServerDeliveredListAccessor(categoryVO)
      FirestoreCategoryVO.Type.ServerDeliveredContent -> CategoryVideoListAccessor(categoryVO)
      FirestoreCategoryVO.Type.UserFavorites -> FavoriteVideoListAccessor(categoryVO)
      FirestoreCategoryVO.Type.Search -> SearchVideoListAccessor(categoryVO)
      else -> return null
    }

  }
}
