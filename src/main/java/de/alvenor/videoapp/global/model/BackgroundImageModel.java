/*
 * Process-wide holder for one background bitmap, kept in memory and saved to or loaded from a file
 * in the app's private storage. The Context comes from Koin when the singleton is built during
 * class initialization, so Koin must be able to supply it by then. Callers set the bitmap and then
 * persist it, either at once or in the background, and load it back on a later start.
 */
package de.alvenor.videoapp.global.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.koin.java.KoinJavaComponent;

/**
 * Model for handling a background image for content of the app
 *
 * @deprecated not used?
 */
@kotlin.Deprecated(message = "not used?")
public class BackgroundImageModel implements IBackgroundImageModel {
    private static BackgroundImageModel ourInstance = new BackgroundImageModel();

    private final Context mContext = KoinJavaComponent.get(Context.class);
    private Bitmap mBackgroundBitmap = null;

    public static BackgroundImageModel getInstance() {
        return ourInstance;
    }

    @Override
    public void loadPersistentData() {
        try {
            // A missing file throws here. The error is printed and swallowed, and the current
            // bitmap stays as it was.
            FileInputStream fin = mContext.openFileInput("background.png");

            mBackgroundBitmap = BitmapFactory.decodeStream(fin);
            fin.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void persistData() {
        try {
            // MODE_PRIVATE overwrites any existing file. With no bitmap set, nothing is written
            // and the existing file is kept.
            if (mBackgroundBitmap == null) {
                return;
            }
            FileOutputStream fos = mContext.openFileOutput("background.png", Context.MODE_PRIVATE);

            try {
                mBackgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void persistDataInBackground() {
        // Returns at once without keeping the Bolts task, and persistData already catches its own
        // errors.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BackgroundImageModel.this.persistData();
                return null;
            }
        });
    }

    @Override
    public Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    @Override
    public void setBackgroundBitmap(final Bitmap backgroundBitmap) {
        mBackgroundBitmap = backgroundBitmap;
    }
}
