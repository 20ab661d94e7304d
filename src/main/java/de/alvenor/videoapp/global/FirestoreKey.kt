/*
 * Groups string constants used as collection names, field names and other keys, nested by the kind
 * of record they belong to. Each value is a compile-time constant, so callers refer to a key by
 * its path, such as FirestoreKey.Video.TITLE, instead of repeating the literal. Several groups
 * reuse the same literal under different names, for example "title", "id" and "image_url". The
 * group a constant sits in, not its value, tells which record it is meant for.
 */
package de.alvenor.videoapp.global

object FirestoreKey {
    /**
     * Keys shared across record kinds. Several values also appear in the per-kind groups: TITLE
     * here and Video.TITLE are both "title", but changing one does not change the other.
     */
    object Global {
        const val TITLE = "title"
        const val EFFORT = "effort"
        const val TEACHER_NAMES = "teacher_names"
        const val IDS = "ids"
        const val ID = "id"
        const val PUBLISHED_AT = "published_at"
        const val LEVEL_NUMBERS = "level_numbers"
        const val CATEGORIES = "categories"
        const val STYLE_NAMES = "style_names"
        const val CREATED_AT = "created_at"
        const val IMAGE_URL = "image_url"
        const val SHOW_IN_SEARCH = "show_in_search"
        const val DESCRIPTION = "description"
    }

    /**
     * The entry names here match the Assets, FeatureFlags, Offer and Gdpr groups below, which hold
     * the keys for each entry.
     */
    object Configuration {
        const val COLLECTION = "configuration"
        const val FEATURE_FLAGS = "feature_flags"
        const val ASSETS = "assets"
        const val GDPR = "gdpr"
        const val OFFER = "offer"
    }

    object Assets {
        const val BASE_URL = "base_url"
    }

    /**
     * The constant names and their values differ here: each name ends in KILL_SWITCH, while each
     * stored key ends in _visible.
     */
    object FeatureFlags {
        const val WINTER_ANIMATION_KILL_SWITCH = "winter_animation_visible"
        const val PROMPT_BANNER_KILL_SWITCH = "purchase_prompt_banner_visible"
        const val TRIAL_BANNER_KILL_SWITCH = "trial_banner_visible"
    }

    object Offer {
        const val HEADER_TEXT = "header_text"
        const val SUB_TEXT = "sub_text"
        const val DISCOUNT_TEXT = "discount_text"
        const val DISCOUNT_PERCENTAGE = "discount_percentage"
        const val PORTRAIT_IMAGE = "portrait_image"
        const val LANDSCAPE_IMAGE = "landscape_image"
        /**
         * This is the only Offer key whose value carries an _android suffix.
         */
        const val FOOTER_TEXT = "footer_text_android"
        const val PROMOTION_EXPIRATION_AT = "promotion_expiration_at"
    }

    object Gdpr {
        /**
         * Has the same value as Global.CATEGORIES and differs from Category.COLLECTION, which is
         * singular.
         */
        const val COLLECTION = "categories"
        const val NAME = "name"
        const val USER_EDITABLE = "user_editable"
        const val DESCRIPTION_APP = "description_app"
        const val POSITION = "position"
    }

    /**
     * DEFAULT and DISCOUNT sit beside COLLECTION in the same group, without being split into a
     * separate nested object.
     */
    object OfferVariants {
        const val COLLECTION = "variants"
        const val DISCOUNT = "discount"
        const val DEFAULT = "default"
    }


    /**
     * Category.COLLECTION is the singular "category", while Global.CATEGORIES is the plural
     * "categories".
     */
    object Category {
        const val COLLECTION   = "category"
        const val NAME          = "name"
        const val ID           = "id"
        const val IDS          = "ids"
        const val POSITION      = "position"
        const val IMAGE_URL       = "image_url"
    }

    object Video {
        const val COLLECTION   = "video"
        const val CREATED_AT = "created_at"
        const val PUBLISHED_AT = "published_at"
        const val ID = "id"
        const val IDS = "ids"
        /**
         * The same "om_factor" literal is also used by Program.OM_FACTOR.
         */
        const val OM_FACTOR = "om_factor"
        const val DESCRIPTION = "description"
        const val TITLE = "title"
    }

    /**
     * This group has no COLLECTION constant, and FILE_NAME maps to "filename", written without an
     * underscore.
     */
    object Image {
        const val EXTENSION    = "extension"
        const val FILE_NAME     = "filename"
        const val VERSIONS      = "versions"
    }

    object Teacher {
        const val COLLECTION   = "teacher"

