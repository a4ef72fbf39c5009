/*
 * Holds shared string constants: key names, relative API path segments whose names start with ep,
 * and full endpoint URLs built by joining each segment to baseUrl. The URL values are fixed once
 * the class loads, and every field except the three non-final ones stays constant after that.
 */
package com.lanlatia.tv;

public class Constants {

    /**
     * Each of these key strings has the same text as its field name, so the key reads the same as
     * the constant that names it.
     */
    public static final String hidden = "hidden";
    public static final String isAdjusted = "isAdjusted";
    public static final String serverListenTimeDelay = "serverListenTimeDelay";
    public static final String serverListenTimeDelayForLiveEvents = "serverListenTimeDelayForLiveEvents";
    public static final String serverDataChangeLastChecked = "serverDataChangeLastChecked";
    public static final String serverDataChangeLastCheckedForLiveEvents = "serverDataChangeLastCheckedForLiveEvents";
    public static final String localTimeStampForLiveEvents = "localTimeStampForLiveEvents";
    /**
     * If the api.base.url property is unset, the built-in default is used. The joins below add no
     * separator, so a base of B/ gives channel as B/api-v2-channels, while a base without the
     * final slash would run each segment into its last path part.
     */
    public static final String baseUrl = System.getProperty("api.base.url", "https://api.streamhub.example/");
    public static final String epToken = "api-v2-token";
    /**
     * baseUrl is read from the system property api.base.url when the class loads, so these
     * concatenations are computed then too; set the property before Constants is first used.
     */
    public static final String token = baseUrl + epToken;
    public static final String epCategories = "api-v2-channelcategories";
    public static final String categories = baseUrl + epCategories;
    public static final String epCountries = "api-v2-channelcountry";
    public static final String countries = baseUrl + epCountries;
    public static final String epCategoriesEvent = "api-v2-eventcategories";
    public static final String categoriesEvent = baseUrl + epCategoriesEvent;
    public static final String epCountriesEvent = "api-v2-eventcountry";
    public static final String countriesEvent = baseUrl + epCountriesEvent;
    public static final String epChannel = "api-v2-channels";
    public static final String channel = baseUrl + epChannel;
    public static final String epEvent = "api-v2-events";
    public static final String event = baseUrl + epEvent;
    public static final String epLatest = "api-v2-version";
    public static final String latest = baseUrl + epLatest;
    /**
     * Built from the literal path instead of epRegisterDevice, but the text is the same. Changing
     * one of the two paths means changing the other to keep them matched.
     */
    public static final String registerDevice = baseUrl + "v1-devices";
    public static final String epRegisterDevice = "v1-devices";
    /**
     * Same pattern as registerDevice: the literal here must match epServerDataChangeTimeStamp on
     * the next line.
     */
    public static final String serverDataChangeTimeStamp = baseUrl + "api-v2-currentTime";
    public static final String epServerDataChangeTimeStamp = "api-v2-currentTime";
    public static final String WELCOME_DIALOG_SHOWN = "welcome_dialog_shown";
    public static final String epTimeStampForLiveEvents = "api-v2-live-event-currentTime";
    public static final String serverTimeStampForLiveEvents = baseUrl + epTimeStampForLiveEvents;
    public static final String epLiveEvents = "get_scarping_db";
    public static final String liveEvents = baseUrl + epLiveEvents;
    /**
     * These three are not final, so any code can reassign them at run time, and later reads see
     * the new text.
     */
    public static String SHOW_CURRENT_LIVE_IN_NAV = "SHOW_CURRENT_LIVE_IN_NAV";
    public static String SHOW_VOD_IN_NAV = "SHOW_VOD_IN_NAV";
    public static String isFirstLaunch = "isFirstLaunch";
    public static final String isFirstTime = "is_first_time";
    public static final String isFirstTimeWelcome = "is_first_time_welcome";

    /**
     * More key names. countriesTime holds countries_api_time, and the keys from
     * isLayoutSelectionNeeded on use snake_case text, unlike neighbours that repeat their field
     * name.
     */
    public static final String channelsTab = "channelsTab";
    public static final String channelsPerTab = "channelsPerTab";
    public static final String channelsData = "channelsData";
    public static final String countriesTime = "countries_api_time";
    public static final String eventsTab = "eventsTab";
    public static final String eventsTabCats = "eventsTabCats";
    public static final String eventsData = "eventsData";
    public static final String favrtList = "favrtList";
    public static final String searchableChannels = "searchableChannels";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String BACKTAG = "BACKTAG";
    public static final String isLayoutSelectionNeeded = "is_layout_selection_needed";
    public static final String localTab = "localTab";
    public static final String legacyView = "legacy_view";
    public static final String SAVEDTOKEN = "SAVEDTOKEN";

    public static final String HASHKEY = "PLACEHOLDER_HASH_KEY";
    public static final String AES_PLAYER_JSON_BODY_KEY = "PLACEHOLDER_KEY1";
    public static final String AES_API_JSON_BODY_KEY = "PLACEHOLDER_KEY2";

    public static final String INITIAL_DATA_LOADED = "INITIAL_DATA_LOADED";
}
