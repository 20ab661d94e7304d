/*
 * Predicates that decide whether one video passes a single search filter, each returning true to
 * keep the video. Range filters check inclusive bounds. List filters keep a video when the list is
 * empty or when any selected entry matches it.
 */
package de.alvenor.videoapp.global.helper;

import android.content.Context;

import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO;
import de.alvenor.videoapp.global.model.vo.SearchFilterRangeVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;

import java.util.List;

public class VideoFilterHelper {

    public enum FilterType {
        Category,
        Teacher,
        Style
    }

    /**
     * lowerCaseFilterText must already be lower case. It matches as a substring of the title or of
     * the combined teacher string, which counts as empty when null.
     */
    public static boolean filterByTitle(FirestoreVideoVO videoVO, String lowerCaseFilterText) {

        String videoName = videoVO.getTitle().toLowerCase();
        String videoTeacher = videoVO.getAllTeacherString() != null ? videoVO.getAllTeacherString().toLowerCase() : "";

        return (videoName.contains(lowerCaseFilterText) || videoTeacher.contains(lowerCaseFilterText));
    }

    public static boolean filterByDuration(FirestoreVideoVO videoVO, SearchFilterRangeVO durationObject, Context context) {

        // getDurationText must return a plain integer string here, or parseInt throws
        // NumberFormatException.
        int videoDuration = Integer.parseInt(videoVO.getDurationText(context));

        // A max at the end of the range means no upper limit
        Integer maxValue = (durationObject.getMax() == durationObject.getTickEnd()) ? Integer.MAX_VALUE : durationObject.getMax();
        // Example: with min 10 and max at tickEnd 60, a duration of 90 passes because the cap
        // becomes Integer.MAX_VALUE; with max 45 it fails.
        return videoDuration >= durationObject.getMin() && videoDuration <= maxValue;
    }


    public static boolean filterByEffort(FirestoreVideoVO videoVO, SearchFilterRangeVO effort) {
        // Both bounds are inclusive.
        return videoVO.getEffort() >= effort.getMin() && videoVO.getEffort() <= effort.getMax();
    }

    public static boolean filterByLevel(FirestoreVideoVO videoVO, List<Constants.Levels> levelsList) {

        //If video was marked as level=All
        //OR no level filter is set
        if (videoVO.getLevelNumbers().contains(-1) || levelsList.size() <= 0) {
            return true;
        }

        // Otherwise a single level number shared by the video and the filter is enough.
        for (Constants.Levels level : levelsList) {
            if (videoVO.getLevelNumbers().contains(level.value())) {
                return true;
            }
        }

        return false;
    }

    public static boolean filterByCategory(FirestoreVideoVO videoVO, List<SearchFilterListItemVO> searchFilterListItemVOS) {

        // An empty list means no category filter, but a non-empty list with nothing selected
        // matches no video.
        if (!(searchFilterListItemVOS.size() > 0)) {
            return true;
        }

        for (SearchFilterListItemVO searchFilterListItemVO : searchFilterListItemVOS) {

            //Only selected items count
            if (!searchFilterListItemVO.isSelected) {
                continue;
            }

            //Videos without categories never match
            if (videoVO.getCategories() == null) {
                continue;
            }

            // Matching is done on the category ID.
            if (videoVO.getCategories().contains(searchFilterListItemVO.id)) {
                return true;
            }
        }

        return false;
    }

    public static boolean filterByTeacher(FirestoreVideoVO videoVO, List<SearchFilterListItemVO> searchFilterListItemVOS) {

        // Same empty-list rule as filterByCategory: no entries keeps every video, while entries
        // with none selected keep none.
        if (!(searchFilterListItemVOS.size() > 0)) {
            return true;
        }

        for (SearchFilterListItemVO searchFilterListItemVO : searchFilterListItemVOS) {

            //Only selected items count
            if (!searchFilterListItemVO.isSelected) {
                continue;
            }

            // Case-insensitive substring match against the combined teacher string, so a selected
            // name "Ann" also matches a video taught by "Anna".
            if (videoVO.getAllTeacherString().toLowerCase().contains(searchFilterListItemVO.name.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public static boolean filterByTeacher(FirestoreVideoVO videoVO, SearchFilterListItemVO searchFilterListItemVO) {

        // Unlike the list version, this overload rejects the video whenever the single entry is
        // not selected.
        if (!searchFilterListItemVO.isSelected) {
            return false;
        }

        return videoVO.getAllTeacherString().toLowerCase().contains(searchFilterListItemVO.name.toLowerCase());
    }


    public static boolean filterByStyle(FirestoreVideoVO videoVO, List<SearchFilterListItemVO> searchFilterListItemVOS) {

        // Same empty-list and nothing-selected rules as filterByCategory.
        if (searchFilterListItemVOS.size() <= 0) {
            return true;
        }

        for (SearchFilterListItemVO searchFilterListItemVO : searchFilterListItemVOS) {

            //Only selected items count
            if (!searchFilterListItemVO.isSelected) {
                continue;
            }

            // Matching is done on the style name and is case-sensitive, unlike filterByTeacher.
            if (videoVO.getAllStyles().contains(searchFilterListItemVO.name)) {
                return true;
            }
        }

        return false;
    }
}