        const val ID           = "id"
        /**
         * LASTNAME and FIRSTNAME map to values without underscores, unlike most other keys.
         */
        const val LASTNAME   = "lastname"
        const val FIRSTNAME   = "firstname"
        const val TITLE   = "title"
        const val SHORT_DESCRIPTION   = "short_description"
        const val IMAGE_URL    = "image_url"
        const val CREATED_AT = "created_at"
    }

    object NewsItem {
        const val COLLECTION       = "news_item"

        const val ID               = "id"
        const val PUBLISHED_AT     = "published_at"
        const val IS_PUBLISHED     = "is_published"
        const val POSITION         = "position"
        const val DESCRIPTION      = "description"
        const val IMAGE_URL        = "image_url"
        /**
         * Both button keys carry an _app suffix, and ANDROID is a separate key in the same group.
         */
        const val BUTTON_LABEL     = "button_label_app"
        const val BUTTON_LINK      = "button_link_app"
        const val ANDROID          = "android"
    }

    object ProgramFocus {
        const val COLLECTION       = "program_focus"

        const val POSITION         = "position"
        const val TITLE            = "title"
        const val IMAGE_URL        = "image_url"
    }

    object Style {
        const val COLLECTION   = "style"

        const val ID           = "id"
        const val LABEL        = "label"
        const val COLOR        = "color"
    }

    /**
     * Program holds the largest set of keys. Its OM_FACTOR, DESCRIPTION and IMAGE_URL values
     * repeat those of other groups.
     */
    object Program {
        const val COLLECTION                = "program"

        const val ID                        = "id"
        const val IDS                       = "ids"
        const val TITLE                     = "title"
        const val TEXT_ONLY_DESCRIPTION     = "text_only_description"
        const val DESCRIPTION               = "description"
        const val BANNER                    = "banner"
        const val OM_FACTOR                 = "om_factor"
        const val IMAGE_URL                 = "image_url"
        const val IMAGE_WITH_TEXT_URL       = "image_with_text_url"
        const val BACKGROUND_COLOR          = "background_color"
        const val TEASER_TEXT               = "teaser_text"
        const val UNITS                     = "units"
        const val CREATED_AT                = "created_at"
        const val START_DATE                = "start_date"
        const val LEVEL                     = "level"
        const val FLEXIBLE_START            = "flexible_start"
        const val FOCI                      = "foci"
        const val PRIMARY_FOCUS_NAME        = "primary_focus_name"
        const val STYLES              = "styles"
    }

    object UserProgram {
        /**
         * The plural "programs" differs from Program.COLLECTION, which is the singular "program".
         */
        const val COLLECTION = "programs"

        const val ID = "id"
        const val PU_ID = "pu_id"
        const val STATUS = "status"
        const val DUE_DATE = "due_date"
        const val NEXT_UNIT_INDEX = "next_unit_index"
        const val UNITS = "units"
        const val STARTED_AT = "started_at"
        const val FINISHED_AT = "finished_at"
        const val COMPLETED_AT = "completed_at"
    }


    /**
     * This group has no COLLECTION constant; its keys are looked up under a unit, not in a
     * collection of their own.
     */
    object ProgramUnit {
        const val ID                        = "id"
        const val DESCRIPTION               = "description"
        const val VIDEOS                    = "videos"
        const val ARTICLES                  = "articles"
        const val RECIPES                   = "recipes"
        const val INDEX                     = "index"
        const val ADDITIONAL_INFORMATION    = "additional_information"
        const val PLACEHOLDER               = "placeholder"
        const val INTRO_TEXT                = "intro_text"
        const val TITLE                     = "title"
    }

    object Article {
        const val COLLECTION   = "article"

        const val ID           = "id"
        const val TITLE        = "title"
        const val LONG_TEASER  = "long_teaser"
        const val IDS          = "ids"
        const val IMAGE_URL    = "image_url"
        const val BLOG    = "blog"
        const val AUTHORS  = "authors"
        const val URL          = "url"
        const val SHAREABLE_URL   = "shareable_url"
    }

    /**
     * Unlike the other groups, these values contain capital letters and, in one case, spaces, and
     * the property names are written in camel case.
     */
    object PerformanceTrace {
        const val DataLoadingTime = "Loading_Time"
        const val FilterResultsLoadingTime = "Filter Results Loading Time"
    }

    object Purchase {
        /**
         * Camel-case names are used here as in PerformanceTrace, while the values stay in snake
         * case.
         */
        const val UserOrderListener = "user_order_listener"
        const val ID = "id"


    }

    object FreeUsageOffers {
        /**
         * This group names its location PATH, while most other groups use COLLECTION.
         */
        const val PATH = "free_usage_offers"

        const val ID = "id"
        const val USAGE_LENGTH = "usage_grant_length"
        const val USAGE_UNIT = "usage_grant_unit"
        const val NAME = "name"
        const val ANDROID = "android"
    }
}
