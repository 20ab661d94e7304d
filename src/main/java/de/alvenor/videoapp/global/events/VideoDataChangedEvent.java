/*
 * Immutable message carrying the single video whose data changed.
 */
package de.alvenor.videoapp.global.events;

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;

public class VideoDataChangedEvent {

    public final FirestoreVideoVO videoVO;

    public VideoDataChangedEvent(FirestoreVideoVO videoVO) {
        this.videoVO = videoVO;
    }
}
