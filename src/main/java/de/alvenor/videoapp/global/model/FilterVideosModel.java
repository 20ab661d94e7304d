/*
 * Keeps one shared, eagerly created store of video filter and sort state: the current search
 * filter, the chosen sort type, the filter categories and the last filtered result. The
 * constructor pulls a Context from Koin and builds the sort options once, in a fixed order. It
 * keeps them in a full list, in a lookup map by sort type and in a shorter list for programs.
 * getVideosOfTeacher fetches from FirestoreVideoService, replaces filteredVideoVOs and posts a
 * FilteringComplete event on the default EventBus. totalSearchableVideos is only changed from
 * outside this class, so the count strings show 0 as total until a caller sets it.
 */
package de.alvenor.videoapp.global.model;

import android.content.Context;

import bolts.Task;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.helper.VideoFilterHelper;
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO;
import de.alvenor.videoapp.global.model.vo.SearchFilterRangeVO;
import de.alvenor.videoapp.global.model.vo.SearchFilterVO;
import de.alvenor.videoapp.global.model.vo.VideoSortVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.koin.java.KoinJavaComponent;

public class FilterVideosModel {

    /**
     * Payload posted on the EventBus once filtering ends. Its public fields are filled by the
     * poster after construction, so they stay null until then.
     */
    public static class FilterVideosModelEvent {
        public static enum Type {
            FilteringComplete
        }

        public FilterVideosModelEvent(Type type) {
            mType = type;
        }

        private Type mType;
        public Type getType() {
            return mType;
        }

        public String filterCountString;
        public List<FirestoreVideoVO> filteredVideoVOs;

    }

    /**
     * Replaced by a new list on each teacher fetch rather than cleared, so a reference taken
     * earlier keeps the old results.
     */
    public List<FirestoreVideoVO> filteredVideoVOs = new ArrayList<>();
    public int totalSearchableVideos = 0;

    private final ArrayList<VideoSortVO> videoSortVOs = new ArrayList<>();
    private final ArrayList<VideoSortVO> programSortVOs = new ArrayList<>();
    private final HashMap<VideoSortVO.SortTypes, VideoSortVO> videoSortVoMap = new HashMap<>();

    /**
     * Resolved on the first getValue(). initialize() calls it during construction, which runs in
     * static initialization, so Koin must already provide a Context when this class is first used.
     */
    private final Lazy<Context> mContext = KoinJavaComponent.inject(Context.class);
    private final Lazy<IVideosModel> mVideosModel = KoinJavaComponent.inject(IVideosModel.class);

    private SearchFilterVO mSearchFilterVO;
    private VideoSortVO.SortTypes mSortType = VideoSortVO.SortTypes.Newest;

    private List<SearchFilterListItemVO> mFilterCategories;

    /**
     * Built when the class is first loaded, so initialize() runs exactly once per class loader.
     */
    private static final FilterVideosModel ourInstance = new FilterVideosModel();

    public static FilterVideosModel getInstance() {
        return ourInstance;
    }

    private FilterVideosModel() {
        initialize();
    }

    public SearchFilterVO getSearchFilterVo() { return mSearchFilterVO; }
    /**
     * Deselects the items of the three lists in place, so list references held by views stay
     * valid. Levels and both ranges get new objects, so references held earlier keep their old
     * values.
     */
    public void resetSearchFilterVO(){
        mSearchFilterVO.title = "";
        resetFilterVOs(mSearchFilterVO.filterVoMap.get(VideoFilterHelper.FilterType.Category));
        resetFilterVOs(mSearchFilterVO.filterVoMap.get(VideoFilterHelper.FilterType.Teacher));
        resetFilterVOs(mSearchFilterVO.filterVoMap.get(VideoFilterHelper.FilterType.Style));

        mSearchFilterVO.levels = new ArrayList<>();
        mSearchFilterVO.lengthRangeVO = new SearchFilterRangeVO(0,100,100);
        mSearchFilterVO.effortRangeVo = new SearchFilterRangeVO(0,4,null);
    }

    /**
     * Inside the continuation the list is replaced before the event is built, so the field and the
     * event refer to the same list. With 12 parsed videos and totalSearchableVideos at 40, the
     * event carries "(12/40)".
     */
    public Task<HashMap<String, FirestoreVideoVO>> getVideosOfTeacher(final SearchFilterListItemVO teacherVO) {

        return FirestoreVideoService.INSTANCE.getVideosOfTeacher(teacherVO).onSuccess(
                task -> {
                    filteredVideoVOs = new ArrayList<>();
                    if (!task.isFaulted()) {
                        filteredVideoVOs.addAll(mVideosModel.getValue().getParsedVideoData(task.getResult()));
                    }

                    FilterVideosModelEvent filterVideosModelEvent = new FilterVideosModelEvent(FilterVideosModelEvent.Type.FilteringComplete);
                    filterVideosModelEvent.filterCountString = getFilterCountString();
                    filterVideosModelEvent.filteredVideoVOs = filteredVideoVOs;
                    EventBus.getDefault().post(filterVideosModelEvent);

                    return null;
                });
    }

