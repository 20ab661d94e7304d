/*
 * Immutable message telling receivers whether toolbar scrolling is enabled, and for which view.
 */
package de.alvenor.videoapp.global.events;

import android.view.View;

public class ToolbarCollapseChangedEvent {

    public final Boolean isScrollEnabled;
    public final View view;

    public ToolbarCollapseChangedEvent(Boolean isScrollEnabled, View view) {
        this.isScrollEnabled = isScrollEnabled;
        this.view = view;
    }

}
