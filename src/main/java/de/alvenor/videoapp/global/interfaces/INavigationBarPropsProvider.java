/*
 * Supplies a navigation bar's title, resolved with a Context, plus background, icon, text and
 * separator tints.
 */
package de.alvenor.videoapp.global.interfaces;

import android.content.Context;

public interface INavigationBarPropsProvider {

    String getNavigationBarTitle(Context context);

    int getNavigationBarBgTint();

    int getNavigationBarIconTint();

    int getNavigationBarTextTint();

    int getNavigationBarSeparatorTint();
}
