/*
 * Immutable message saying that data for one category type changed, carrying that type and the
 * parsed user-video data.
 */
package de.alvenor.videoapp.global.events;

import de.alvenor.videoapp.global.model.vo.UserVideoVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;

public class CategoryDataChangedEvent {

    public final FirestoreCategoryVO.Type categoryType;
    public final UserVideoVO parsedData;

    public CategoryDataChangedEvent(FirestoreCategoryVO.Type categoryType, UserVideoVO parsedData) {
        this.categoryType = categoryType;
        this.parsedData = parsedData;
    }
}
