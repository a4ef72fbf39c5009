/*
 * Caches the app's channel catalog, tabs, countries, favorites, playback history and event
 * listings in one SQLite database behind a singleton; init(context) must run once before
 * getInstance, which throws otherwise. Server JSON enters through the save methods. They write
 * channel rows, shared stream-link rows and channel/link pairs, or keep whole lists as JSON text
 * keyed by a tab name or a fixed key. The get methods rebuild model objects from those rows and
 * blobs. Favorites and last-played rows hold only an id and a name, and are resolved on read first
 * against the channels table and then by scanning the stored events JSON. copyTable snapshots a
 * table under another name so getChannelsByCategory can read the copy together with the temp link
 * tables, and a version change drops and recreates nearly every table, emptying them.
 */
package com.lanlatia.tv;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanlatia.tv.models.CategoryModel;
import com.lanlatia.tv.models.ChannelsModel;
import com.lanlatia.tv.models.CountryModel;
import com.lanlatia.tv.models.EventModel;
import com.lanlatia.tv.models.GridModel;
import com.lanlatia.tv.models.StreamLinksModel;
import com.lanlatia.tv.models.TabLocal;
import com.lanlatia.tv.models.TabsModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Opened by initPrefs under a fixed file name in private mode; init fills it right after
     * constructing the singleton.
     */
    private SharedPreferences preferences;

    /**
     * Process-wide helper, created once by init and returned by getInstance; every method below
     * works on the one SQLiteDatabase this helper opens.
     */
    private static DatabaseHelper instance;

    public void initPrefs(Context context) {
        // Calling initPrefs again replaces the handle; MODE_PRIVATE keeps the preferences file
        // readable only by this app.
        preferences = context.getSharedPreferences("MultiStreamzPrefs", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that two threads calling init at startup build one helper, not two; a later
     * call finds the instance set and returns without touching it or its context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to an Activity.
            instance = new DatabaseHelper(context.getApplicationContext());
            instance.initPrefs(context.getApplicationContext());
        }
    }

    /**
     * Needs a prior init call. It throws IllegalStateException instead of returning null, so a
     * missed init fails at the first database access rather than as a later NullPointerException.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SqliteDbHelper is not initialized. Call init(context) first.");
        }
        return instance;
    }

    /**
     * Shared Gson used by saveChannelsForTab and getChannelsForTab to turn GridModel lists into a
     * JSON blob and back; saveSearchableChannels builds its own instance instead.
     */
    private Gson gson = new GsonBuilder().create();

    // Database version and name
    private static final String DATABASE_NAME = "MultiStreamzDB";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it
     * makes the next open call onUpgrade, which drops and recreates nearly every table, so cached
     * and user data are lost on any schema bump.
     */
    private static final int DATABASE_VERSION = 21;

    // Table names
    public static final String TABLE_CHANNELS = "channels";
    public static final String TABLE_STREAM_LINKS = "stream_links";
    private static final String TABLE_COUNTRIES_CHANNEL = "countries_channel";
    public static final String TABLE_COUNTRIES = "countries";
    public static final String TABLE_FAVORITES = "favorites";
    public static final String TABLE_TABS = "tabs";
    public static final String TABLE_CHANNEL_STREAM_LINKS = "channel_stream_links";
    private static final String TABLE_CURRENT_VIDEO = "current_video";
    private static final String TABLE_HIDDEN_CHANNEL_TABS = "hidden_channel_tabs";
    public static final String TABLE_LOCAL_TABS = "local_tabs";
    public static final String TABLE_LAST_PLAYED = "last_played";
    private static final String TABLE_SEARCHABLE_CHANNELS = "searchable_channels";
    private static final String TABLE_API_TIMES = "api_times";

    /**
     * The four temp tables are not built by onCreate; copyTable creates them with CREATE TABLE AS
     * SELECT, so they exist only after a copy and carry the source's columns without its keys or
     * indexes.
     */
    public static final String TABLE_TEMP_TABS = "temp_tabs";
    public static final String TABLE_TEMP_CHANNELS = "temp_channels";
    public static final String TABLE_TEMP_STREAM_LINKS = "temp_stream_links";
    public static final String TABLE_TEMP_CHANNEL_STREAM_LINKS = "temp_channel_stream_links";

    public static final String TABLE_EVENTS_DATA = "events_data";
    public static final String TABLE_EVENTS_TABS = "events_tabs";
    public static final String TABLE_EVENT_CATEGORIES = "event_categories";
    private static final String TABLE_PLAYER_CACHE = "player_cache";
    public static final String TABLE_TAB_CHANNELS = "tab_channels";

    /**
     * Holds one row per live event; event_channels and event_links refer to it by event_id, and
     * saveLiveEventsData rewrites all three together.
     */
    public static final String TABLE_LIVE_EVENTS = "live_events";

    public static final String TABLE_LIVE_EVENT_CATEGORIES = "live_event_categories";

    public static final String TABLE_EVENT_CHANNELS = "event_channels";

    public static final String TABLE_EVENT_LINKS = "event_links";

    // Common column names
    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_HIDE = "hide";
    private static final String KEY_COUNTRY = "country";
    /**
     * Holds the server's __v field as an integer; the JSON saves default it to 0 when absent.
     */
    private static final String KEY_VERSION = "__v";
    private static final String KEY_PRIORITY = "priority";

    // Channel-specific columns
    public static final String COLUMN_CHANNEL_ID = "channel_id";

    public static final String COLUMN_CHANNEL_NAME = "channel_name";

    /**
     * Favorites and last_played key their rows by channel id and name joined with an underscore,
     * so the same id stored under a new name becomes a second row.
     */
    public static final String COLUMN_COMBINED_ID = "channel_id_name";

    private static final String COLUMN_TAB_OBJECT = "tab_object";

    /**
     * Set to System.currentTimeMillis() on each favorite or last-played write; reads sort by it
     * descending so the newest write comes first.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String KEY_IMAGE_URL = "image_url";
    /**
     * Same string as COLUMN_CHANNEL_NAME; the event tables use this constant while favorites and
     * last_played use the other.
     */
    private static final String KEY_CHANNEL_NAME = "channel_name";

    // Stream link columns
    private static final String KEY_LINK_TOKEN = "token";
    /**
     * Same column name as KEY_PRIORITY, but typed INTEGER in stream_links and TEXT in event_links,
     * which is why the event-link read casts it before sorting.
     */
    private static final String KEY_LINK_PRIORITY = "priority";
    private static final String KEY_LINK_URL = "url";
    private static final String KEY_LINK_REQUEST_HEADER = "request_header";
    private static final String KEY_LINK_PLAYER_HEADER = "player_header";
    private static final String KEY_LINK_PLAYER_COMPATIBILITY = "player_compatibility";

    // Category/Tab columns
    private static final String KEY_CATEGORY_PRIORITY = "priority";
    private static final String KEY_CATEGORY_NAME = "name";
    private static final String KEY_CATEGORY_IMAGE = "image";
    /**
     * Primary key of tab_channels and events_tabs, so each of those tables holds at most one row
     * per tab name.
     */
    private static final String COL_TAB_NAME = "tab_name";

    private static final String COL_CHANNELS_JSON = "channels_json";
    /**
     * Stored as 0 or 1; reads treat exactly 1 as hidden.
     */
    private static final String COL_TAB_HIDDEN = "is_hidden";

    private static final String COL_TAB_ID = "tab_id";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_EVENT_TITLE = "title";
    private static final String KEY_EVENT_TYPE = "type";
    private static final String KEY_EVENT_CATEGORY = "category";
    private static final String KEY_EVENT_TIME = "event_time";
    private static final String KEY_EVENT_START = "start_timestamp";
    private static final String KEY_EVENT_END = "end_timestamp";
    private static final String KEY_EVENT_STATUS = "status";

    /**
     * events_data is a key-value table; the only key written and read here is the literal
     * eventsData, so it holds at most one row in practice.
     */
    private static final String COL_KEY = "cache_key";
    private static final String COL_JSON = "json_blob";

    /**
     * Private so that init is the only way to build the helper; the null factory gives the default
     * cursor type.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ==================== DATABASE CREATION ====================

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create all tables
        createChannelsTable(db);
        // Every create statement uses IF NOT EXISTS, so onUpgrade can call onCreate after its
        // drops, and any table still present is left as it is instead of failing.
        createStreamLinksTable(db);
        createCountriesTable(db);
        createFavoritesTable(db);
        createTabsTable(db);
        createChannelStreamLinksTable(db);
        createCurrentVideoTable(db);
        createHiddenChannelTabsTable(db);
        createLocalTabsTable(db);
        createSearchableChannelsTable(db);
        createApiTimesTable(db);
        createPlayerCacheTable(db);
        createLastPlayedTable(db);
        createTabChannelsTable(db);
        createEventsDataTable(db);
        createEventsTabsTable(db);
        createEventCategories(db);
        createLiveEventsTable(db, TABLE_LIVE_EVENTS);
        createEventChannisTable(db, TABLE_EVENT_CHANNELS);
        createEventLinksTable(db, TABLE_EVENT_LINKS);
        createLiveEventCategoriesTable(db, TABLE_LIVE_EVENT_CATEGORIES);
        // Indexes are built last because each one needs its table to exist already.
        createPerformanceIndexes(db);
    }

    /**
     * The category and country indexes serve the WHERE category = ? reads on channels; the
     * channel_stream_links index serves the joins that look up a channel's links by channel_id.
     */
    private void createPerformanceIndexes(SQLiteDatabase db) {
        // Index for fast channel lookups by category
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_category ON " + TABLE_CHANNELS + "(" + KEY_CATEGORY + ")");

        // Index for fast channel lookups by country
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_country ON " + TABLE_CHANNELS + "(" + KEY_COUNTRY + ")");

        // Index for join optimization in channel_stream_links
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_channel_stream_links_channel_id ON " + TABLE_CHANNEL_STREAM_LINKS + "(" + COLUMN_CHANNEL_ID + ")");

        // Index for stream links lookup
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stream_links_id ON " + TABLE_STREAM_LINKS + "(" + KEY_ID + ")");

        // Index for favorites optimization
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_combined_id ON " + TABLE_FAVORITES + "(" + COLUMN_COMBINED_ID + ")");
    }

    // Method to drop indexes on upgrade
    private void dropPerformanceIndexes(SQLiteDatabase db) {
        // SQLite drops a table's indexes along with the table, so after onUpgrade's DROP TABLE
        // statements these find nothing; IF EXISTS keeps them from failing, and any other error is
        // only logged so the upgrade continues.
        try {
            db.execSQL("DROP INDEX IF EXISTS idx_channels_category");
            db.execSQL("DROP INDEX IF EXISTS idx_channels_country");
            db.execSQL("DROP INDEX IF EXISTS idx_channel_stream_links_channel_id");
            db.execSQL("DROP INDEX IF EXISTS idx_stream_links_id");
            db.execSQL("DROP INDEX IF EXISTS idx_favorites_combined_id");
        } catch (Exception e) {
            Log.e("DB_OPTIMIZE", "Error dropping indexes", e);
        }
    }

    private void createLiveEventCategoriesTable(SQLiteDatabase db, String tableName) {
        // The AUTOINCREMENT id means saveLiveEventCategories inserts without an id and rows have
        // no natural key, so a second copy of a category becomes a second row.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NAME + " TEXT,"
                + KEY_IMAGE + " TEXT,"
                + KEY_CATEGORY_PRIORITY + " INTEGER" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createEventChannisTable(SQLiteDatabase db, String tableName) {
        // No unique constraint besides the generated id, so CONFLICT_REPLACE in saveLiveEventsData
        // never finds a clash and a repeated event/channel pair is stored twice. Nothing in this
        // class turns on foreign-key enforcement, which SQLite leaves off by default, so the
        // event_id reference is not checked on insert.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_CHANNEL_NAME + " TEXT,"
                + "FOREIGN KEY(" + KEY_EVENT_ID + ") REFERENCES " + TABLE_LIVE_EVENTS + "(" + KEY_EVENT_ID + ")"
                + ")";

        db.execSQL(CREATE_TABLE);
    }

    private void createEventLinksTable(SQLiteDatabase db, String tableName) {
        // Each link row repeats the event id and channel name it belongs to, and
        // getLinksForEventChannel matches on both. priority is TEXT here because
        // saveLiveEventsData stores the JSON priority with getString.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_EVENT_ID + " TEXT,"
                + KEY_CHANNEL_NAME + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_LINK_TOKEN + " TEXT,"
                + KEY_LINK_URL + " TEXT,"
                + KEY_LINK_PRIORITY + " TEXT,"
                + KEY_LINK_REQUEST_HEADER + " TEXT,"
                + KEY_LINK_PLAYER_HEADER + " TEXT,"
                + KEY_LINK_PLAYER_COMPATIBILITY + " TEXT,"
                + "FOREIGN KEY(" + KEY_EVENT_ID + ") REFERENCES " + TABLE_LIVE_EVENTS + "(" + KEY_EVENT_ID + ")"
                + ")";

        db.execSQL(CREATE_TABLE);
    }

    private void createLiveEventsTable(SQLiteDatabase db, String tableName) {
        // event_id is the key, so an event listed under two category keys keeps the values of the
        // last one written. start and end are integers; getEventsByCategory compares end with the
        // current time in seconds.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_EVENT_ID + " TEXT PRIMARY KEY,"
                + KEY_EVENT_TITLE + " TEXT,"
                + KEY_EVENT_TYPE + " TEXT,"
                + KEY_EVENT_CATEGORY + " TEXT,"
                + KEY_EVENT_TIME + " TEXT,"
                + KEY_EVENT_START + " INTEGER,"
                + KEY_EVENT_END + " INTEGER,"
                + KEY_EVENT_STATUS + " TEXT" + ")";

        db.execSQL(CREATE_TABLE);
    }


    private void createChannelsTable(SQLiteDatabase db) {
        // _id is the server id as text, and every channel writer replaces a row with the same id
        // wholesale; hide holds 0 or 1.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHANNELS + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_CATEGORY + " TEXT,"
                + KEY_IMAGE + " TEXT,"
                + KEY_IMAGE_URL + " TEXT,"
                + KEY_HIDE + " INTEGER,"
                + KEY_COUNTRY + " TEXT,"
                + KEY_VERSION + " INTEGER)";
        db.execSQL(CREATE_TABLE);
    }

    private void createStreamLinksTable(SQLiteDatabase db) {
        // One row per link id, shared by every channel that lists it through channel_stream_links;
        // a later save of the same link id replaces that row for all of those channels.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STREAM_LINKS + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_LINK_TOKEN + " TEXT,"
                + KEY_LINK_PRIORITY + " INTEGER,"
                + KEY_LINK_REQUEST_HEADER + " TEXT,"
                + KEY_LINK_PLAYER_HEADER + " TEXT,"
                + KEY_LINK_URL + " TEXT,"
                + KEY_LINK_PLAYER_COMPATIBILITY + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    private void createCountriesTable(SQLiteDatabase db) {
        // Builds two tables with the same id and name columns; only countries is filled by
        // saveCountries and read by getCountries and getCountriesAsJsonArray.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRIES_CHANNEL + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT)";
        db.execSQL(CREATE_TABLE);

        // Create countries table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRIES + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT)");
    }

    private void createFavoritesTable(SQLiteDatabase db) {
        // channel_id has INTEGER affinity, so SQLite stores a purely numeric id string as an
        // integer and any other string as text; the reads use getString, which returns both as
        // text.
        String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + "("
                + COLUMN_COMBINED_ID + " TEXT PRIMARY KEY, "
                + COLUMN_CHANNEL_ID + " INTEGER, "
                + COLUMN_CHANNEL_NAME + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER);";
        db.execSQL(CREATE_FAVORITES_TABLE);
    }

    private void createTabsTable(SQLiteDatabase db) {
        // _id holds the server tab id and priority the server's id field, as mapped in
        // saveCategories; object holds whatever string TabsModel.getObject returns.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TABS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_PRIORITY + " INTEGER,"
                + KEY_IMAGE_URL + " TEXT,"
                + "object TEXT,"
                + COL_TAB_HIDDEN + " INTEGER)";
        db.execSQL(CREATE_TABLE);
    }

    private void createChannelStreamLinksTable(SQLiteDatabase db) {
        // The composite key makes each channel/link pair unique, so saving a channel again
        // replaces its pairs instead of doubling them; pairs for links the server no longer sends
        // are not removed by any save method.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL_STREAM_LINKS + "("
                + COLUMN_CHANNEL_ID + " TEXT,"
                + "stream_link_id TEXT,"
                + "PRIMARY KEY(" + COLUMN_CHANNEL_ID + ", stream_link_id),"
                + "FOREIGN KEY(" + COLUMN_CHANNEL_ID + ") REFERENCES " + TABLE_CHANNELS + "(" + KEY_ID + "),"
                + "FOREIGN KEY(stream_link_id) REFERENCES " + TABLE_STREAM_LINKS + "(" + KEY_ID + ")" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createCurrentVideoTable(SQLiteDatabase db) {
        // saveCurrentVideoTitle deletes before inserting, so the table holds at most one title,
        // while the autoincrement id keeps rising across saves.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_VIDEO + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createHiddenChannelTabsTable(SQLiteDatabase db) {
        // The tab name itself is the key, so saving the same name twice leaves one row.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HIDDEN_CHANNEL_TABS + "("
                + "channel_tab_name TEXT PRIMARY KEY" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createLocalTabsTable(SQLiteDatabase db) {
        // id is the SQLite row key and _id holds the server tab id with no unique constraint;
        // saveLocalTabs checks for an existing _id itself to avoid duplicate rows.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL_TABS + "("
                + "id INTEGER PRIMARY KEY,"
                + KEY_ID + " INTEGER,"
                + KEY_NAME + " TEXT, "
                + KEY_PRIORITY + " INTEGER" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createApiTimesTable(SQLiteDatabase db) {
        // Keyed by api_name, so each name holds a single timestamp.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_API_TIMES + "("
                + "api_name TEXT PRIMARY KEY,"
                + "timestamp INTEGER" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createSearchableChannelsTable(SQLiteDatabase db) {
        // _id is the key and saveSearchableChannels uses plain insert, which on a duplicate id
        // returns -1 and drops that row rather than throwing.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SEARCHABLE_CHANNELS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + "tab_name TEXT,"
                + "channels_json TEXT" + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createPlayerCacheTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYER_CACHE + "(" + "id TEXT PRIMARY KEY,"
                + "url TEXT"
                + ")";
        db.execSQL(CREATE_TABLE);
    }

    private void createLastPlayedTable(SQLiteDatabase db) {
        // Same shape and keying as favorites; addorUpdateLastPlayed replaces the row for an id and
        // name pair to refresh its timestamp.
        String CREATE_LAST_PLAYED_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LAST_PLAYED + " ("
                + COLUMN_COMBINED_ID + " TEXT PRIMARY KEY, "
                + COLUMN_CHANNEL_ID + " INTEGER, "
                + COLUMN_CHANNEL_NAME + " TEXT, "
                + COLUMN_TIMESTAMP + " INTEGER);";
        db.execSQL(CREATE_LAST_PLAYED_TABLE);
    }

    private void createTabChannelsTable(SQLiteDatabase db) {
        // One JSON blob per tab name, written by saveChannelsForTab with replace so a new save
        // overwrites the old list.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TAB_CHANNELS + " ("
                + COL_TAB_NAME + " TEXT PRIMARY KEY, "
                + COL_CHANNELS_JSON + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    private void createEventsDataTable(SQLiteDatabase db) {
        // Stores raw JSON text by key; the whole events object is kept as one string and parsed
        // again on every read.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_DATA + "("
                + COL_KEY + " TEXT PRIMARY KEY,"
                + COL_JSON + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    /**
     * tab_name is the key, so when two tabs share a name, saveEventsTabs' plain insert rejects the
     * second. priority is declared TEXT, so the reads order it as a number and getEventsGridTabs
     * reads it back with getInt.
     */
    private void createEventsTabsTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_TABS + "("
                + COL_TAB_NAME + " TEXT PRIMARY KEY,"
                + KEY_PRIORITY + " TEXT ,"
                + COLUMN_TAB_OBJECT + " TEXT,"
                + COL_TAB_ID + " INTEGER,"
                + COL_TAB_HIDDEN + " INTEGER)";
        db.execSQL(CREATE_TABLE);
    }

    private void createEventCategories(SQLiteDatabase db) {
        // id holds the server _id and priority the server's id field, as saveEventCategories maps
        // them. getEventCategories reads these four columns by position, so their order here must
        // not change.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT_CATEGORIES + " ("
                + "id INTEGER PRIMARY KEY, "
                + KEY_PRIORITY + " INTEGER , "
                + KEY_NAME + " TEXT,"
                + KEY_IMAGE_URL + " TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    // ==================== DATABASE UPGRADE ====================

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables and recreate
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
        // oldVersion and newVersion are not consulted: every upgrade drops each table listed here,
        // favorites, last_played and hidden tabs included, and onCreate rebuilds them empty.
        // local_tabs is not in the list, so its rows survive because onCreate's IF NOT EXISTS
        // leaves it in place.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAM_LINKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES_CHANNEL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL_STREAM_LINKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_PLAYED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HIDDEN_CHANNEL_TABS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS_TABS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAB_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT_VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCHABLE_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_API_TIMES);
        // Temp tables are dropped here but onCreate does not recreate them; they come back only
        // when copyTable runs.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_TABS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_STREAM_LINKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_CHANNEL_STREAM_LINKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_LINKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIVE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIVE_EVENT_CATEGORIES);
        dropPerformanceIndexes(db);
        // Recreate all tables
        onCreate(db);
    }

    // ==================== CHANNELS OPERATIONS ====================

    public long insertChannel(ChannelsModel channel) {
        // Writes one channel outside any transaction, so the channel row and each link row commit
        // separately; the return value is the row id from the channel insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, channel.get_id());
        values.put(KEY_NAME, channel.getName());
        values.put(KEY_CATEGORY, channel.getCategory());
        values.put(KEY_IMAGE, channel.getImage());
        values.put(KEY_IMAGE_URL, channel.getImageUrl());
        // hide is stored as 0 or 1, matching the == 1 test in every read.
        values.put(KEY_HIDE, channel.isHide() ? 1 : 0);
        values.put(KEY_COUNTRY, channel.getCountry());
        values.put(KEY_VERSION, channel.get__v());

        // REPLACE deletes any row with the same _id and inserts this one, so every channel column
        // is overwritten; the channel's existing rows in channel_stream_links stay in place, so
        // links from earlier saves remain attached.
        long result = db.insertWithOnConflict(TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Insert stream links
        if (channel.getStreamingLinks() != null) {
            // Links are only added: a link missing from the new list is not unlinked from the
            // channel.
            insertStreamLinks(channel.get_id(), channel.getStreamingLinks());
        }

        return result;
    }

    /**
     * For each link, the link row is replaced by its id and then the channel/link pair is written;
     * a null list would throw, which insertChannel avoids by checking first.
     */
    private void insertStreamLinks(String channelId, ArrayList<StreamLinksModel> links) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (StreamLinksModel link : links) {
            // Insert stream link
            ContentValues linkValues = new ContentValues();
            linkValues.put(KEY_ID, link.get_id());
            linkValues.put(KEY_NAME, link.getName());
            linkValues.put(KEY_LINK_TOKEN, link.getToken());
            linkValues.put(KEY_LINK_PRIORITY, link.getPriority());
            linkValues.put(KEY_LINK_REQUEST_HEADER, link.getRequest_header());
            linkValues.put(KEY_LINK_PLAYER_HEADER, link.getPlayer_header());
            linkValues.put(KEY_LINK_URL, link.getUrl());
            linkValues.put(KEY_LINK_PLAYER_COMPATIBILITY, link.getPlayer_compatibility());

            db.insertWithOnConflict(TABLE_STREAM_LINKS, null, linkValues, SQLiteDatabase.CONFLICT_REPLACE);

            // Create channel-stream relationship
            ContentValues relationValues = new ContentValues();
            relationValues.put(COLUMN_CHANNEL_ID, channelId);
            relationValues.put("stream_link_id", link.get_id());
            db.insertWithOnConflict(TABLE_CHANNEL_STREAM_LINKS, null, relationValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns null when no row has this id or the read fails; getFavoriteChannels and
     * getLastPlayedChannels take that null as the signal to search the events JSON instead.
     */
    public ChannelsModel getChannel(String channnelId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ChannelsModel channel = null;
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_CHANNELS, null,
                    KEY_ID + "=?", new String[]{channnelId},
                    null, null, null, null);

            // moveToFirst takes only the first row, and _id is the key, so at most one row
            // matches; each setter runs only when the cursor reports its column.
            if (cursor != null && cursor.moveToFirst()) {
                channel = new ChannelsModel();
                int idIdx = cursor.getColumnIndex(KEY_ID);
                int nameIdx = cursor.getColumnIndex(KEY_NAME);
                int categoryIdx = cursor.getColumnIndex(KEY_CATEGORY);
                int imageIdx = cursor.getColumnIndex(KEY_IMAGE);
                int imageUrlIdx = cursor.getColumnIndex(KEY_IMAGE_URL);
                int hideIdx = cursor.getColumnIndex(KEY_HIDE);
                int countryIdx = cursor.getColumnIndex(KEY_COUNTRY);
                int versionIdx = cursor.getColumnIndex(KEY_VERSION);

                if (idIdx >= 0) channel.set_id(cursor.getString(idIdx));
                if (nameIdx >= 0) channel.setName(cursor.getString(nameIdx));
                if (categoryIdx >= 0) channel.setCategory(cursor.getString(categoryIdx));
                if (imageIdx >= 0) channel.setImage(cursor.getString(imageIdx));
                if (imageUrlIdx >= 0) channel.setImageUrl(cursor.getString(imageUrlIdx));
                if (hideIdx >= 0) channel.setHide(cursor.getInt(hideIdx) == 1);
                if (countryIdx >= 0) channel.setCountry(cursor.getString(countryIdx));
                if (versionIdx >= 0) channel.set__v(cursor.getInt(versionIdx));

                // Get stream links
                channel.setStreamingLinks(getStreamLinksForChannel(channnelId));
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting channel", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channel;
    }

    /**
     * Loads a channel's links by joining stream_links to channel_stream_links on the link id.
     * There is no ORDER BY, so links come back in whatever order SQLite scans them; an unknown id
     * or a failed query gives an empty list, never null.
     */
    private ArrayList<StreamLinksModel> getStreamLinksForChannel(String channelId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<StreamLinksModel> links = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(
                    "SELECT sl.* FROM " + TABLE_STREAM_LINKS + " sl " +
                            "JOIN " + TABLE_CHANNEL_STREAM_LINKS + " csl ON sl." + KEY_ID + " = csl.stream_link_id " +
                            "WHERE csl." + COLUMN_CHANNEL_ID + " = ?",
                    new String[]{channelId});

            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(KEY_ID);
                int nameIdx = cursor.getColumnIndex(KEY_NAME);
                int tokenIdx = cursor.getColumnIndex(KEY_LINK_TOKEN);
                int priorityIdx = cursor.getColumnIndex(KEY_LINK_PRIORITY);
                int requestHeaderIdx = cursor.getColumnIndex(KEY_LINK_REQUEST_HEADER);
                int playerHeaderIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_HEADER);
                int urlIdx = cursor.getColumnIndex(KEY_LINK_URL);
                int playerCompatIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_COMPATIBILITY);

                while (cursor.moveToNext()) {
                    StreamLinksModel link = new StreamLinksModel();

                    if (idIdx >= 0) link.set_id(cursor.getString(idIdx));
                    if (nameIdx >= 0) link.setName(cursor.getString(nameIdx));
                    if (tokenIdx >= 0) link.setToken(cursor.getString(tokenIdx));
                    if (priorityIdx >= 0) link.setPriority(cursor.getInt(priorityIdx));
                    if (requestHeaderIdx >= 0) link.setRequest_header(cursor.getString(requestHeaderIdx));
                    if (playerHeaderIdx >= 0) link.setPlayer_header(cursor.getString(playerHeaderIdx));
                    if (urlIdx >= 0) link.setUrl(cursor.getString(urlIdx));
                    if (playerCompatIdx >= 0) link.setPlayer_compatibility(cursor.getString(playerCompatIdx));

                    links.add(link);
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting stream links", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return links;
    }

    // Get all channels
    public ArrayList<ChannelsModel> getChannelsList() {
        // Reads every channel and then runs one link query per channel, so N channels cost N + 1
        // queries; getAllChannelsByCategory fetches the same data with a single join. No ORDER BY
        // is given.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ChannelsModel> channelsList = new ArrayList<>();

        Cursor cursor = db.query(TABLE_CHANNELS, null, null, null, null, null, null);
        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(KEY_ID);
            int nameIdx = cursor.getColumnIndex(KEY_NAME);
            int categoryIdx = cursor.getColumnIndex(KEY_CATEGORY);
            int imageIdx = cursor.getColumnIndex(KEY_IMAGE);
            int imageUrlIdx = cursor.getColumnIndex(KEY_IMAGE_URL);
            int hideIdx = cursor.getColumnIndex(KEY_HIDE);
            int countryIdx = cursor.getColumnIndex(KEY_COUNTRY);
            int versionIdx = cursor.getColumnIndex(KEY_VERSION);

            while (cursor.moveToNext()) {
                ChannelsModel channel = new ChannelsModel();

                if (idIdx != -1) channel.set_id(cursor.getString(idIdx));
                if (nameIdx != -1) channel.setName(cursor.getString(nameIdx));
                if (categoryIdx != -1) channel.setCategory(cursor.getString(categoryIdx));
                if (imageIdx != -1) channel.setImage(cursor.getString(imageIdx));
                if (imageUrlIdx != -1) channel.setImageUrl(cursor.getString(imageUrlIdx));
                if (hideIdx != -1) channel.setHide(cursor.getInt(hideIdx) == 1);
                if (countryIdx != -1) channel.setCountry(cursor.getString(countryIdx));
                if (versionIdx != -1) channel.set__v(cursor.getInt(versionIdx));

                channel.setStreamingLinks(getStreamLinksForChannel(channel.get_id()));
                channelsList.add(channel);
            }
            cursor.close();
        }

        return channelsList;
    }

    // ==================== COUNTRIES OPERATIONS ====================

    public void saveCountries(JSONArray countriesArray) {
        // Add validation
        if (countriesArray == null) {
            // A null array is logged and leaves the stored countries untouched.
            Log.e("DatabaseHelper", "saveCountries: jsonArray is null");
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // The delete and all inserts share one transaction. If any entry lacks an integer id
            // or a name, getInt or getString throws, the catch logs it and endTransaction rolls
            // back. Example: three entries where the second has no name leave the old rows in
            // place and none of the new ones.
            db.beginTransaction();

            // Clear existing countries
            db.delete(TABLE_COUNTRIES, null, null);

            // Insert all countries
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject countryObj = countriesArray.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(KEY_ID, countryObj.getInt("id"));
                values.put(KEY_NAME, countryObj.getString("name"));
                // Plain insert returns -1 instead of throwing on a duplicate id, so of two entries
                // with id 7 only the first is kept and the transaction still commits.
                db.insert(TABLE_COUNTRIES, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error saving countries", e);
        } finally {
            // Safely end transaction
            if (db != null && db.inTransaction()) {
                // endTransaction runs only when a transaction was actually begun; if
                // getWritableDatabase threw, db is null and there is nothing to end.
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Error ending transaction", e);
                }
            }
        }
    }

    /**
     * Rebuilds each stored row as a CountryModel in table order, since no ORDER BY is given; an
     * empty table or a failed read gives an empty list.
     */
    public ArrayList<CountryModel> getCountries() {
        ArrayList<CountryModel> countries = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_COUNTRIES, null, null, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                CountryModel country = new CountryModel();

                int idIndex = cursor.getColumnIndex(KEY_ID);
                int nameIndex = cursor.getColumnIndex(KEY_NAME);

                if (idIndex != -1) {
                    country.setId(cursor.getInt(idIndex));
                }
                if (nameIndex != -1) {
                    country.setName(cursor.getString(nameIndex));
                }

                countries.add(country);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error retrieving countries", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return countries;
    }

    /**
     * Gives the same rows as JSON objects with id and name keys, the same keys saveCountries
     * reads, so the result can be passed back to it.
     */
    public JSONArray getCountriesAsJsonArray() {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_COUNTRIES, null, null, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                JSONObject countryObj = new JSONObject();
                int idIndex = cursor.getColumnIndex(KEY_ID);
                int nameIndex = cursor.getColumnIndex(KEY_NAME);

                if (idIndex != -1) {
                    countryObj.put("id", cursor.getInt(idIndex));
                }
                if (nameIndex != -1) {
                    countryObj.put("name", cursor.getString(nameIndex));
                }
                result.put(countryObj);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error retrieving countries as JSONArray", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // ==================== SAVE CHANNELS (BULK) ====================

    public void saveChannels(JSONArray channelsArray) {
        // Same channel and link writes as saveAllChannelsBatch, but without a transaction or a
        // per-channel catch. Each insert commits on its own, and the first channel missing _id,
        // name or category, or link missing _id or name, throws out of the whole loop: earlier
        // channels stay saved and later ones are skipped.
        Log.d("SAVETAG", "saveChannels: " + channelsArray.length());
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelObj = channelsArray.getJSONObject(i);

                // Insert channel
                ContentValues values = new ContentValues();
                values.put(KEY_ID, channelObj.getString("_id"));
                values.put(KEY_NAME, channelObj.getString("name"));
                values.put(KEY_CATEGORY, channelObj.getString("category"));
                // Optional fields default to empty strings, false or 0, so a sparse object still
                // yields a full row.
                values.put(KEY_IMAGE, channelObj.optString("image", ""));
                values.put(KEY_IMAGE_URL, channelObj.optString("imageUrl", ""));
                values.put(KEY_HIDE, channelObj.optBoolean("hide", false) ? 1 : 0);
                values.put(KEY_COUNTRY, channelObj.optString("country", ""));
                values.put(KEY_VERSION, channelObj.optInt("__v", 0));

                // Insert channel with conflict resolution
                db.insertWithOnConflict(
                        TABLE_CHANNELS,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                );

                // Insert stream links
                if (channelObj.has("streamingLinks")) {
                    JSONArray linksArray = channelObj.getJSONArray("streamingLinks");
                    for (int j = 0; j < linksArray.length(); j++) {
                        JSONObject linkObj = linksArray.getJSONObject(j);

                        // Insert stream link
                        ContentValues linkValues = new ContentValues();
                        linkValues.put(KEY_ID, linkObj.getString("_id"));
                        linkValues.put(KEY_NAME, linkObj.getString("name"));
                        linkValues.put(KEY_LINK_TOKEN, linkObj.optString("token", ""));
                        linkValues.put(KEY_LINK_PRIORITY, linkObj.optInt("priority", 0));
                        linkValues.put(KEY_LINK_REQUEST_HEADER, linkObj.optString("request_header", ""));
                        linkValues.put(KEY_LINK_PLAYER_HEADER, linkObj.optString("player_header", ""));
                        linkValues.put(KEY_LINK_URL, linkObj.optString("url", ""));
                        linkValues.put(KEY_LINK_PLAYER_COMPATIBILITY,
                                linkObj.optString("player_compatibility", ""));

                        db.insertWithOnConflict(
                                TABLE_STREAM_LINKS,
                                null,
                                linkValues,
                                SQLiteDatabase.CONFLICT_REPLACE
                        );

                        // Create relationship
                        ContentValues relationValues = new ContentValues();
                        // The pair reuses the ids of the rows just written, so the join in
                        // getStreamLinksForChannel finds them.
                        relationValues.put(COLUMN_CHANNEL_ID, channelObj.getString("_id"));
                        relationValues.put("stream_link_id", linkObj.getString("_id"));
                        db.insertWithOnConflict(
                                TABLE_CHANNEL_STREAM_LINKS,
                                null,
                                relationValues,
                                SQLiteDatabase.CONFLICT_REPLACE
                        );
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("DatabaseHelper", "Error saving channels", e);
        }
    }

    /**
     * synchronized on the helper, so two batch saves cannot interleave. allChannelsJsonArrays and
     * categoryNames are parallel lists, and the name at index i labels array i only in logs; if
     * categoryNames is shorter, get throws, the outer catch logs it and the whole batch rolls
     * back.
     */
    public synchronized void saveAllChannelsBatch(ArrayList<JSONArray> allChannelsJsonArrays, ArrayList<String> categoryNames) {
        long startTime = System.currentTimeMillis();

        Log.d("LOCALTABTAG", "saveAllChannelsBatch: save " + allChannelsJsonArrays.size() + " arrays");

        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            // One transaction for every category makes the many inserts commit together and lets
            // the outer catch undo the entire batch; only JSON errors are caught per channel
            // below.
            db.beginTransaction(); // Single transaction for everything

            int totalChannels = 0;

            for (int categoryIndex = 0; categoryIndex < allChannelsJsonArrays.size(); categoryIndex++) {
                JSONArray channelsArray = allChannelsJsonArrays.get(categoryIndex);
                String categoryName = categoryNames.get(categoryIndex);

                Log.d("BATCH_SAVE", "Processing category: " + categoryName + " with " + channelsArray.length() + " channels");

                for (int i = 0; i < channelsArray.length(); i++) {
                    // This catch covers one channel, so a bad channel is logged and skipped while
                    // the rest of its category continues. Example: if its third link lacks name,
                    // the channel row and its first two links stay written and totalChannels has
                    // already counted it.
                    try {
                        JSONObject channelObj = channelsArray.getJSONObject(i);

                        // Insert channel
                        ContentValues values = new ContentValues();
                        values.put(KEY_ID, channelObj.getString("_id"));
                        values.put(KEY_NAME, channelObj.getString("name"));
                        values.put(KEY_CATEGORY, channelObj.getString("category"));
                        values.put(KEY_IMAGE, channelObj.optString("image", ""));
                        values.put(KEY_IMAGE_URL, channelObj.optString("imageUrl", ""));
                        values.put(KEY_HIDE, channelObj.optBoolean("hide", false) ? 1 : 0);
                        values.put(KEY_COUNTRY, channelObj.optString("country", ""));
                        values.put(KEY_VERSION, channelObj.optInt("__v", 0));

                        db.insertWithOnConflict(TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                        totalChannels++;

                        // Insert stream links
                        if (channelObj.has("streamingLinks")) {
                            JSONArray linksArray = channelObj.getJSONArray("streamingLinks");
                            for (int j = 0; j < linksArray.length(); j++) {
                                JSONObject linkObj = linksArray.getJSONObject(j);

                                // Insert stream link
                                ContentValues linkValues = new ContentValues();
                                linkValues.put(KEY_ID, linkObj.getString("_id"));
                                linkValues.put(KEY_NAME, linkObj.getString("name"));
                                linkValues.put(KEY_LINK_TOKEN, linkObj.optString("token", ""));
                                linkValues.put(KEY_LINK_PRIORITY, linkObj.optInt("priority", 0));
                                linkValues.put(KEY_LINK_REQUEST_HEADER, linkObj.optString("request_header", ""));
                                linkValues.put(KEY_LINK_PLAYER_HEADER, linkObj.optString("player_header", ""));
                                linkValues.put(KEY_LINK_URL, linkObj.optString("url", ""));
                                linkValues.put(KEY_LINK_PLAYER_COMPATIBILITY, linkObj.optString("player_compatibility", ""));

                                db.insertWithOnConflict(TABLE_STREAM_LINKS, null, linkValues, SQLiteDatabase.CONFLICT_REPLACE);

                                // Create relationship
                                ContentValues relationValues = new ContentValues();
                                relationValues.put(COLUMN_CHANNEL_ID, channelObj.getString("_id"));
                                relationValues.put("stream_link_id", linkObj.getString("_id"));
                                db.insertWithOnConflict(TABLE_CHANNEL_STREAM_LINKS, null, relationValues, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e("BATCH_SAVE", "Error processing channel in " + categoryName, e);
                    }
                }
            }

            // Reached only if nothing outside the per-channel catch threw; marking success here is
            // what lets endTransaction commit instead of rolling back.
            db.setTransactionSuccessful();
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            Log.d("BATCH_SAVE", "✅ SUCCESS: Batch saved " + totalChannels + " channels across " +
                    allChannelsJsonArrays.size() + " categories in " + duration + "ms");

            // getChannelsList runs inside the still-open transaction, so it sees the uncommitted
            // rows; it also adds one link query per stored channel to the save, only to log a
            // count.
            Log.d("LOCALTABTAG", "saveAllChannelsBatch: " + getChannelsList().size() + " total channels, processed=" + totalChannels);
        } catch (Exception e) {
            Log.e("LOCALTABTAG", "❌ ERROR: Batch save failed", e);
        } finally {
            if (db != null) {
                try {
                    // endTransaction runs even after a failure; without a prior
                    // setTransactionSuccessful it rolls back every insert in the batch.
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e("LOCALTABTAG", "Error ending transaction", e);
                }
            }
        }
    }

    // ==================== SAVE TABS (CATEGORIES) ====================

    public void saveCategories(JSONArray tabsArray) {
        // Each server tab object yields a TabsModel for the tabs table and a TabLocal for
        // local_tabs, with _id as the tab id and the server's id field as the priority. Example:
        // {_id: 5, name: Sports, id: 2} becomes tab 5 with priority 2. Both saves run after the
        // loop, so a tab missing _id, name or id throws before anything is written.
        try {
            ArrayList<TabsModel> channelTabsList = new ArrayList<>();
            ArrayList<TabLocal> localTabsList = new ArrayList<>();

            for (int i = 0; i < tabsArray.length(); i++) {
                JSONObject tabObj = tabsArray.getJSONObject(i);
                // Build channel tab object
                TabsModel channelTab = new TabsModel();
                channelTab.setId(tabObj.getInt("_id"));
                channelTab.setName(tabObj.getString("name"));
                channelTab.setImage_url(tabObj.optString("image_url", ""));
                channelTab.setPriority(tabObj.getInt("id"));
                // Channel lists are not kept with the tab row; they are stored per tab name by
                // saveChannelsForTab.
                channelTab.setChannels(null);
                // optBoolean without a default gives false when isHidden is missing or not a
                // boolean.
                channelTab.setHidden(tabObj.optBoolean("isHidden"));
                channelTabsList.add(channelTab);

                // Build local tab object
                TabLocal localTab = new TabLocal(tabObj.getInt("_id"), tabObj.getString("name"), tabObj.getInt("id"));
                localTabsList.add(localTab);
            }

            // saveChannelTabs replaces the tabs table wholesale, while saveLocalTabs merges into
            // local_tabs and keeps the priorities already stored there.
            saveChannelTabs(channelTabsList);

            saveLocalTabs(localTabsList);

        } catch (JSONException e) {
            Log.e("DatabaseHelper", "Error saving tabs", e);
        }
    }

    // ==================== SAVE LOCAL TABS ====================

    public void saveLocalTabs(ArrayList<TabLocal> localTabs) {
        if (localTabs != null) {
            for (TabLocal tab : localTabs) {
                Log.d("LOCALTABTAG", "saveLocalTabs: id=" + tab.getId() + " name=" + tab.getName() + " priority=" + tab.getPriority());
            }
        }
        // A null or empty list returns before any database work, so it never clears local_tabs.
        if (localTabs == null || localTabs.isEmpty()) {
            return;
        }

        // An empty table takes every tab as sent, server priority included. Once rows exist, the
        // merge below keeps each stored priority and only renames, so an order written later
        // through updateLocalTabs survives a refresh; tabs the server no longer sends are never
        // deleted here.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The whole insert-or-update pass runs in one transaction, so an error part way leaves
            // local_tabs as it was.
            db.beginTransaction();

            // Check if local_tabs table has ANY data
            if (!hasCachedData(TABLE_LOCAL_TABS)) {
                Log.d("LOCALTABTAG", "saveLocalTabs: No Cached Data : Empty");

                // Table is EMPTY - just insert all tabs
                for (TabLocal tab : localTabs) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_ID, tab.getId());
                    values.put(KEY_NAME, tab.getName());
                    values.put(KEY_PRIORITY, tab.getPriority());
                    db.insert(TABLE_LOCAL_TABS, null, values);
                }
            } else {
                Log.d("LOCALTABTAG", "saveLocalTabs: has some data arround " + getLocalTabs().size() + " rows");

                // Table HAS data - check each tab
                for (TabLocal tab : localTabs) {
                    // Check if this tab ID exists
                    Cursor cursor = db.query(
                            TABLE_LOCAL_TABS,
                            new String[]{KEY_ID},
                            KEY_ID + " = ?",
                            new String[]{String.valueOf(tab.getId())},
                            null, null, null
                    );

                    // A matching _id means the tab is already stored; because _id has no unique
                    // constraint, this check is what stops a second row for the same tab.
                    boolean exists = cursor != null && cursor.getCount() > 0;
                    cursor.close();

                    Log.d("LOCALTABTAG", "saveLocalTabs: Name=" + tab.getName() + " id" + tab.getId() + " exists=" + exists);

                    if (exists) {
                        // Tab EXISTS - UPDATE name only, keep stored priority
                        ContentValues values = new ContentValues();
                        values.put(KEY_NAME, tab.getName());
                        db.update(
                                TABLE_LOCAL_TABS,
                                values,
                                KEY_ID + " = ?",
                                new String[]{String.valueOf(tab.getId())}
                        );
                    } else {
                        // Tab DOESN'T EXIST - INSERT NEW
                        ContentValues values = new ContentValues();
                        values.put(KEY_ID, tab.getId());
                        values.put(KEY_NAME, tab.getName());
                        values.put(KEY_PRIORITY, tab.getPriority());
                        db.insert(TABLE_LOCAL_TABS, null, values);
                    }
                }
            }

            db.setTransactionSuccessful();
            Log.d("LOCALTABTAG", "Save: total tabs=" + getLocalTabs().size() + " Local tabs");
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error saving local tabs", e);
        } finally {
            if (db.inTransaction()) {
              db.endTransaction();
            }
        }
    }

    /**
     * Writes name and priority for tabs whose _id already exists and ignores the rest, so it can
     * reorder or rename stored tabs but never adds one; all updates share one transaction.
     */
    public void updateLocalTabs(ArrayList<TabLocal> localTabs) {
        if (localTabs != null) {
            for (TabLocal tab : localTabs) {
                Log.d("LOCALTABTAG", "saveLocalTabs: id=" + tab.getId() + " name=" + tab.getName() + " priority=" + tab.getPriority());
            }
        }
        if (localTabs == null || localTabs.isEmpty()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

                Log.d("LOCALTABTAG", "saveLocalTabs: has some data arround " + getLocalTabs().size() + " rows");

                // Update each tab that already exists
                for (TabLocal tab : localTabs) {
                    // Check if this tab ID exists
                    Cursor cursor = db.query(
                            TABLE_LOCAL_TABS,
                            new String[]{KEY_ID},
                            KEY_ID + " = ?",
                            new String[]{String.valueOf(tab.getId())},
                            null, null, null
                    );

                    boolean exists = cursor != null && cursor.getCount() > 0;
                    cursor.close();

                    Log.d("LOCALTABTAG", "saveLocalTabs: Name=" + tab.getName() + " id" + tab.getId() + " exists=" + exists);

                    if (exists) {
                        ContentValues values = new ContentValues();
                        values.put(KEY_NAME, tab.getName());
                        values.put(KEY_PRIORITY, tab.getPriority());
                        db.update(
                                TABLE_LOCAL_TABS,
                                values,
                                KEY_ID + " = ?",
                                new String[]{String.valueOf(tab.getId())}
                        );
                    }
                }


            db.setTransactionSuccessful();
            Log.d("LOCALTABTAG", "Save: total tabs=" + getLocalTabs().size() + " Local tabs");
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error saving local tabs", e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns stored tabs sorted by priority ascending; the priority column decides the order but
     * is not passed into the two-argument TabLocal built for each row.
     */
    public ArrayList<TabLocal> getLocalTabs() {
        ArrayList<TabLocal> tabs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_LOCAL_TABS, null, null, null, null, null, KEY_PRIORITY + " ASC");

            while (cursor != null && cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex(KEY_ID);
                int nameIndex = cursor.getColumnIndex(KEY_NAME);

                if (idIndex != -1 && nameIndex != -1) {
                    TabLocal tab = new TabLocal(
                            cursor.getInt(idIndex),
                            cursor.getString(nameIndex)
                    );
                    tabs.add(tab);
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error retrieving local tabs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tabs;
    }

    // ==================== SAVE CHANNEL TABS ====================

    public void saveChannelTabs(ArrayList<TabsModel> channelTabsList) {
        // Deletes then reinserts without a transaction, so a reader between the two steps sees no
        // tabs and an error part way leaves only the tabs written so far. A null list throws after
        // the delete; the catch logs it and the table stays empty.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Clear existing tabs
            db.delete(TABLE_TABS, null, null);

            for (TabsModel tab : channelTabsList) {
                ContentValues values = new ContentValues();
                values.put(KEY_ID, tab.getId());
                values.put(KEY_NAME, tab.getName());
                Log.d("TABSSSTAG", "saveChannelTabs: " + tab.getPriority());
                values.put(KEY_PRIORITY, tab.getPriority());
                values.put(KEY_IMAGE_URL, tab.getImage_url());
                values.put("object", tab.getObject());
                values.put(COL_TAB_HIDDEN, tab.isHidden() ? 1 : 0);
                // REPLACE on _id means two tabs with the same id in one list collapse to the last
                // one.
                db.insertWithOnConflict(TABLE_TABS, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error saving channel tabs", e);
        }
    }

    // ==================== GET CHANNEL TABS ====================

    public ArrayList<TabsModel> getChannelTabs() {
        // Returns tabs sorted by priority ascending, hidden ones included with their isHidden flag
        // set.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<TabsModel> tabs = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_TABS, null, null, null, null, null, KEY_PRIORITY + " ASC");

            while (cursor != null && cursor.moveToNext()) {
                TabsModel tab = new TabsModel();

                int idIndex = cursor.getColumnIndex(KEY_ID);
                int nameIndex = cursor.getColumnIndex(KEY_NAME);
                int imageIndex = cursor.getColumnIndex(KEY_IMAGE_URL);
                int objectIndex = cursor.getColumnIndex("object");
                int priorityIndex = cursor.getColumnIndex(KEY_PRIORITY);
                int hiddenIndex = cursor.getColumnIndex(COL_TAB_HIDDEN);

                if (idIndex != -1) tab.setId(cursor.getInt(idIndex));
                if (nameIndex != -1) tab.setName(cursor.getString(nameIndex));
                if (priorityIndex != -1) tab.setPriority(cursor.getInt(priorityIndex));
                if (imageIndex != -1) tab.setImage_url(cursor.getString(imageIndex));
                if (objectIndex != -1) tab.setObject(cursor.getString(objectIndex));
                if (hiddenIndex != -1) tab.setHidden(cursor.getInt(hiddenIndex) == 1);

                tabs.add(tab);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error retrieving channel tabs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tabs;
    }

    /**
     * Counts rows with SELECT COUNT(*). The name is pasted into the SQL, so it must be a table
     * name; a missing table makes the query throw, which is logged and reported as false, the same
     * answer as an empty table.
     */
    public boolean hasCachedData(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            Log.e("DatabaseHelper", "hasCachedData: Invalid table name");
            return false;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasData = false;

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);

            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);

                Log.d("TABBSTAG", tableName + " hasCachedData:= " + count);
                hasData = count > 0;
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "hasCachedData error for table " + tableName + ": " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Error closing cursor", e);
                }
            }
        }

        return hasData;
    }

    // ==================== SAVE SEARCH CHANNELS ====================

    public void saveSearchableChannels(ArrayList<GridModel> channelTabsList) {
        // Replaces the searchable_channels contents: old rows are deleted, then one row per tab is
        // written with its full channel list serialized by Gson. No transaction wraps these steps,
        // so each statement commits separately.
        SQLiteDatabase db = this.getWritableDatabase();

        // Clear old data first
        db.delete(TABLE_SEARCHABLE_CHANNELS, null, null);

        Gson gson = new Gson();

        for (GridModel tab : channelTabsList) {
            ContentValues values = new ContentValues();
            values.put(KEY_ID, tab.getId());  // unique tab ID
            values.put("tab_name", tab.getName());
            values.put("channels_json", gson.toJson(tab.getChannels())); // FULL channel list
            // Plain insert returns -1 on a duplicate _id instead of throwing, so of two tabs with
            // the same id only the first is stored.
            db.insert(TABLE_SEARCHABLE_CHANNELS, null, values);
        }
    }

    // ==================== HIDDEN CHANNEL TABS ====================

    public ArrayList<String> getHiddenChannelTabs() {
        // Only channel_tab_name is requested, so column 0 is that name; rows come back in table
        // order.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> hiddenTabs = new ArrayList<>();
        Cursor cursor = db.query(TABLE_HIDDEN_CHANNEL_TABS, new String[]{"channel_tab_name"},
                null, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                hiddenTabs.add(cursor.getString(0));
            }
            cursor.close();
        }

        return hiddenTabs;
    }

    /**
     * Replaces the whole hidden set in one transaction. There is no catch: if hiddenTabs is null
     * or an insert throws, the finally ends the transaction without success, the delete is rolled
     * back, and the exception reaches the caller.
     */
    public void saveHiddenChannels(List<String> hiddenTabs) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Use transaction for batch operations
        db.beginTransaction();
        try {
            // Clear existing hidden tabs
            db.delete(TABLE_HIDDEN_CHANNEL_TABS, null, null);

            // Save all hidden tabs
            for (String tabName : hiddenTabs) {
                ContentValues values = new ContentValues();
                values.put("channel_tab_name", tabName);
                // REPLACE on the name key collapses duplicate names in the list to one row.
                db.insertWithOnConflict(TABLE_HIDDEN_CHANNEL_TABS, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ==================== CURRENT VIDEO ====================

    public void saveCurrentVideoTitle(String title) {
        // Keeps a single title by deleting and then inserting, outside a transaction, so a reader
        // in between sees no title.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CURRENT_VIDEO, null, null);

        ContentValues values = new ContentValues();
        values.put("title", title);
        db.insert(TABLE_CURRENT_VIDEO, null, values);
    }

    // ==================== FAVORITES ====================

    public void addFavoriteChannel(ChannelsModel channel) {
        // A null channel or a null id is ignored. Example: id abc and name Sky give the key
        // abc_Sky; a null name gives abc_null.
        if (channel == null || channel.get_id() == null) return;

        String combinedId = channel.get_id() + "_" + channel.getName();

        ContentValues values = new ContentValues();
        values.put(COLUMN_COMBINED_ID, combinedId);
        values.put(COLUMN_CHANNEL_ID, channel.get_id());
        values.put(COLUMN_CHANNEL_NAME, channel.getName());
        values.put(COLUMN_TIMESTAMP, System.currentTimeMillis());

        SQLiteDatabase db = this.getWritableDatabase();
        // replace overwrites an existing key, so favoriting the same channel again only refreshes
        // its timestamp and moves it to the front of getFavoriteChannels.
        db.replace(TABLE_FAVORITES, null, values);
    }

    public boolean removeFavoriteChannel(ChannelsModel channelsModel) {
        // Rebuilds the key from id and name, so the name must match the one used when the favorite
        // was added; after a rename nothing is deleted and the result is false.
        if (channelsModel == null) return false;

        String combinedId = channelsModel.get_id() + "_" + channelsModel.getName();
        SQLiteDatabase db = this.getWritableDatabase();

        int rowsDeleted = db.delete(TABLE_FAVORITES,
                COLUMN_COMBINED_ID + "=?",
                new String[]{combinedId});

        return rowsDeleted > 0;
    }

    /**
     * Checks the same id and name key with a limit of 1, so the cursor has one row at most; a
     * failed query reports false.
     */
    public boolean isChannelFavorite(ChannelsModel channel) {
        if (channel == null) return false;

        String combinedId = channel.get_id() + "_" + channel.getName();
        boolean isFavorite = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_FAVORITES,
                    new String[]{COLUMN_COMBINED_ID},
                    COLUMN_COMBINED_ID + "=?",
                    new String[]{combinedId},
                    null, null, null, "1");

            isFavorite = (cursor != null && cursor.getCount() > 0);
            Log.d("FavoritesDB", "isChannelFavorite: " + combinedId + " = " + isFavorite);

        } catch (Exception e) {
            Log.e("FavoritesDB", "isChannelFavorite error: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isFavorite;
    }

    /**
     * Lists favorites newest first by rebuilding each one from its id: first from the channels
     * table through getChannel, then from the stored events JSON through getEventChannel. An id
     * found in neither is skipped, but its favorite row stays; an id saved under two names appears
     * twice. Each miss parses the whole events blob again.
     */
    public ArrayList<ChannelsModel> getFavoriteChannels() {
        ArrayList<ChannelsModel> favorites = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursorFav = db.query(TABLE_FAVORITES,
                new String[]{COLUMN_CHANNEL_ID},
                null, null, null, null,
                COLUMN_TIMESTAMP + " DESC");

        if (cursorFav != null) {
            int idIndex = cursorFav.getColumnIndex(COLUMN_CHANNEL_ID);
            while (cursorFav.moveToNext()) {
                if (idIndex < 0) continue;
                String channelId = cursorFav.getString(idIndex);

                // Try search in normal channels table
                ChannelsModel model = getChannel(channelId);

                // If not found, search in EVENTS map
                if (model == null) {
                    // Channels rebuilt from the events JSON carry no streaming links, unlike those
                    // from getChannel.
                    model = getEventChannel(channelId);
                }

                if (model != null) {
                    favorites.add(model);
                }
            }
            cursorFav.close();
        }

        return favorites;
    }

    // ==================== LAST PLAYED ====================

    public void addorUpdateLastPlayed(ChannelsModel channel) {
        // Same key and replace as addFavoriteChannel, so replaying a channel refreshes its
        // timestamp instead of adding a row. Nothing here removes old rows, so the table grows by
        // one row per distinct id and name.
        Log.d("LASTPLAYEDTAG", "addorUpdateLastPlayed: " + (channel != null ? channel.getName() : null));
        if (channel == null || channel.get_id() == null) return;

        String combinedId = channel.get_id() + "_" + channel.getName();

        ContentValues values = new ContentValues();
        values.put(COLUMN_COMBINED_ID, combinedId);
        values.put(COLUMN_CHANNEL_ID, channel.get_id());
        values.put(COLUMN_CHANNEL_NAME, channel.getName());
        values.put(COLUMN_TIMESTAMP, System.currentTimeMillis());

        SQLiteDatabase db = this.getWritableDatabase();
        db.replace(TABLE_LAST_PLAYED, null, values);
    }

    /**
     * Most recent first, resolved like getFavoriteChannels: channels table, then the events JSON,
     * skipping ids found in neither.
     */
    public ArrayList<ChannelsModel> getLastPlayedChannels() {
        ArrayList<ChannelsModel> channels = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_LAST_PLAYED,
                new String[]{COLUMN_CHANNEL_ID},
                null, null, null, null,
                COLUMN_TIMESTAMP + " DESC");

        if (cursor != null) {
            int idIndex = cursor.getColumnIndex(COLUMN_CHANNEL_ID);

            while (cursor.moveToNext()) {
                if (idIndex < 0) continue;
                String channelId = cursor.getString(idIndex);

                // Try search in normal channels table
                ChannelsModel model = getChannel(channelId);

                if (model == null) {
                    model = getEventChannel(channelId);
                }

                if (model != null) {
                    channels.add(model);
                }
            }
            cursor.close();
        }
        Log.d("LASTPLAYEDTAG", "getFavoriteChannels: "+channels);
        return channels;
    }

    // ==================== SAVE CHANNELS FOR TAB ====================

    public void saveChannelsForTab(String tabName, ArrayList<GridModel> channels) {
        // Serializes the whole GridModel list to one JSON string and replaces any blob stored
        // under the same tab name; a null list is stored as the JSON text null.
        SQLiteDatabase db = this.getWritableDatabase();
        String json = gson.toJson(channels);

        ContentValues values = new ContentValues();
        values.put(COL_TAB_NAME, tabName);
        values.put(COL_CHANNELS_JSON, json);

        db.insertWithOnConflict(TABLE_TAB_CHANNELS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ==================== GET CHANNELS FOR TAB ====================

    public ArrayList<GridModel> getChannelsForTab(String tabName) {
        // A null name, no stored row, or any read or parse error gives an empty list; a blob saved
        // from a null list parses back to null, which is returned as it is.
        if (tabName == null) {
            Log.e("DatabaseHelperTAG", "getChannelsForTab: tabName is null");
            return new ArrayList<>();
        }

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.query(
                    TABLE_TAB_CHANNELS,
                    new String[]{COL_CHANNELS_JSON},
                    COL_TAB_NAME + " = ?",
                    new String[]{tabName},
                    null, null, null
            );

            ArrayList<GridModel> result = new ArrayList<>();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String json = cursor.getString(0);
                    // The TypeToken carries the element type past erasure; without it Gson would
                    // build maps instead of GridModel objects.
                    Type listType = new TypeToken<ArrayList<GridModel>>() {}.getType();
                    result = gson.fromJson(json, listType);
                }
                cursor.close();
            }

            Log.d("DatabaseHelperTAG", "getChannelsForTab: " + result);
            return result;

        } catch (Exception e) {
            Log.e("DatabaseHelperTAG", "Error in getChannelsForTab: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    // ==================== GET CHANNELS BY CATEGORY ====================

    public ArrayList<ChannelsModel> getChannelsByCategory(String category) {
        // Exact match on the category column, which idx_channels_category serves, followed by one
        // link query per channel; no ORDER BY is given.
        ArrayList<ChannelsModel> channelsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_CHANNELS, null, KEY_CATEGORY + "=?",
                    new String[]{category}, null, null, null);

            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(KEY_ID);
                int nameIdx = cursor.getColumnIndex(KEY_NAME);
                int categoryIdx = cursor.getColumnIndex(KEY_CATEGORY);
                int imageIdx = cursor.getColumnIndex(KEY_IMAGE);
                int imageUrlIdx = cursor.getColumnIndex(KEY_IMAGE_URL);
                int hideIdx = cursor.getColumnIndex(KEY_HIDE);
                int countryIdx = cursor.getColumnIndex(KEY_COUNTRY);
                int versionIdx = cursor.getColumnIndex(KEY_VERSION);

                while (cursor.moveToNext()) {
                    ChannelsModel channel = new ChannelsModel();

                    if (idIdx >= 0) channel.set_id(cursor.getString(idIdx));
                    if (nameIdx >= 0) channel.setName(cursor.getString(nameIdx));
                    if (categoryIdx >= 0) channel.setCategory(cursor.getString(categoryIdx));
                    if (imageIdx >= 0) channel.setImage(cursor.getString(imageIdx));
                    if (imageUrlIdx >= 0) channel.setImageUrl(cursor.getString(imageUrlIdx));
                    if (hideIdx >= 0) channel.setHide(cursor.getInt(hideIdx) == 1);
                    if (countryIdx >= 0) channel.setCountry(cursor.getString(countryIdx));
                    if (versionIdx >= 0) channel.set__v(cursor.getInt(versionIdx));

                    channel.setStreamingLinks(getStreamLinksForChannel(channel.get_id()));
                    channelsList.add(channel);
                }
            }
        } catch (Exception e) {
            Log.e("TEMPCACHETAG", "Error getting channels by category", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("DatabaseHelperTAG", "getChannelsByCategory: "+channelsList);
        return channelsList;
    }

    /**
     * Builds the category-to-channels map from one LEFT JOIN instead of one link query per
     * channel. The join yields a row per channel/link pair, so a channel with two links arrives on
     * two rows: it is built once from the first and each row adds a link. The HashMap has no
     * category order, but within a category channels follow name order and links follow priority.
     */
    public Map<String, ArrayList<ChannelsModel>> getAllChannelsByCategory() {
        long startTime = System.currentTimeMillis();

        Map<String, ArrayList<ChannelsModel>> categoryMap = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Optimized single query with JOIN
        String query = "SELECT c._id as channel_id, c.name as channel_name, c.category, " +
                "c.image, c.image_url, c.hide, c.country, c.__v, " +
                "sl._id as stream_id, sl.name as stream_name, sl.token, " +
                "sl.priority, sl.request_header, sl.player_header, sl.url, sl.player_compatibility "+
                "FROM " + TABLE_CHANNELS + " c " +
                "LEFT JOIN " + TABLE_CHANNEL_STREAM_LINKS + " csl ON c._id = csl.channel_id " +
                "LEFT JOIN " + TABLE_STREAM_LINKS + " sl ON csl.stream_link_id = sl._id " +
                "ORDER BY c.category, c.name, sl.priority";

        Cursor cursor = null;
        // Keyed by channel id, so the second and later rows of a channel add links to the object
        // already built.
        Map<String, ChannelsModel> channelMap = new HashMap<>(); // Track channels by ID

        try {
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                // Get column indices
                int channelIdIdx = cursor.getColumnIndex("channel_id");
                // c._id and c.name are aliased because stream_links has columns of the same names;
                // the aliases keep channel and link columns apart when read by name.
                int channelNameIdx = cursor.getColumnIndex("channel_name");
                int categoryIdx = cursor.getColumnIndex("category");
                int imageIdx = cursor.getColumnIndex("image");
                int imageUrlIdx = cursor.getColumnIndex("image_url");
                int hideIdx = cursor.getColumnIndex("hide");
                int countryIdx = cursor.getColumnIndex("country");
                int versionIdx = cursor.getColumnIndex("__v");
                int streamIdIdx = cursor.getColumnIndex("stream_id");
                int streamNameIdx = cursor.getColumnIndex("stream_name");
                int tokenIdx = cursor.getColumnIndex(KEY_LINK_TOKEN);
                int priorityIdx = cursor.getColumnIndex(KEY_LINK_PRIORITY);
                int requestHeaderIdx = cursor.getColumnIndex(KEY_LINK_REQUEST_HEADER);
                int playerHeaderIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_HEADER);
                int urlIdx = cursor.getColumnIndex(KEY_LINK_URL);
                int playerCompatibilityIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_COMPATIBILITY);

                while (cursor.moveToNext()) {
                    String channelId = cursor.getColumnIndex("channel_id") >= 0 ?
                            cursor.getString(channelIdIdx) : null;
                    String category = cursor.getColumnIndex("category") >= 0 ?
                            cursor.getString(categoryIdx) : null;

                    // Rows without a channel id or category are skipped, so a channel whose
                    // category is NULL never appears in the map.
                    if (channelId == null || category == null) continue;

                    // Get or create channel
                    ChannelsModel channel = channelMap.get(channelId);
                    if (channel == null) {
                        channel = new ChannelsModel();
                        channel.set_id(channelId);

                        if (channelNameIdx >= 0)
                            channel.setName(cursor.getString(channelNameIdx));
                        if (categoryIdx >= 0)
                            channel.setCategory(cursor.getString(categoryIdx));
                        if (imageIdx >= 0)
                            channel.setImage(cursor.getString(imageIdx));
                        if (imageUrlIdx >= 0)
                            channel.setImageUrl(cursor.getString(imageUrlIdx));
                        if (hideIdx >= 0)
                            channel.setHide(cursor.getInt(hideIdx) == 1);
                        if (countryIdx >= 0)
                            channel.setCountry(cursor.getString(countryIdx));
                        if (versionIdx >= 0)
                            channel.set__v(cursor.getInt(versionIdx));

                        // Initialize streaming links list
                        channel.setStreamingLinks(new ArrayList<>());

                        channelMap.put(channelId, channel);

                        // Add to category map
                        if (!categoryMap.containsKey(category)) {
                            categoryMap.put(category, new ArrayList<>());
                        }
                        // The channel is filed under the category from its first row; every later
                        // row for it carries the same category.
                        categoryMap.get(category).add(channel);
                    }

                    // Add stream link if exists
                    String streamId = cursor.getColumnIndex("stream_id") >= 0 ?
                            cursor.getString(streamIdIdx) : null;

                    // A channel with no links, or whose pair points to a missing link, gets a row
                    // with NULL link columns from the LEFT JOIN, so it keeps an empty list instead
                    // of gaining a link with no data.
                    if (streamId != null && !streamId.isEmpty()) {
                        StreamLinksModel link = new StreamLinksModel();
                        link.set_id(streamId);

                        if (streamNameIdx >= 0)
                            link.setName(cursor.getString(streamNameIdx));
                        if (tokenIdx >= 0)
                            link.setToken(cursor.getString(tokenIdx));
                        if (priorityIdx >= 0)
                            link.setPriority(cursor.getInt(priorityIdx));
                        if (requestHeaderIdx >= 0)
                            link.setRequest_header(cursor.getString(requestHeaderIdx));
                        if (playerHeaderIdx >= 0)
                            link.setPlayer_header(cursor.getString(playerHeaderIdx));
                        if (urlIdx >= 0)
                            link.setUrl(cursor.getString(urlIdx));
                        if (playerCompatibilityIdx >= 0)
                            link.setPlayer_compatibility(cursor.getString(playerCompatibilityIdx));

                        channel.getStreamingLinks().add(link);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error in getAllChannelsByCategory", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        Log.d("DatabaseHelper", "getAllChannelsByCategory took: " + duration + "ms");

        return categoryMap;
    }

    // ==================== EVENTS DATA ====================

    public void saveEventsData(JSONObject eventsJson) {
        // Stores the whole events object as one JSON string under the fixed key, replacing any
        // earlier copy; getEventChannel later parses it back to look up channels.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_KEY, "eventsData");
        values.put(COL_JSON, eventsJson.toString());

        db.insertWithOnConflict(TABLE_EVENTS_DATA, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when nothing is stored or the text no longer parses as a JSON object, closing
     * the cursor on each path.
     */
    public JSONObject getEventsData() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_EVENTS_DATA,
                new String[]{COL_JSON},
                COL_KEY + "=?", new String[]{"eventsData"},
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            try {
                String jsonStr = cursor.getString(0);
                JSONObject json = new JSONObject(jsonStr);
                cursor.close();
                return json;
            } catch (JSONException e) {
                cursor.close();
                return null;
            }
        }
        if (cursor != null) cursor.close();
        return null;
    }

    // ==================== EVENT CATEGORIES ====================

    public ArrayList<GridModel> getEventCategories() {
        // Reads columns by position, 0 to 3 being id, priority, name and image_url in
        // createEventCategories order, so a column added or moved there would shift these reads.
        // The rows are TabsModel objects in a GridModel list, sorted by priority.
        ArrayList<GridModel> categories = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_EVENT_CATEGORIES, null, null,
                null, null, null, "priority ASC");

        while (cursor.moveToNext()) {
            TabsModel category = new TabsModel();
            category.setId(cursor.getInt(0));          // id
            category.setPriority(cursor.getInt(1));    // priority number
            category.setName(cursor.getString(2));     // name
            category.setImage_url(cursor.getString(3));// image_url
            categories.add(category);
        }
        cursor.close();

        return categories;
    }

    /**
     * The server _id becomes id and its id field becomes priority, as in saveCategories. The
     * delete and inserts share one transaction, so an entry missing _id, id, name or image_url
     * throws, is logged, and rolls back to the previous list.
     */
    public void saveEventCategories(JSONArray categoriesArray) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_EVENT_CATEGORIES, null, null);

            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject category = categoriesArray.getJSONObject(i);

                ContentValues values = new ContentValues();
                values.put("id", category.getInt("_id"));
                values.put("priority", category.getInt("id"));
                values.put("name", category.getString("name"));
                values.put("image_url", category.getString("image_url"));

                // REPLACE on id means two entries with the same _id leave the later one.
                db.insertWithOnConflict(TABLE_EVENT_CATEGORIES, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Log.e("EVETCATTAG", "saveEventCategories", e);
        } finally {
            db.endTransaction();
        }
    }

    // ==================== EVENTS TABS ====================

    public void saveEventsTabs(ArrayList<TabsModel> tabsList) {
        // Deletes and reinserts every event tab in one transaction; setTransactionSuccessful just
        // before endTransaction makes the delete and the inserts commit together.
        Log.d("EVTCATTAG", "saveEventsTabs: " + tabsList);
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        db.delete(TABLE_EVENTS_TABS, null, null);

        for (TabsModel tab : tabsList) {
            ContentValues values = new ContentValues();
            values.put(COL_TAB_NAME, tab.getName());
            values.put(KEY_PRIORITY, tab.getPriority());
            values.put(COLUMN_TAB_OBJECT, tab.getObject());
            values.put(COL_TAB_ID, tab.getId());
            values.put(COL_TAB_HIDDEN, tab.isHidden() ? 1 : 0);

            db.insert(TABLE_EVENTS_TABS, null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same ordering as getEventsGridTabs, but priority is left unset on the models and shows only
     * in the order. Plain sorting of the TEXT values would put 10 before 9; the CAST puts 9 before
     * 10.
     */
    public ArrayList<TabsModel> getEventsTabs() {
        ArrayList<TabsModel> tabsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_EVENTS_TABS, null, null, null,
                    null, null, "CAST(" + KEY_PRIORITY + " AS INTEGER) ASC");

            if (cursor != null) {
                int tabNameIdx = cursor.getColumnIndex(COL_TAB_NAME);
                int tabObjIdx = cursor.getColumnIndex(COLUMN_TAB_OBJECT);
                int tabIdIdx = cursor.getColumnIndex(COL_TAB_ID);
                int tabHiddenIdx = cursor.getColumnIndex(COL_TAB_HIDDEN);

                while (cursor.moveToNext()) {
                    TabsModel tab = new TabsModel();

                    if (tabNameIdx >= 0) tab.setName(cursor.getString(tabNameIdx));
                    if (tabObjIdx >= 0) tab.setObject(cursor.getString(tabObjIdx));
                    if (tabIdIdx >= 0) tab.setId(cursor.getInt(tabIdIdx));
                    if (tabHiddenIdx >= 0)
                        tab.setHidden(cursor.getInt(tabHiddenIdx) == 1);

                    tabsList.add(tab);
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error in getEventsTabs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tabsList;
    }

    // ========== GET EVENTS GRID TABS ========== //

    public ArrayList<GridModel> getEventsGridTabs() {
        // Like getEventsTabs, but also copies priority into each model through getInt, which reads
        // the TEXT value as a number; the TabsModel objects are returned as GridModel.
        ArrayList<GridModel> eventTabsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_EVENTS_TABS, null, null, null,
                    null, null, "CAST(" + KEY_PRIORITY + " AS INTEGER) ASC");

            if (cursor != null) {
                int tabNameIdx = cursor.getColumnIndex(COL_TAB_NAME);
                int tabPrioIdx = cursor.getColumnIndex(KEY_PRIORITY);
                int tabObjIdx = cursor.getColumnIndex(COLUMN_TAB_OBJECT);
                int tabIdIdx = cursor.getColumnIndex(COL_TAB_ID);
                int tabHiddenIdx = cursor.getColumnIndex(COL_TAB_HIDDEN);

                while (cursor.moveToNext()) {
                    TabsModel tab = new TabsModel();

                    if (tabNameIdx >= 0) tab.setName(cursor.getString(tabNameIdx));
                    if (tabPrioIdx >= 0) tab.setPriority(cursor.getInt(tabPrioIdx));
                    if (tabObjIdx >= 0) tab.setObject(cursor.getString(tabObjIdx));
                    if (tabIdIdx >= 0) tab.setId(cursor.getInt(tabIdIdx));
                    if (tabHiddenIdx >= 0)
                        tab.setHidden(cursor.getInt(tabHiddenIdx) == 1);
                    eventTabsList.add(tab);
                    Log.d("SETTABTAG", "getEventsGridTabs: " + tab.getName() + " priority=" + tab.getPriority());

                }
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error in getEventsGridTabs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventTabsList;
    }

    /**
     * Parses the stored events JSON on every call and scans each top-level key as an array of
     * channel objects, returning the first whose _id equals channelId, built without streaming
     * links. A value that is not an array, or a channel without _id, throws JSONException; the
     * catch sits inside the key loop, so only the rest of that key is skipped and the next key is
     * still scanned.
     */
    public ChannelsModel getEventChannel(String channelId) {
        JSONObject data = getEventsData();
        if (data == null) return null;

        Iterator<String> categories = data.keys();

        while (categories.hasNext()) {
            String category = categories.next();

            try {
                JSONArray channelsArray = data.getJSONArray(category);

                for (int i = 0; i < channelsArray.length(); i++) {
                    JSONObject channelObj = channelsArray.getJSONObject(i);

                    if (channelObj.getString("_id").equals(channelId)) {
                        ChannelsModel channel = new ChannelsModel();
                        channel.set_id(channelObj.getString("_id"));
                        channel.setName(channelObj.getString("name"));
                        channel.setCategory(channelObj.optString("category"));
                        channel.setImage(channelObj.optString("image"));
                        channel.setImageUrl(channelObj.optString("imageUrl"));
                        channel.setHide(channelObj.optBoolean("hide", false));
                        channel.setCountry(channelObj.optString("country"));
                        channel.set__v(channelObj.optInt("__v", 0));

                        return channel;
                    }
                }
            } catch (JSONException e) {
                Log.e("DB", "Error scanning events JSON", e);
            }
        }

        return null;
    }

    /**
     * Returns every row of live_events sorted by start_timestamp, each with its channels attached
     * through getChannelsForEvent, which runs one query for the channel names and one more per
     * channel for links.
     */
    public ArrayList<EventModel> getEventsByDate(String date) {
        ArrayList<EventModel> eventList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(
                    TABLE_LIVE_EVENTS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    KEY_EVENT_START + " ASC"  // Order by start_timestamp
            );

            while (cursor.moveToNext()) {
                EventModel event = new EventModel();

                int idIndex = cursor.getColumnIndex(KEY_EVENT_ID);
                int titleIndex = cursor.getColumnIndex(KEY_EVENT_TITLE);
                int typeIndex = cursor.getColumnIndex(KEY_EVENT_TYPE);
                int categoryIndex = cursor.getColumnIndex(KEY_EVENT_CATEGORY);
                int timeIndex = cursor.getColumnIndex(KEY_EVENT_TIME);
                int startIndex = cursor.getColumnIndex(KEY_EVENT_START);
                int endIndex = cursor.getColumnIndex(KEY_EVENT_END);
                int statusIndex = cursor.getColumnIndex(KEY_EVENT_STATUS);

                if (idIndex != -1) event.setId(cursor.getString(idIndex));
                if (titleIndex != -1) event.setTitle(cursor.getString(titleIndex));
                if (typeIndex != -1) event.setType(cursor.getString(typeIndex));
                if (categoryIndex != -1) event.setCategory(cursor.getString(categoryIndex));
                if (timeIndex != -1) event.setTime(cursor.getString(timeIndex));
                if (startIndex != -1) event.setStartTimestamp(cursor.getLong(startIndex));
                if (endIndex != -1) event.setEndTimestamp(cursor.getLong(endIndex));
                if (statusIndex != -1) event.setStatus(cursor.getString(statusIndex));

                // Get channels for this event
                event.setChannelList(getChannelsForEvent(event.getId()));

                eventList.add(event);
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting events by date", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventList;
    }

    // Helper method: Get all channels for an event
    private ArrayList<EventModel.ChannelListItem> getChannelsForEvent(String eventId) {
        // Looks up the channel names stored for the event, then runs one link query per name; a
        // name stored twice for the event produces two items with the same links.
        ArrayList<EventModel.ChannelListItem> channels = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(
                    TABLE_EVENT_CHANNELS,
                    new String[]{KEY_CHANNEL_NAME},
                    KEY_EVENT_ID + "=?",
                    new String[]{eventId},
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                int channelNameIndex = cursor.getColumnIndex(KEY_CHANNEL_NAME);
                if (channelNameIndex != -1) {
                    String channelName = cursor.getString(channelNameIndex);

                    EventModel.ChannelListItem channel = new EventModel.ChannelListItem();
                    channel.setcName(channelName);

                    // Get links for this channel
                    channel.setLinks(getLinksForEventChannel(eventId, channelName));

                    channels.add(channel);
                }
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting channels for event", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return channels;
    }

    // Helper method: Get all stream links for an event channel
    private ArrayList<EventModel.LinkItem> getLinksForEventChannel(String eventId, String channelName) {
        // Matches links on both event id and channel name, so two events sharing a channel name
        // keep separate link lists.
        ArrayList<EventModel.LinkItem> links = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            String[] selectionArgs = {eventId, channelName};
            String whereClause = KEY_EVENT_ID + "=? AND " + KEY_CHANNEL_NAME + "=?";

            cursor = db.query(
                    TABLE_EVENT_LINKS,
                    null,
                    whereClause,
                    selectionArgs,
                    null,
                    null,
                    // priority is a TEXT column here, so it is ordered as a number
                    "CAST(" + KEY_LINK_PRIORITY + " AS INTEGER) ASC"
            );

            while (cursor.moveToNext()) {
                EventModel.LinkItem link = new EventModel.LinkItem();

                int nameIndex = cursor.getColumnIndex(KEY_NAME);
                int tokenIndex = cursor.getColumnIndex(KEY_LINK_TOKEN);
                int urlIndex = cursor.getColumnIndex(KEY_LINK_URL);
                int priorityIndex = cursor.getColumnIndex(KEY_LINK_PRIORITY);
                int requestHeaderIndex = cursor.getColumnIndex(KEY_LINK_REQUEST_HEADER);
                int playerHeaderIndex = cursor.getColumnIndex(KEY_LINK_PLAYER_HEADER);
                int playerCompatibilityIndex = cursor.getColumnIndex(KEY_LINK_PLAYER_COMPATIBILITY);

                if (nameIndex != -1) link.setName(cursor.getString(nameIndex));
                if (tokenIndex != -1) link.setToken(cursor.getString(tokenIndex));
                if (urlIndex != -1) link.setUrl(cursor.getString(urlIndex));
                // priority stays a string on LinkItem, matching its TEXT column.
                if (priorityIndex != -1) link.setPriority(cursor.getString(priorityIndex));
                if (requestHeaderIndex != -1) link.setRequestHeader(cursor.getString(requestHeaderIndex));
                if (playerHeaderIndex != -1) link.setPlayerHeader(cursor.getString(playerHeaderIndex));
                if (playerCompatibilityIndex != -1) link.setPlayerCompatibility(cursor.getString(playerCompatibilityIndex));

                links.add(link);
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting links for event channel", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return links;
    }

    // Get all stored events ordered by start time
    public ArrayList<EventModel> getAllUpcomingEvents() {
        // Same rows and assembly as getEventsByDate, with no time filter, so events that have
        // already ended are included; getEventsByCategory is the one that filters on end time.
        ArrayList<EventModel> eventList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(
                    TABLE_LIVE_EVENTS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    KEY_EVENT_START + " ASC"
            );

            while (cursor.moveToNext()) {
                EventModel event = new EventModel();

                int idIndex = cursor.getColumnIndex(KEY_EVENT_ID);
                int titleIndex = cursor.getColumnIndex(KEY_EVENT_TITLE);
                int typeIndex = cursor.getColumnIndex(KEY_EVENT_TYPE);
                int categoryIndex = cursor.getColumnIndex(KEY_EVENT_CATEGORY);
                int timeIndex = cursor.getColumnIndex(KEY_EVENT_TIME);
                int startIndex = cursor.getColumnIndex(KEY_EVENT_START);
                int endIndex = cursor.getColumnIndex(KEY_EVENT_END);
                int statusIndex = cursor.getColumnIndex(KEY_EVENT_STATUS);

                if (idIndex != -1) event.setId(cursor.getString(idIndex));
                if (titleIndex != -1) event.setTitle(cursor.getString(titleIndex));
                if (typeIndex != -1) event.setType(cursor.getString(typeIndex));
                if (categoryIndex != -1) event.setCategory(cursor.getString(categoryIndex));
                if (timeIndex != -1) event.setTime(cursor.getString(timeIndex));
                if (startIndex != -1) event.setStartTimestamp(cursor.getLong(startIndex));
                if (endIndex != -1) event.setEndTimestamp(cursor.getLong(endIndex));
                if (statusIndex != -1) event.setStatus(cursor.getString(statusIndex));

                event.setChannelList(getChannelsForEvent(event.getId()));

                eventList.add(event);
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting all upcoming events", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("LIVEEVENTSTAG", "getAllUpcomingEvents: " + eventList.size());
        return eventList;
    }

    // ========== Get events by category ==========

    public ArrayList<EventModel> getEventsByCategory(String category) {
        ArrayList<EventModel> eventList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Timestamps are compared in seconds. Example: at 1,700,000,000,000 ms this is
        // 1,700,000,000, so an event ending at 1,699,999,999 is left out and one ending at
        // 1,700,000,001 is kept.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        Cursor cursor = null;

        try {
            // The bound value is text, but because end_timestamp has INTEGER affinity SQLite
            // converts it to a number before comparing, so the test is numeric, not alphabetical.
            cursor = db.query(
                    TABLE_LIVE_EVENTS,
                    null,
                    KEY_EVENT_CATEGORY + "=? AND " + KEY_EVENT_END + " > ?",
                    new String[]{category, String.valueOf(currentTimestamp)},
                    null,
                    null,
                    KEY_EVENT_START + " ASC"
            );

            while (cursor.moveToNext()) {
                EventModel event = new EventModel();

                int idIndex = cursor.getColumnIndex(KEY_EVENT_ID);
                int titleIndex = cursor.getColumnIndex(KEY_EVENT_TITLE);
                int typeIndex = cursor.getColumnIndex(KEY_EVENT_TYPE);
                int categoryIndex = cursor.getColumnIndex(KEY_EVENT_CATEGORY);
                int timeIndex = cursor.getColumnIndex(KEY_EVENT_TIME);
                int startIndex = cursor.getColumnIndex(KEY_EVENT_START);
                int endIndex = cursor.getColumnIndex(KEY_EVENT_END);
                int statusIndex = cursor.getColumnIndex(KEY_EVENT_STATUS);

                if (idIndex != -1) event.setId(cursor.getString(idIndex));
                if (titleIndex != -1) event.setTitle(cursor.getString(titleIndex));
                if (typeIndex != -1) event.setType(cursor.getString(typeIndex));
                if (categoryIndex != -1) event.setCategory(cursor.getString(categoryIndex));
                if (timeIndex != -1) event.setTime(cursor.getString(timeIndex));
                if (startIndex != -1) event.setStartTimestamp(cursor.getLong(startIndex));
                if (endIndex != -1) event.setEndTimestamp(cursor.getLong(endIndex));
                if (statusIndex != -1) event.setStatus(cursor.getString(statusIndex));

                event.setChannelList(getChannelsForEvent(event.getId()));

                eventList.add(event);
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting events by category", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventList;
    }

    // ==================== CLEAR ALL DATA ====================

    public void clearAllTables() {
        // Empties the catalog and cache tables in one transaction, so either all of them are
        // cleared or, on an error, none are. favorites, last_played, hidden_channel_tabs,
        // local_tabs, the temp tables and the four live event tables are not touched.
        SQLiteDatabase db = this.getWritableDatabase();

        // Use transaction for batch delete operations
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE_CHANNELS);
            db.execSQL("DELETE FROM " + TABLE_STREAM_LINKS);
            db.execSQL("DELETE FROM " + TABLE_COUNTRIES_CHANNEL);
            db.execSQL("DELETE FROM " + TABLE_COUNTRIES);
            db.execSQL("DELETE FROM " + TABLE_TABS);
            db.execSQL("DELETE FROM " + TABLE_CHANNEL_STREAM_LINKS);
            db.execSQL("DELETE FROM " + TABLE_PLAYER_CACHE);
            db.execSQL("DELETE FROM " + TABLE_EVENTS_DATA);
            db.execSQL("DELETE FROM " + TABLE_EVENTS_TABS);
            db.execSQL("DELETE FROM " + TABLE_TAB_CHANNELS);
            db.execSQL("DELETE FROM " + TABLE_EVENT_CATEGORIES);
            db.execSQL("DELETE FROM " + TABLE_CURRENT_VIDEO);
            db.execSQL("DELETE FROM " + TABLE_SEARCHABLE_CHANNELS);
            db.execSQL("DELETE FROM " + TABLE_API_TIMES);

            db.setTransactionSuccessful();
            // hasCachedData runs inside the transaction and so sees the channels table already
            // emptied.
            Log.d("TABBSTAG", "clearAllTables: cleared "+hasCachedData(TABLE_CHANNELS));
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error clearing tables", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The temp tables exist only after copyTable has created them; if one is missing, its DELETE
     * throws, the catch logs it, and the deletes already run in this call are rolled back.
     */
    public void clearTempTables() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Use transaction for batch delete operations
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE_TEMP_TABS);
            db.execSQL("DELETE FROM " + TABLE_TEMP_CHANNELS);
            db.execSQL("DELETE FROM " + TABLE_TEMP_STREAM_LINKS);
            db.execSQL("DELETE FROM " + TABLE_TEMP_CHANNEL_STREAM_LINKS);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error clearing tables", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears live event categories, events and links but leaves event_channels; saveLiveEventsData
     * does its own deletes of events, channels and links.
     */
    public void clearLiveEvetsTables() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Use transaction for batch delete operations
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE_LIVE_EVENT_CATEGORIES);
            db.execSQL("DELETE FROM " + TABLE_LIVE_EVENTS);
            db.execSQL("DELETE FROM " + TABLE_EVENT_LINKS);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error clearing tables", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces resultTable with a copy of sourceTable's rows. Both names are pasted into SQL, so
     * they must be plain table names. CREATE TABLE AS SELECT copies column names and data only,
     * without primary keys, constraints or indexes. Example: copyTable(channels, temp_channels)
     * lets getChannelsByCategory(cat, temp_channels) read the copy.
     */
    public boolean copyTable(String sourceTable, String resultTable) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean success = false;

        try {
            // SQLite schema changes are transactional, so if the CREATE fails the DROP is rolled
            // back and the earlier copy survives.
            db.beginTransaction();

            // Drop result table if exists (clean slate)
            db.execSQL("DROP TABLE IF EXISTS " + resultTable);

            // Create result table with same structure
            db.execSQL("CREATE TABLE " + resultTable + " AS SELECT * FROM " + sourceTable);

            // Verify data was copied
            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + resultTable, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                Log.d("DatabaseHelper", "Copied " + count + " rows from " + sourceTable + " to " + resultTable);
                cursor.close();
                // success becomes true only once the count query returns a row; the cursor is
                // closed only on that path.
                success = true;
            }

            db.setTransactionSuccessful();
            Log.d("DatabaseHelper", "Successfully copied table from " + sourceTable + " to " + resultTable);

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error copying table from " + sourceTable + " to " + resultTable, e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        Log.d("TEMPCACHETAG", "copyTable: "+sourceTable+" >>> to >>> "+resultTable+" >>>> success = "+success);

        return success;
    }

    // ==================== GET TEMP CHANNEL TABS ====================

    public ArrayList<TabsModel> getTempChannelTabs() {
        // Reads the copy of tabs made by copyTable, with no ORDER BY and without reading priority;
        // if temp_tabs does not exist the query throws and an empty list is returned.
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<TabsModel> tabs = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_TEMP_TABS, null, null, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                TabsModel tab = new TabsModel();

                int idIndex = cursor.getColumnIndex(KEY_ID);
                int nameIndex = cursor.getColumnIndex(KEY_NAME);
                int imageIndex = cursor.getColumnIndex(KEY_IMAGE_URL);
                int objectIndex = cursor.getColumnIndex("object");
                int hiddenIndex = cursor.getColumnIndex(COL_TAB_HIDDEN);

                if (idIndex != -1) tab.setId(cursor.getInt(idIndex));
                if (nameIndex != -1) tab.setName(cursor.getString(nameIndex));
                if (imageIndex != -1) tab.setImage_url(cursor.getString(imageIndex));
                if (objectIndex != -1) tab.setObject(cursor.getString(objectIndex));
                if (hiddenIndex != -1) tab.setHidden(cursor.getInt(hiddenIndex) == 1);

                tabs.add(tab);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error retrieving channel tabs", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tabs;
    }


    // ==================== GET STREAM LINKS ====================

    private ArrayList<StreamLinksModel> getStreamLinksForTempChannel(String channelId) {
        // Same join as getStreamLinksForChannel, run against the temp copies; when those tables
        // have not been created, the query throws, is logged, and an empty list comes back.
        Log.d("TAG", "getStreamLinksForTempChannel: " + channelId);
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<StreamLinksModel> links = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(
                    "SELECT sl.* FROM " + TABLE_TEMP_STREAM_LINKS + " sl " +
                            "JOIN " + TABLE_TEMP_CHANNEL_STREAM_LINKS + " csl ON sl." + KEY_ID + " = csl.stream_link_id " +
                            "WHERE csl." + COLUMN_CHANNEL_ID + " = ?",
                    new String[]{channelId});

            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(KEY_ID);
                int nameIdx = cursor.getColumnIndex(KEY_NAME);
                int tokenIdx = cursor.getColumnIndex(KEY_LINK_TOKEN);
                int priorityIdx = cursor.getColumnIndex(KEY_LINK_PRIORITY);
                int requestHeaderIdx = cursor.getColumnIndex(KEY_LINK_REQUEST_HEADER);
                int playerHeaderIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_HEADER);
                int urlIdx = cursor.getColumnIndex(KEY_LINK_URL);
                int playerCompatIdx = cursor.getColumnIndex(KEY_LINK_PLAYER_COMPATIBILITY);

                while (cursor.moveToNext()) {
                    StreamLinksModel link = new StreamLinksModel();

                    if (idIdx >= 0) link.set_id(cursor.getString(idIdx));
                    if (nameIdx >= 0) link.setName(cursor.getString(nameIdx));
                    if (tokenIdx >= 0) link.setToken(cursor.getString(tokenIdx));
                    if (priorityIdx >= 0) link.setPriority(cursor.getInt(priorityIdx));
                    if (requestHeaderIdx >= 0) link.setRequest_header(cursor.getString(requestHeaderIdx));
                    if (playerHeaderIdx >= 0) link.setPlayer_header(cursor.getString(playerHeaderIdx));
                    if (urlIdx >= 0) link.setUrl(cursor.getString(urlIdx));
                    if (playerCompatIdx >= 0) link.setPlayer_compatibility(cursor.getString(playerCompatIdx));

                    links.add(link);
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting stream links", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return links;
    }

    // ==================== GET CHANNELS BY CATEGORY ====================

    public ArrayList<ChannelsModel> getChannelsByCategory(String category, String resultTable) {
        // A null or empty resultTable reads the live channels table and its links. Any other table
        // takes its links from temp_stream_links and temp_channel_stream_links; if those tables
        // have not been created by copyTable, each channel gets an empty link list.
        String tableName;
        if (resultTable == null || resultTable.isEmpty()) {
            tableName = TABLE_CHANNELS;
        }else {
            tableName = resultTable;
        }
        Log.d("TEMPCACHETAG", "getChannelsByCategory: " + tableName);
        ArrayList<ChannelsModel> channelsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            // tableName goes into the query unquoted, so it must name a table with the channels
            // columns for the category filter and the reads to work.
            cursor = db.query(tableName, null, KEY_CATEGORY + "=?",
                    new String[]{category}, null, null, null);

            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(KEY_ID);
                int nameIdx = cursor.getColumnIndex(KEY_NAME);
                int categoryIdx = cursor.getColumnIndex(KEY_CATEGORY);
                int imageIdx = cursor.getColumnIndex(KEY_IMAGE);
                int imageUrlIdx = cursor.getColumnIndex(KEY_IMAGE_URL);
                int hideIdx = cursor.getColumnIndex(KEY_HIDE);
                int countryIdx = cursor.getColumnIndex(KEY_COUNTRY);
                int versionIdx = cursor.getColumnIndex(KEY_VERSION);

                while (cursor.moveToNext()) {
                    ChannelsModel channel = new ChannelsModel();

                    if (idIdx >= 0) channel.set_id(cursor.getString(idIdx));
                    if (nameIdx >= 0) channel.setName(cursor.getString(nameIdx));
                    if (categoryIdx >= 0) channel.setCategory(cursor.getString(categoryIdx));
                    if (imageIdx >= 0) channel.setImage(cursor.getString(imageIdx));
                    if (imageUrlIdx >= 0) channel.setImageUrl(cursor.getString(imageUrlIdx));
                    if (hideIdx >= 0) channel.setHide(cursor.getInt(hideIdx) == 1);
                    if (countryIdx >= 0) channel.setCountry(cursor.getString(countryIdx));
                    if (versionIdx >= 0) channel.set__v(cursor.getInt(versionIdx));

                    // Passing channels explicitly as resultTable also selects the live link
                    // tables, since the choice compares the resolved name with TABLE_CHANNELS.
                    channel.setStreamingLinks(tableName.equals(TABLE_CHANNELS) ? getStreamLinksForChannel(channel.get_id())
                            : getStreamLinksForTempChannel(channel.get_id()));
                    channelsList.add(channel);
                }
            }
        } catch (Exception e) {
            Log.e("TEMPCACHETAG", "Error getting channels by category from " + tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("TEMPCACHETAG", "Catergory=  Size= "+channelsList);
        return channelsList;
    }


    /**
     * Expects liveEventsJson.Live_event_categories.category to be an array of objects with name,
     * image and an integer priority. The delete runs first in the same transaction, so when either
     * key is missing the commit leaves the table empty; a JSONException instead rolls back and
     * keeps the previous categories.
     */
    public void saveLiveEventCategories(JSONObject liveEventsJson) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(TABLE_LIVE_EVENT_CATEGORIES, null, null);

            if (liveEventsJson.has("Live_event_categories")) {
                JSONObject categoriesJson = liveEventsJson.getJSONObject("Live_event_categories");

                if (categoriesJson.has("category")) {
                    JSONArray categoryArray = categoriesJson.getJSONArray("category");

                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject catObj = categoryArray.getJSONObject(i);

                        ContentValues values = new ContentValues();
                        values.put(KEY_NAME, catObj.getString("name"));
                        values.put(KEY_IMAGE, catObj.getString("image"));
                        values.put(KEY_CATEGORY_PRIORITY, catObj.getInt("priority"));

                        // Plain insert with a generated id, so every entry becomes a new row.
                        db.insert(TABLE_LIVE_EVENT_CATEGORIES, null, values);
                    }
                }
            }

            db.setTransactionSuccessful();

        } catch (JSONException e) {
            Log.e("DatabaseHelper", "Error saving live event categories", e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns categories sorted by priority, with priority read back as a string and the event
     * count set to 0 on each; nothing here counts events.
     */
    public ArrayList<CategoryModel> getLiveEventCategories() {
        ArrayList<CategoryModel> categories = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_LIVE_EVENT_CATEGORIES, null, null, null, null, null, KEY_CATEGORY_PRIORITY + " ASC");

            while (cursor != null && cursor.moveToNext()) {
                CategoryModel category = new CategoryModel();

                int nameIndex = cursor.getColumnIndex(KEY_NAME);
                int imageIndex = cursor.getColumnIndex(KEY_IMAGE);
                int priorityIndex = cursor.getColumnIndex(KEY_CATEGORY_PRIORITY);

                if (nameIndex != -1) category.setName(cursor.getString(nameIndex));
                if (imageIndex != -1) category.setImageUrl(cursor.getString(imageIndex));
                if (priorityIndex != -1) category.setPriority(cursor.getString(priorityIndex));
                category.setEventCount(0);

                categories.add(category);
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error getting live event categories", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categories;
    }

    /**
     * Saves categories first in their own transaction, so they stay updated even if the event save
     * below fails. Every other top-level key is then read as an array of events, each written to
     * live_events with its channels and links, all inside one transaction that rolls back on any
     * JSONException.
     */
    public void saveLiveEventsData(JSONObject liveEventsJson) {
        // First save categories
        saveLiveEventCategories(liveEventsJson);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            // All three event tables are cleared inside the transaction, so on failure the old
            // events, channels and links come back together.
            db.delete(TABLE_LIVE_EVENTS, null, null);
            db.delete(TABLE_EVENT_CHANNELS, null, null);
            db.delete(TABLE_EVENT_LINKS, null, null);

            Iterator<String> categoryKeys = liveEventsJson.keys();

            while (categoryKeys.hasNext()) {
                String categoryName = categoryKeys.next();

                // SKIP this key as it's not an array
                if (categoryName.equals("Live_event_categories")) {
                    continue;
                }

                // Any top-level key other than Live_event_categories must hold an array; any other
                // value throws and rolls back the whole event save.
                JSONArray categoryArray = liveEventsJson.getJSONArray(categoryName);

                for (int i = 0; i < categoryArray.length(); i++) {
                    JSONObject eventObj = categoryArray.getJSONObject(i);

                    // Save event
                    ContentValues eventValues = new ContentValues();
                    // Every field is required: an event missing id, title, type, category, time,
                    // start, end or status throws and aborts the whole save.
                    eventValues.put(KEY_EVENT_ID, eventObj.getString("id"));
                    eventValues.put(KEY_EVENT_TITLE, eventObj.getString("title"));
                    eventValues.put(KEY_EVENT_TYPE, eventObj.getString("type"));
                    eventValues.put(KEY_EVENT_CATEGORY, eventObj.getString("category"));
                    eventValues.put(KEY_EVENT_TIME, eventObj.getString("time"));
                    eventValues.put(KEY_EVENT_START, eventObj.getLong("start"));
                    eventValues.put(KEY_EVENT_END, eventObj.getLong("end"));
                    eventValues.put(KEY_EVENT_STATUS, eventObj.getString("status"));

                    // REPLACE on event_id means an event listed under two keys keeps the later
                    // values, but its channels and links below are inserted again, because those
                    // tables have only a generated key.
                    db.insertWithOnConflict(TABLE_LIVE_EVENTS, null, eventValues, SQLiteDatabase.CONFLICT_REPLACE);

                    // Save channels and links
                    if (eventObj.has("channel_list")) {
                        JSONArray channelList = eventObj.getJSONArray("channel_list");

                        for (int j = 0; j < channelList.length(); j++) {
                            JSONObject channelObj = channelList.getJSONObject(j);
                            String channelName = channelObj.getString("c_name");

                            // Save channel reference
                            ContentValues channelValues = new ContentValues();
                            channelValues.put(KEY_EVENT_ID, eventObj.getString("id"));
                            channelValues.put(KEY_CHANNEL_NAME, channelName);
                            db.insertWithOnConflict(TABLE_EVENT_CHANNELS, null, channelValues, SQLiteDatabase.CONFLICT_REPLACE);

                            // Save links
                            if (channelObj.has("links")) {
                                JSONArray linksArray = channelObj.getJSONArray("links");

                                for (int k = 0; k < linksArray.length(); k++) {
                                    JSONObject linkObj = linksArray.getJSONObject(k);

                                    ContentValues linkValues = new ContentValues();
                                    linkValues.put(KEY_EVENT_ID, eventObj.getString("id"));
                                    linkValues.put(KEY_CHANNEL_NAME, channelName);
                                    linkValues.put(KEY_NAME, linkObj.getString("name"));
                                    linkValues.put(KEY_LINK_TOKEN, linkObj.getString("token"));
                                    linkValues.put(KEY_LINK_URL, linkObj.getString("url"));
                                    // priority is kept as the JSON string, matching the TEXT
                                    // column; getLinksForEventChannel casts it when sorting.
                                    linkValues.put(KEY_LINK_PRIORITY, linkObj.getString("priority"));
                                    linkValues.put(KEY_LINK_REQUEST_HEADER, linkObj.getString("request_header"));
                                    linkValues.put(KEY_LINK_PLAYER_HEADER, linkObj.getString("player_header"));
                                    linkValues.put(KEY_LINK_PLAYER_COMPATIBILITY, linkObj.getString("player_compatibility"));

                                    db.insertWithOnConflict(TABLE_EVENT_LINKS, null, linkValues, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                        }
                    }
                }
            }

            db.setTransactionSuccessful();

        } catch (JSONException e) {
            Log.e("LIVEEVENTSTAG", "Error saving events data", e);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
}
