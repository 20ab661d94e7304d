/*
 * Holds the state of a video search filter: a title, length and effort ranges, per-type lists of
 * selectable items and chosen levels. The constructor seeds both ranges and puts an empty list
 * under each of Category, Teacher and Style, and every getter reads those lists without null
 * checks. The getSelected methods pick flagged items, the getAll methods join their names into
 * display text with a localized fallback, and getTrackingParams flattens the whole state into a
 * key-to-value map.
 */
package de.alvenor.videoapp.global.model.vo;

import android.content.Context;
import android.text.TextUtils;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.helper.Constants;
import de.alvenor.videoapp.global.helper.VideoFilterHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFilterVO {

    public String title = "";
    public SearchFilterRangeVO lengthRangeVO;
    public SearchFilterRangeVO effortRangeVo;
    public HashMap<VideoFilterHelper.FilterType, ArrayList<SearchFilterListItemVO>> filterVoMap;
    public ArrayList<Constants.Levels> levels;

    // Constructor
    public SearchFilterVO() {
        // getTrackingParams reads min and max from these ranges; the third argument is 100 for
        // length and null for effort.
        this.lengthRangeVO = new SearchFilterRangeVO(0, 100, 100);
        this.effortRangeVo = new SearchFilterRangeVO(0, 5, null);
        // Double-brace initialization creates an anonymous HashMap subclass holding one empty list
        // per filter type; removing or replacing a key with null makes the matching getters throw
        // on iteration.
        this.filterVoMap = new HashMap<VideoFilterHelper.FilterType, ArrayList<SearchFilterListItemVO>>() {{
            put(VideoFilterHelper.FilterType.Category, new ArrayList<>());
            put(VideoFilterHelper.FilterType.Teacher, new ArrayList<>());
            put(VideoFilterHelper.FilterType.Style, new ArrayList<>());
        }};

        this.levels = new ArrayList<Constants.Levels>();
    }

    /**
     * Returns a new list of the category items whose isSelected is true, in stored order, leaving
     * the stored list unchanged.
     */
    public ArrayList<SearchFilterListItemVO> getSelectedCategories() {
        ArrayList<SearchFilterListItemVO> selectedCategories = new ArrayList<>();
        ArrayList<SearchFilterListItemVO> categories = filterVoMap.get(VideoFilterHelper.FilterType.Category);

        for (SearchFilterListItemVO item : categories) {
            if (item.isSelected) {
                selectedCategories.add(item);
            }
        }

        return selectedCategories;
    }

    /**
     * Example: with categories A and B selected the result is "A, B"; with none selected the
     * localized default text from resources is returned, which is why a Context is needed.
     */
    public String getAllCategories(Context context) {
        String allSelectedCategories;

        ArrayList<String> categories = new ArrayList<String>();
        ArrayList<SearchFilterListItemVO> categoryCollection = filterVoMap.get(VideoFilterHelper.FilterType.Category);

        for (SearchFilterListItemVO item : categoryCollection) {
            if (item.isSelected) {
                categories.add(item.name);
            }
        }

        if (categories.size() > 0) {
            allSelectedCategories = TextUtils.join(", ", categories);
        } else {
            allSelectedCategories = context.getString(R.string.search_section_video_buttons_category_default_value);
        }
        return allSelectedCategories;
    }

    /**
     * Same filtering as getSelectedCategories, over the Teacher list.
     */
    public ArrayList<SearchFilterListItemVO> getSelectedTeachers() {
        ArrayList<SearchFilterListItemVO> selectedTeachers = new ArrayList<>();
        ArrayList<SearchFilterListItemVO> teachers = filterVoMap.get(VideoFilterHelper.FilterType.Teacher);

        for (SearchFilterListItemVO item : teachers) {
            if (item.isSelected) {
                selectedTeachers.add(item);
            }
        }

        return selectedTeachers;
    }

    /**
     * Same joining and fallback as getAllCategories, with the teacher default text.
     */
    public String getAllTeachers(Context context) {
        String allSelectedTeachers;
        ArrayList<String> teachers = new ArrayList<>();
        ArrayList<SearchFilterListItemVO> teacherCollection = filterVoMap.get(VideoFilterHelper.FilterType.Teacher);

        for (SearchFilterListItemVO item : teacherCollection) {
            if (item.isSelected) {
                teachers.add(item.name);
            }
        }

        if (teachers.size() > 0) {
            allSelectedTeachers = TextUtils.join(", ", teachers);
        } else {
            allSelectedTeachers = context.getString(R.string.search_section_video_buttons_teacher_default_value);
        }
        return allSelectedTeachers;
    }

    /**
     * Same filtering as getSelectedCategories, over the Style list.
     */
    public ArrayList<SearchFilterListItemVO> getSelectedStyles() {
        ArrayList<SearchFilterListItemVO> selectedStyles = new ArrayList<>();
        ArrayList<SearchFilterListItemVO> styles = filterVoMap.get(VideoFilterHelper.FilterType.Style);

        for (SearchFilterListItemVO item : styles) {
            if (item.isSelected) {
                selectedStyles.add(item);
            }
        }
        return selectedStyles;
    }

    /**
     * Same joining and fallback as getAllCategories, with the style default text.
     */
    public String getAllStyles(Context context) {
        String allSelectedStyles;
        ArrayList<String> styles = new ArrayList<>();
        ArrayList<SearchFilterListItemVO> styleCollection = filterVoMap.get(VideoFilterHelper.FilterType.Style);

        for (SearchFilterListItemVO item : styleCollection) {
            if (item.isSelected) {
                styles.add(item.name);
            }
        }

        if (styles.size() > 0) {
            allSelectedStyles = TextUtils.join(", ", styles);
        } else {
            allSelectedStyles = context.getString(R.string.search_section_video_buttons_style_default_value);
        }

        return allSelectedStyles;
    }

    public HashMap<String, Object> getTrackingParams() {
        HashMap<String, Object> trackingParams = new HashMap<String, Object>();

        // title must not be null, because equals is called on it; an empty title adds no
        // search_string entry.
        if (!this.title.equals("")) {
            trackingParams.put("search_string", this.title);
        }

        // Ranges are reported whenever their objects exist, even at their initial values, so after
        // the constructor the map carries both duration keys and both effort keys.
        if (this.lengthRangeVO != null) {
            trackingParams.put("min_duration_in_seconds", this.lengthRangeVO.getMin());
            trackingParams.put("max_Duration_in_seconds", this.lengthRangeVO.getMax());
        }

        if (this.effortRangeVo != null) {
            trackingParams.put("min_effort", this.effortRangeVo.getMin());
            trackingParams.put("max_effort", this.effortRangeVo.getMax());
        }

        // With levels [L1, L3] the string becomes L0's value, then ", " and L2's value. An empty
        // levels list adds no entry at all, while a list holding all four levels puts an empty
        // string.
        if (this.levels.size() > 0) {
            // lists the levels that are not selected
            String l = "";
            if (!this.levels.contains(Constants.Levels.L0)) {
                l += Constants.Levels.L0.value();
            }

            if (!this.levels.contains(Constants.Levels.L1)) {
                l += (l.equals("") ? "" : ", ") + Constants.Levels.L1.value();
            }

            if (!this.levels.contains(Constants.Levels.L2)) {
                l += (l.equals("") ? "" : ", ") + Constants.Levels.L2.value();
            }

            if (!this.levels.contains(Constants.Levels.L3)) {
                l += (l.equals("") ? "" : ", ") + Constants.Levels.L3.value();
            }

            trackingParams.put("removed_levels_of_difficulty", l);
        }

        // Each group of selected items is joined with ", " in stored order, like the getAll
        // methods but without their default text; a group with nothing selected is left out of the
        // map.
        ArrayList<SearchFilterListItemVO> selectedCategories = this.getSelectedCategories();
        if (selectedCategories.size() > 0) {
            String value = "";
            for (SearchFilterListItemVO item : selectedCategories) {
                value += (value.equals("") ? "" : ", ") + item.name;
            }

            trackingParams.put("selected_categories", value);
        }

        ArrayList<SearchFilterListItemVO> selectedTeachers = this.getSelectedTeachers();
        if (selectedTeachers.size() > 0) {
            String value = "";
            for (SearchFilterListItemVO item : selectedTeachers) {
                value += (value.equals("") ? "" : ", ") + item.name;
            }

            trackingParams.put("selected_teachers", value);
        }

        ArrayList<SearchFilterListItemVO> selectedStyles = this.getSelectedStyles();
        if (selectedStyles.size() > 0) {
            String value = "";
            for (SearchFilterListItemVO item : selectedStyles) {
                value += (value.equals("") ? "" : ", ") + item.name;
            }

            trackingParams.put("selected_styles", value);
        }

        return trackingParams;
    }
}
