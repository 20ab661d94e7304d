/*
 * A selectable named filter entry with an id, whose selection flag the search filter reads.
 */
package de.alvenor.videoapp.global.model.vo;

public class SearchFilterListItemVO {
    public String name;
    public Integer id;
    public boolean isSelected = false;

    public SearchFilterListItemVO(String name, Integer id) {
        this.name = name;
        this.id = id;
    }

    public SearchFilterListItemVO(String name, Integer id, Boolean isSelected) {
        this.name = name;
        this.id = id;
        this.isSelected = isSelected;
    }

    /**
     * Equality compares names only, so items with the same name but different ids or selection
     * states are equal; a null name throws here.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof SearchFilterListItemVO) {
            SearchFilterListItemVO itemVO = (SearchFilterListItemVO) o;

            if (name.equals(itemVO.name)) {
                return true;
            }
        }

        return false;
    }
}
