/*
 * Interface for deep-link state. It has seventeen boolean has…Deeplink queries, one per
 * destination kind, plus getters for the id, index and index type id strings, a setter for all of
 * them at once, reset and getBreadcrumb.
 */
package de.alvenor.videoapp.global.model;

import java.util.ArrayList;

public interface IDeeplinkingModel {
    boolean hasCategoryDeeplink();

    boolean hasCategoriesDeeplink();

    boolean hasVideoDeeplink();

    boolean hasProgramDeeplink();

    boolean hasUserProgramDeeplink();

    boolean hasMyAlveNorDeeplink();

    boolean hasRecommendationsDeeplink();

    boolean hasArticleDeeplink();

    boolean hasRunningUserProgramsDeeplink();

    boolean hasCompletedUserProgramsDeeplink();

    boolean hasUserProgramArticleDeeplink();

    boolean hasUserProgramVideosDeeplink();

    boolean hasYogaProfileDeeplink();

    boolean hasProgramsDeeplink();

    boolean hasPaywallDeeplink();

    boolean hasFiltersDeeplink();

    boolean hasPurchaseDeeplink();

    String getIndex();

    String getId();

    String getIndexTypeId();

    /**
     * Despite their names, deeplinkTypeString and indexTypeString are DeeplinkType values rather
     * than strings.
     */
    void setDeeplinkData(String deeplinkIdString, DeeplinkingModel.DeeplinkType deeplinkTypeString, String indexString, DeeplinkingModel.DeeplinkType indexTypeString, String indexTypeIdString);

    void reset();

    ArrayList<String> getBreadcrumb();
}
