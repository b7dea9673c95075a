/*
 * Keeps one static SQLiteOpenHelper bound to the application context. Before setup, getDatabase
 * hands out an in-memory database with the same tables, built from the same TABLES list. Every
 * read goes through queryList, which wraps each cursor row in a FeedItem; single-row reads add
 * LIMIT 1. Table names, columns, conditions and ordering are put into the SQL text, while values
 * are passed as bound arguments.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite store: the tables the server data and local writes fill (all columns TEXT).
 * Lookups of one row give an empty FeedItem when there is no row.
 */
public class DataStore {

    private static final String DB_NAME = "melvovio.db";
    private static final int DB_VERSION = 1;

    /** Table name, then its columns. */
    static final String[][] TABLES = {
            {"app", "id", "name", "apptypeid", "timestamp", "cookiedomain", "environment"},
            {"appcontainer", "accesscode", "tcappid", "tceventid", "environment"},
            {"events", "id", "appid", "name", "datefrom", "dateto", "eventlogo", "launcherview", "timestamp", "timezone", "environment", "datafromgeteventcall", "touchid"},
            {"notaccessibleevents", "id", "status"},
            {"launchers", "id", "eventid", "appid", "pageid", "title", "icon", "moduletypeid", "order_value", "hidden", "url"},
            {"languages", "id", "name"},
            {"messagingsettings", "eventid", "pubnubsubscribekey", "pubnubpublishkey"},
            {"venues", "eventid", "name"},
            {"ad", "logged_this_session"},
            {"messages", "id", "conversationid", "eventid", "senderid", "message", "timetoken", "read"},
            {"pushtoken", "eventid", "id", "token", "enabled"},
            {"conversation", "id", "eventid", "muted", "is_session_conversation"},
            {"activityfeedsettings", "eventid", "disable_socialfeeds", "disable_likes", "disable_comments"},
            {"votingpolls", "id", "eventid", "name", "isactive", "showinactivityfeed", "starttime", "endtime"},
            {"agendasettings", "eventid", "displaytype", "initialfilteroption", "supportedfilteroptions"},
            {"sessions", "id", "eventid", "name", "locationid", "location", "meeting", "startdate", "enddate", "starttime", "endtime", "parentid", "sessiongroupid"},
            {"meetings", "id", "eventid", "name", "locationid", "location", "meeting", "startdate", "enddate", "starttime", "endtime", "parentid", "sessiongroupid"},
            {"myagenda", "sessionid", "registrantid"},
            {"persprog", "sessionid", "attendeeid", "meetingstatus"},
            {"locations", "id", "name", "sortorder"},
            {"tracks", "id", "eventid", "name", "color", "sortorder"},
            {"sessiontracks", "sessionid", "trackid", "eventid"},
            {"sessiongroups", "id", "name", "order_value", "eventid"},
            {"metavalues", "id", "metaId", "parentType", "parentId", "name", "type", "value", "sortorder"},
            {"fieldsettings", "metaid", "launcherid", "show"},
            {"registrantmetavalue", "registrantid", "name", "type", "value", "sortorder"},
            {"registrant", "id", "reg_roles", "firstname", "name", "company", "imageurl"},
            {"attendees", "id", "eventid", "firstname", "name", "company", "imageurl"},
            {"speakers", "id", "registrantid", "eventid", "firstname", "name", "company", "imageurl", "allowQandA"},
            {"speaker_session", "speakerid", "sessionid"},
            {"questionsettings", "eventid", "moderation", "displayquestions", "allowlike", "allowdislike", "allowanonymous", "autorefresh"},
            {"question", "id", "eventid", "question_sessionid", "question_speakerid", "question_questionstatus", "question_answer",
                    "question_isanswered", "question_timestampcreated", "like_count", "dislike_count", "question_registrantid",
                    "question_anonymous", "question_askedbyname", "question_askedbycompany", "question_description", "question_showonexternalscreen"},
            // Texts and theme colours of the app (eventid empty) and of each event, read by localization.Localizer.
            {"translations", "appid", "eventid", "name", "value"},
    };

