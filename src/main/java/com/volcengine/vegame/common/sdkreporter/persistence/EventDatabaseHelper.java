/*
 * Opens one shared SQLite file for event reports and reference-counts its connection, so
 * concurrent users share a single handle. getInstance creates the helper once under INSTANCE_LOCK.
 * Each getReadableDatabase or getWritableDatabase call increments refCount and must be matched by
 * one release, which closes the database when the count falls to zero. The table name carries the
 * schema version, so an upgrade or downgrade creates the table for the new version and drops the
 * old one rather than migrating its rows.
 */
package com.volcengine.vegame.common.sdkreporter.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
    public static EventDatabaseHelper instance;
    public static final Object INSTANCE_LOCK;
    public SQLiteDatabase database;
    public int refCount;
    public final Object lock;
    public final int version;

    static {
        INSTANCE_LOCK = new Object();
    }

    /**
     * Versions 2 and below use a seven-column layout, and later versions add a failedCodes TEXT
     * column; "if not exists" makes repeated calls harmless.
     */
    public static void createTable(SQLiteDatabase writableDatabase, int version) {
        String execSQL;
        if (version <= 2) {
            execSQL = String.format("CREATE TABLE if not exists %s (%s INTEGER PRIMARY KEY,%s TEXT,%s TEXT,%s BLOB,%s INT8,%s INT,%s INT8)",
                    tableName(version),
                    "id",
                    "uuid",
                    "eventName",
                    "content",
                    "priority",
                    "transmissionCount",
                    "typeId");
        } else {
            execSQL = String.format("CREATE TABLE if not exists %s (%s INTEGER PRIMARY KEY,%s TEXT,%s TEXT,%s BLOB,%s INT8,%s INT,%s TEXT,%s INT8)",
                    tableName(version),
                    "id",
                    "uuid",
                    "eventName",
                    "content",
                    "priority",
                    "transmissionCount",
                    "failedCodes",
                    "typeId");
        }
        writableDatabase.execSQL(execSQL);
    }

    public EventDatabaseHelper(Context context) {
        super(context, "cp_cg_event_report.db", null, 4);
        this.refCount = 0;
        this.lock = new Object();
        this.version = 4;
    }

    /**
     * Only the first call's context is used; later calls get the same helper whatever context they
     * pass.
     */
    public static EventDatabaseHelper getInstance(Context context) {
        synchronized (EventDatabaseHelper.INSTANCE_LOCK) {
            EventDatabaseHelper instance;
            if ((instance = EventDatabaseHelper.instance) == null) {
                instance = new EventDatabaseHelper(context);
                EventDatabaseHelper.instance = instance;
            }
            return instance;
        }
    }

    /**
     * Example: 1 or 2 give SQLiteEventPersistence, and 4 gives SQLiteEventPersistence_4.
     */
    public static String tableName(int n) {
        if (n <= 2) {
            return "SQLiteEventPersistence";
        }
        return "SQLiteEventPersistence_" + n;
    }

    // closes the shared database once the last user has released it
    public void release() {
        // A failure while closing is swallowed and the handle is still cleared, so a later get
        // call at refCount 0 opens it again.
        synchronized (this.lock) {
            --this.refCount;
            if (this.refCount <= 0) {
                try {
                    this.database.close();
                } catch (Throwable t) {
                }
                this.database = null;
            }
        }
    }

    @Override
    public final SQLiteDatabase getReadableDatabase() {
        // Only a caller at refCount 0 opens the database; later callers receive the same handle,
        // and a null result leaves refCount unchanged.
        synchronized (this.lock) {
            if (this.refCount == 0) {
                this.database = super.getReadableDatabase();
            }
            if (this.database == null)
                return null;
            ++this.refCount;
            return this.database;
        }
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        // Same counting as getReadableDatabase; if a handle is already open, it is returned as is,
        // whichever method opened it.
        synchronized (this.lock) {
            if (this.refCount == 0) {
                this.database = super.getWritableDatabase();
            }
            if (this.database == null)
                return null;
            ++this.refCount;
            return this.database;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A fresh database gets only the table for version 4.
        createTable(sqLiteDatabase, this.version);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        createTable(sqLiteDatabase, newVersion);
        sqLiteDatabase.execSQL("drop table if exists " + tableName(oldVersion));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The new table is created before the old one is dropped, and no rows are copied between
        // them.
        createTable(sqLiteDatabase, newVersion);
        sqLiteDatabase.execSQL("drop table if exists " + tableName(oldVersion));
    }
}
