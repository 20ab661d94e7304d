/*
 * Single in-memory store for the current deep link, holding its type, its id and optional index
 * parts. setDeeplinkData replaces all five values and then posts an UPDATE event on the default
 * EventBus. Readers then call the has…Deeplink checks, which classify the link by its type and by
 * which of the id and index fields are null. Every check requires a non-null type, so after reset
 * every check returns false.
 */
package de.alvenor.videoapp.global.model;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class DeeplinkingModel implements IDeeplinkingModel {
    private static DeeplinkingModel ourInstance = new DeeplinkingModel();

    private String mId;
    private DeeplinkType mType;
    private String mIndex;
    private DeeplinkType mIndexType;
    private String mIndexTypeId;
    /**
     * Starts with one entry. getBreadcrumb returns this list itself, so changes made by callers
     * stay in the model.
     */
    private ArrayList<String> mBreadcrumb = new ArrayList<>(Collections.singletonList("Deeplink"));

    public static DeeplinkingModel getInstance() {
        return ourInstance;
    }

    public enum DeeplinkType {
        Video, Categories, Category, Program, MyYE, UserProgram, RunningUserPrograms, CompletedUserPrograms, Article, Paywall, Filters, YogaProfile, Recommendations, Purchase;

        /**
         * Matching ignores case because the input is lowercased first, so "Video-Kategorien" gives
         * Categories. Several types accept both a German and an English spelling, and a null or
         * unknown string gives null.
         */
        public static DeeplinkType byString(final String type) {
            if(type == null) {
                return null;
            }

            switch (type.toLowerCase()) {
                case "videos":
                case "video":
                    return DeeplinkType.Video;
                case "video-kategorien":
                    return DeeplinkType.Categories;
                case "video-kategorie":
                case "category":
                    return DeeplinkType.Category;
                case "programme":
                case "program":
                    return DeeplinkType.Program;
                case "mein-alvenor":
                    return DeeplinkType.MyYE;
                case "user_program":
                case "meine-programme":
                    return DeeplinkType.UserProgram;
                case "aktuelle-programme":
                    return DeeplinkType.RunningUserPrograms;
                case "abgeschlossene-programme":
                    return DeeplinkType.CompletedUserPrograms;
                case "artikel":
                case "article":
                    return DeeplinkType.Article;
                case "paywall":
                    return DeeplinkType.Paywall;
                case "filters":
                    return DeeplinkType.Filters;
                case "yoga-profile":
                    return DeeplinkType.YogaProfile;
                case "recommendations":
                    return DeeplinkType.Recommendations;
                case "jetzt-mitmachen":
                    return DeeplinkType.Purchase;
            }

            return null;
        }
    }

    @Override
    public void setDeeplinkData(final String id, final DeeplinkType type, final String index, final DeeplinkType indexType, final String indexTypeId) {
        mId = id;
        mType = type;
        mIndex = index;
        mIndexType = indexType;
        mIndexTypeId = indexTypeId;

        // Posted only after all five fields are assigned.
        DeeplinkModelEvent.dispatchUpdate();
    }

    @Override
    public boolean hasCategoriesDeeplink() {
        // Categories and the other list-like types need no id, while the Category, Video and
        // Article checks also require one.
        return mType != null && mType.equals(DeeplinkType.Categories);
    }

    @Override
    public boolean hasCategoryDeeplink() {
        return mId != null && mType != null && mType.equals(DeeplinkType.Category);
    }

    @Override
    public boolean hasVideoDeeplink() {
        return mId != null && mType != null && mType.equals(DeeplinkType.Video);
    }

    @Override
    public boolean hasMyAlveNorDeeplink() {
        return mType != null && mType.equals(DeeplinkType.MyYE);
    }

    @Override
    public boolean hasProgramsDeeplink() {
        // A Program link without an id means the program list. With an id, hasProgramDeeplink
        // selects a single program instead.
        return mType != null && mType.equals(DeeplinkType.Program) && mId == null;
    }

    @Override
    public boolean hasProgramDeeplink() {
        return mType != null && mType.equals(DeeplinkType.Program) && mId != null;
    }

    @Override
    public boolean hasUserProgramDeeplink() {
        // Needs an id and no index type or index type id. When that index pair is set, the article
        // or videos checks below apply instead.
        return mType != null && mType.equals(DeeplinkType.UserProgram) && mId != null && mIndexType == null && mIndexTypeId == null;
    }

    @Override
    public boolean hasUserProgramArticleDeeplink() {
        // Unlike hasUserProgramDeeplink, this check does not look at the id.
        return mType != null && mType.equals(DeeplinkType.UserProgram) && mIndexType != null && mIndexType.equals(DeeplinkType.Article) && mIndexTypeId != null;
    }

    @Override
    public boolean hasUserProgramVideosDeeplink() {
        return mType != null && mType.equals(DeeplinkType.UserProgram) && mIndexType != null && mIndexType.equals(DeeplinkType.Video) && mIndexTypeId != null;
    }

    @Override
    public boolean hasCompletedUserProgramsDeeplink() {
        return mType != null && mType.equals(DeeplinkType.CompletedUserPrograms);
    }

    @Override
    public boolean hasRunningUserProgramsDeeplink() {
        // True for RunningUserPrograms, or for a UserProgram link with no id and no index pair,
        // such as "meine-programme" with no id.
        return (mType != null && mType.equals(DeeplinkType.RunningUserPrograms)) || (mType != null && mType.equals(DeeplinkType.UserProgram) && (mId == null && mIndexType == null && mIndexTypeId == null));
    }

    @Override
    public boolean hasArticleDeeplink() {
        return mId != null && mType != null && mType.equals(DeeplinkType.Article);
    }

    @Override
    public boolean hasPaywallDeeplink() {
        return mType != null && mType.equals(DeeplinkType.Paywall);
    }

    @Override
    public boolean hasFiltersDeeplink() {
        return mType != null && mType.equals(DeeplinkType.Filters);
    }

    @Override
    public boolean hasYogaProfileDeeplink() {
        return mType != null && mType.equals(DeeplinkType.YogaProfile);
    }

    @Override
    public boolean hasRecommendationsDeeplink() {
        return mType != null && mType.equals(DeeplinkType.Recommendations);
    }

    @Override
    public boolean hasPurchaseDeeplink() {
        return mType != null && mType.equals(DeeplinkType.Purchase);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getIndex() {
        return mIndex;
    }

    @Override
    public String getIndexTypeId() {
        return mIndexTypeId;
    }

    @Override
    public ArrayList<String> getBreadcrumb() {
        return mBreadcrumb;
    }

    @Override
    public void reset() {
        // Clears only the id and the type. The index values stay until the next setDeeplinkData,
        // but every check already fails once the type is null.
        mId = null;
        mType = null;
    }

    public static class DeeplinkModelEvent {
        public enum Type {
            UPDATE
        }

        private Type type;

        public DeeplinkModelEvent(final DeeplinkModelEvent.Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public static void dispatchUpdate() {
            // The event carries no link data, only its type.
            EventBus.getDefault().post(new DeeplinkModelEvent(Type.UPDATE));
        }
    }
}
