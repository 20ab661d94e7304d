package de.alvenor.videoapp.settings.model;

import android.content.Context;

import bolts.Task;

import de.alvenor.videoapp.global.model.IPersitentDataModel;
import de.alvenor.videoapp.global.model.vo.StaticPageVO;
import de.alvenor.videoapp.settings.model.vos.SettingsSectionVO;
import de.alvenor.videoapp.settings.model.vos.SettingsVO;

import java.util.List;

/**
 * Public interface for the settings repository model
 */

public interface ISettingsRepository extends IPersitentDataModel {

    // -------------------------------------------------- //
    // Notifications
    // -------------------------------------------------- //

    /**
     * Get a notification value
     * @param key The key for getting the value
     * @param defaultValue Indicating a default value if no value was found
     * @return The requested value as boolean
     */
    boolean getNotificationsValueForKey(String key, boolean defaultValue);
    /**
     * Set a notification value
     * @param key The key for setting the value
     * @param value indicating the state of a notification
     */
    void setNotificationsValueForKey(String key, boolean value);

    // -------------------------------------------------- //
    // getter
    // -------------------------------------------------- //
    /**
     * Get the List of settings sections.
     * @return A List that includes all SettingsSectionVOs
     */
    List<SettingsSectionVO> getSectionVOs();

    // -------------------------------------------------- //
    // static Content - Legal Information
    // -------------------------------------------------- //

    /**
     * Return the imprint text in requested language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getImprint(Context context);

    /**
     * Return the imprint text in english language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getImprintEn(Context context);

    /**
     * Return the Privacy text in requested language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getPrivacy(Context context);

    /**
     * Return the Privacy text in english language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getPrivacyEn(Context context);

    /**
     * Return the terms text in requested language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getTerms(Context context);

    /**
     * Return the terms text in english language
     * @param context
     * @return Task that provides StaticPageVO as result
     */
    Task<StaticPageVO> getTermsEn(Context context);

    // -------------------------------------------------- //
    // other
    // -------------------------------------------------- //

    /**
     * Search  for settings that match a given ID
     * @param id String
     * @return SettingsVO if found
     */
    SettingsVO getSettingsVOById(String id);
}
