/*
 * Persistent-data model contract that exposes one background Bitmap to read and replace.
 */
package de.alvenor.videoapp.global.model;

import android.graphics.Bitmap;

public interface IBackgroundImageModel extends IPersitentDataModel {

    Bitmap getBackgroundBitmap();
    void setBackgroundBitmap(Bitmap bitmap);

}
