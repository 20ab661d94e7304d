/*
 * Builds de-duplicated filter option lists for categories, teachers and styles, plus the longest
 * duration, from a video list and a category list. Each call appends to the existing lists, so
 * repeated calls accumulate. Duplicates are found with contains() and a reused probe item that
 * carries only a name, so matching depends on SearchFilterListItemVO.equals.
 */
package de.alvenor.videoapp.global.model.parser;

import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO;
import de.alvenor.videoapp.global.model.vo.TeacherVO;
import de.alvenor.videoapp.global.model.vo.VideoVersionVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DynamicListsParser {

    public ArrayList<SearchFilterListItemVO> allCategories = new ArrayList<>();
    public ArrayList<SearchFilterListItemVO> allTeacherNames = new ArrayList<>();
    public ArrayList<SearchFilterListItemVO> allStyles = new ArrayList<>();
    public List<FirestoreVideoVO> searchListVideoVOs = new ArrayList<>();
    public int maxDuration = 0;

    public void parse(List<FirestoreVideoVO> videoVOs, List<FirestoreCategoryVO> categoryVOs) {

        // All videos are copied in before any checks below, so a later exception leaves them here
        // while the option lists are only partly built.
        searchListVideoVOs.addAll(videoVOs);
        for (FirestoreVideoVO videoVO : videoVOs) {
            SearchFilterListItemVO selectionTmpVO = new SearchFilterListItemVO(null, null);

            // This loop does not depend on the current video. It repeats for every video but adds
            // only on the first pass, and an empty video list leaves allCategories empty.
            for (FirestoreCategoryVO categoryVO : categoryVOs) {
                if (categoryVO.isFilterable) {
                    selectionTmpVO.name = categoryVO.name;
                    if (!allCategories.contains(selectionTmpVO)) {
                        SearchFilterListItemVO item = new SearchFilterListItemVO(categoryVO.name, categoryVO.id);
                        allCategories.add(item);
                    }
                }
            }

            List<TeacherVO> teachers = videoVO.getTeachers();
            // A video without a teacher list throws NullPointerException and stops the parse
            // midway.
            Objects.requireNonNull(teachers);
            for (TeacherVO teacherVO : teachers) {
                selectionTmpVO.name = teacherVO.name;
                if (!allTeacherNames.contains(selectionTmpVO)) {
                    SearchFilterListItemVO item = new SearchFilterListItemVO(teacherVO.name, Integer.valueOf(teacherVO.id));
                    allTeacherNames.add(item);
                }
            }
            // Re-sorted after every video by String.compareTo, which is case-sensitive, so "Zoe"
            // sorts before "anna".
            Collections.sort(allTeacherNames, (item1, item2) -> item1.name.compareTo(item2.name));

            ArrayList<String> styleNames = videoVO.getStyleNames();
            Objects.requireNonNull(styleNames);
            for (String stylename : styleNames) {
                selectionTmpVO.name = stylename;
                if (!allStyles.contains(selectionTmpVO)) {
                    SearchFilterListItemVO item = new SearchFilterListItemVO(stylename, null);
                    allStyles.add(item);
                }
            }
            Collections.sort(allStyles, (item1, item2) -> item1.name.compareTo(item2.name));

            // Max duration, taken from the first version of each video
            maxDuration = Math.max(maxDuration, ((VideoVersionVO) videoVO.getVersions().get(0)).duration);
        }
    }
}