    /**
     * These are shared by every caller and changed only inside the synchronized setup method.
     */
    private static Helper helper;
    private static Context openedWith;
    /**
     * The in-memory database is made once and kept. After setup getDatabase returns the file
     * database instead, so rows written before setup are not in it.
     */
    private static SQLiteDatabase memoryDb;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * onCreate runs only when the database file is first created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static void createTables(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // For {"venues", "eventid", "name"} this builds "CREATE TABLE IF NOT EXISTS venues
            // (eventid TEXT, name TEXT)".
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
            for (int i = 1; i < table.length; i++)
                sql.append(i > 1 ? ", " : "").append(table[i]).append(" TEXT");
            db.execSQL(sql.append(")").toString());
        }
    }

    /** Opens the store of this application (again when the application changed). */
    public static synchronized void setup(Context context) {
        // The application context is preferred, with a fallback to the given context when it is
        // null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The check uses reference equality: a repeat call with the same application reopens
        // nothing and does not attach EventSession again.
        if (helper != null && openedWith == app)
            return;
        if (helper != null)
            helper.close();
        helper = new Helper(app);
        openedWith = app;
        // EventSession is attached only when a helper is created.
        EventSession.getInstance().attach(app);
    }

    /** The database; before setup an in-memory one, so reads give empty results instead of failing. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper != null)
            return helper.getWritableDatabase();
        if (memoryDb == null) {
            // A null path makes an in-memory database, which is lost when it closes.
            memoryDb = SQLiteDatabase.create(null);
            createTables(memoryDb);
        }
        return memoryDb;
    }

    // ---- lists

    public static List<FeedItem> queryList(String sql) {
        return queryList(sql, null);
    }

    private static List<FeedItem> queryList(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        // args may be null when the SQL has no placeholders.
        Cursor c = getDatabase().rawQuery(sql, args);
        try {
            // The cursor is closed in the finally block even when building a FeedItem throws.
            while (c.moveToNext())
                items.add(new FeedItem(c));
        } finally {
            c.close();
        }
        return items;
    }

    /** Rows of table whose column equals value. */
    public static List<FeedItem> getList(String table, String column, String value) {
        return findAll(table, column, value, null);
    }

    public static List<FeedItem> findAll(String table, String column, String value, String orderBy) {
        // A null value returns an empty list without a query; "= NULL" could never match a row
        // anyway.
        if (value == null)
            return new ArrayList<FeedItem>();
        // For example, findAll("venues", "eventid", "5", "name") runs "SELECT * FROM venues WHERE
        // eventid = ? ORDER BY name" with the argument "5".
        return queryList("SELECT * FROM " + table + " WHERE " + column + " = ?" + (orderBy == null ? "" : " ORDER BY " + orderBy),
                new String[]{value});
    }

    /** Launchers (rows of table) of an app and page; a null page means the top page. */
    public static List<FeedItem> query(String table, String appId, String pageId, String orderBy) {
        // IFNULL turns NULL columns into '', and null parameters become '' too. So
        // query("launchers", "7", null, "order_value") matches rows with appid '7' and a NULL or
        // empty pageid. Since every column is TEXT, that ordering is textual: "10" sorts before
        // "9".
        return queryList("SELECT * FROM " + table + " WHERE IFNULL(appid, '') = ? AND IFNULL(pageid, '') = ?" + (orderBy == null ? "" : " ORDER BY " + orderBy),
                new String[]{appId == null ? "" : appId, pageId == null ? "" : pageId});
    }

    public static Iterable<FeedItem> getItems(String table) {
        // Every row is read at once into a list.
        return queryList("SELECT * FROM " + table);
    }

    // ---- one row

    private static FeedItem first(String sql, String[] args) {
        // An empty FeedItem stands in for a missing row, so callers never get null.
        List<FeedItem> items = queryList(sql + " LIMIT 1", args);
        return items.isEmpty() ? new FeedItem() : items.get(0);
    }

    /** The first row of table whose column (may end an SQL condition, e.g. "a = '1' AND b") equals value. */
    public static FeedItem findItem(String table, String column, String value) {
        if (value == null)
            return new FeedItem();
        // There is no ORDER BY, so when several rows match, SQLite chooses which one comes first.
        return first("SELECT * FROM " + table + " WHERE " + column + " = ?", new String[]{value});
    }

    public static FeedItem getFirst(String table) {
        return first("SELECT * FROM " + table, null);
    }

    public static FeedItem queryFirst(String table, String where, String[] args) {
        // where must hold as many ? as args has entries; pass null args when it holds none.
        return first("SELECT * FROM " + table + " WHERE " + where, args);
    }

    // ---- counts

    public static int count(String table) {
        Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            // COUNT(*) always gives one row; the 0 branch covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Rows of table whose column (may end an SQL condition) equals value. */
    public static int count(String table, String column, String value) {
        // A null value counts 0 without a query, as in findAll.
        if (value == null)
            return 0;
        Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[]{value});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- writes

    public static long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails; columns missing from values are
        // stored as NULL.
        return getDatabase().insert(table, null, values);
    }

    public static int update(String table, ContentValues values, String where, String[] args) {
        // Returns the number of rows changed; a null where changes every row.
        return getDatabase().update(table, values, where, args);
    }

    public static int update(String table, ContentValues values, String where) {
        return update(table, values, where, null);
    }

    public static int update(String table, ContentValues values) {
        // Changes every row of the table.
        return update(table, values, null, null);
    }

    /** Adds a row {column: value} unless one exists. */
    public static void save(String table, String column, String value) {
        // Saving ("languages", "id", "en") twice adds one row. A null value counts as 0, so each
        // such call adds another row with a NULL column.
        if (count(table, column, value) == 0) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            insert(table, values);
        }
    }
}