    /**
     * With a null or empty selection, the same list object is returned rather than a copy.
     * Otherwise a new list keeps input order and holds only the videos that
     * VideoFilterHelper.filterByCategory accepts.
     */
    public List<FirestoreVideoVO> filterByCategory(List<FirestoreVideoVO> videosToFilter, List<SearchFilterListItemVO> selectionFilterVOs) {

        // If there's no category filter selected we return all video VOs
        if(selectionFilterVOs == null || selectionFilterVOs.size() == 0) {
            return videosToFilter;
        }

        //  If we have category filters which were selected we only store the ones related to the category
        //  which is selected
        List<FirestoreVideoVO> filteredVOs = new ArrayList<>();

        for (FirestoreVideoVO videoVO : videosToFilter) {
            if (VideoFilterHelper.filterByCategory(videoVO, selectionFilterVOs)) {
                filteredVOs.add(videoVO);
            }
        }
        return filteredVOs;
    }


    /**
     * Only records the type; nothing is re-sorted and no event is posted here.
     */
    public void setSortType(VideoSortVO.SortTypes sortType) {
        if (sortType != mSortType) {
            mSortType = sortType;
        }
    }

    public VideoSortVO.SortTypes getSortType() {
        return mSortType;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show
     * through getFilterCategories.
     */
    public void setFilterCategories(List<SearchFilterListItemVO> filterCategories) {
        mFilterCategories = filterCategories;
    }

    public List<SearchFilterListItemVO> getFilterCategories() {
        return mFilterCategories;
    }

    private void resetFilterVOs(List<SearchFilterListItemVO> resetList) {
        // A filter type missing from filterVoMap gives null, which is skipped instead of throwing.
        if (resetList != null) {
            for (SearchFilterListItemVO vo : resetList) {
                vo.isSelected = false;
            }
        }
    }

    private void initialize() {
        Context context = mContext.getValue();
        VideoSortVO sortVONewest = new VideoSortVO(VideoSortVO.SortTypes.Newest, context.getString(R.string.video_list_sort_newest));
        VideoSortVO sortVORating = new VideoSortVO(VideoSortVO.SortTypes.RatedDescending, context.getString(R.string.video_list_sort_rating));
        VideoSortVO sortVOShort = new VideoSortVO(VideoSortVO.SortTypes.DurationAscending, context.getString(R.string.video_list_sort_length_asc));
        VideoSortVO sortVOLong = new VideoSortVO(VideoSortVO.SortTypes.DurationDescending, context.getString(R.string.video_list_sort_length_desc));
        VideoSortVO sortVOEffortAsc = new VideoSortVO(VideoSortVO.SortTypes.EffortAscending, context.getString(R.string.video_list_sort_effort_asc));
        VideoSortVO sortVOEffortDesc = new VideoSortVO(VideoSortVO.SortTypes.EffortDescending, context.getString(R.string.video_list_sort_effort_desc));
        // Insertion order here is the order callers of getVideoSortVOsFor receive. The same six
        // objects are shared by the list, the map and programSortVOs.
        videoSortVOs.add(sortVONewest);
        videoSortVOs.add(sortVORating);
        videoSortVOs.add(sortVOShort);
        videoSortVOs.add(sortVOLong);
        videoSortVOs.add(sortVOEffortAsc);
        videoSortVOs.add(sortVOEffortDesc);

        videoSortVoMap.put(VideoSortVO.SortTypes.Newest, sortVONewest);
        videoSortVoMap.put(VideoSortVO.SortTypes.RatedDescending, sortVORating);
        videoSortVoMap.put(VideoSortVO.SortTypes.DurationAscending, sortVOShort);
        videoSortVoMap.put(VideoSortVO.SortTypes.DurationDescending, sortVOLong);
        videoSortVoMap.put(VideoSortVO.SortTypes.EffortAscending, sortVOEffortAsc);
        videoSortVoMap.put(VideoSortVO.SortTypes.EffortDescending, sortVOEffortDesc);

        // Same objects as above, minus the rating option.
        programSortVOs.add(sortVONewest);
        programSortVOs.add(sortVOShort);
        programSortVOs.add(sortVOLong);
        programSortVOs.add(sortVOEffortAsc);
        programSortVOs.add(sortVOEffortDesc);

        // Created last; resetSearchFilterVO and getSearchFilterVo depend on it being set.
        mSearchFilterVO = new SearchFilterVO();
    }

    public String getFilterCountString() {
        return "(" + filteredVideoVOs.size() + "/" + totalSearchableVideos + ")";
    }

    /**
     * Shows the total on both sides, e.g. a total of 40 gives "(40/40)".
     */
    public String getDefaultFilterCountString() {
        return "(" + totalSearchableVideos + "/" + totalSearchableVideos + ")";
    }

    public ArrayList<VideoSortVO> getVideoSortVOsFor(FirestoreCategoryVO.Type categoryType) {
        // Copies the shared list so that the insert at index 0 below never changes
        // this.videoSortVOs.
        ArrayList<VideoSortVO> videoSortVOs = new ArrayList<>(this.videoSortVOs);
        if (categoryType.hasDefaultSort()) {
            // The default entry is a new object on each call and is never put into videoSortVoMap.
            videoSortVOs.add(0, getDefaultSortVO(categoryType));
        }
        return videoSortVOs;
    }

    public VideoSortVO getDefaultSortVO(FirestoreCategoryVO.Type categoryType) {
        return new VideoSortVO(categoryType.getDefaultSortType(), categoryType.defaultSortName(mContext.getValue()));
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter it for every later
     * caller.
     */
    public ArrayList<VideoSortVO> getProgramSortVOs() {
        return programSortVOs;
    }

    public VideoSortVO getVideoSortVOByType(final VideoSortVO.SortTypes sortType) {
        // Returns null for any sort type not among the six registered in initialize().
        return videoSortVoMap.get(sortType);
    }
}
