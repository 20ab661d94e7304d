/*
 * Contract handing out an Android Context and Application; marked deprecated.
 */
package de.alvenor.videoapp.global.interfaces;

import android.app.Application;
import android.content.Context;

@Deprecated
public interface IContextProvider {

    Context getContext();

    Application getApp();
}
