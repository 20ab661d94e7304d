package de.alvenor.videoapp.global.model.vo;

/**
 * A range filter between min and max, both inclusive. tickEnd is the last step of the slider, if
 * it has one; a max on it means no upper limit.
 */
public class SearchFilterRangeVO {
    private final int min;
    private final int max;
    private final Integer tickEnd;

    public SearchFilterRangeVO(int min, int max, Integer tickEnd) {
        this.min = min;
        this.max = max;
        this.tickEnd = tickEnd;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public Integer getTickEnd() {
        return tickEnd;
    }
}
