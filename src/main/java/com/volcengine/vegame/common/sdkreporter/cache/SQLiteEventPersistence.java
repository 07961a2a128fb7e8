/*
 * Stores reporter events in an SQLite table, one row per event keyed by a numeric id, with the
 * uuid kept as text in the form "mostSigBits_leastSigBits" and the event type kept as its enum
 * ordinal. init must run before any write, because it seeds the id generator that new rows draw
 * from. A write first binds a supplier for each column to the event in the shared column map, then
 * either compares it with the stored copy and writes only the changed columns, or writes every
 * column. Reads turn cursor rows back into events and delete rows that cannot be rebuilt. Each
 * database access gets the helper singleton and calls its release afterwards.
 */
package com.volcengine.vegame.common.sdkreporter.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.volcengine.vegame.common.sdkreporter.EventTransmissionResult;
import com.volcengine.vegame.common.sdkreporter.LogUtils;
import com.volcengine.vegame.common.sdkreporter.persistence.EventDatabaseHelper;
import com.volcengine.vegame.common.sdkreporter.persistence.EventPersistence;
import com.volcengine.vegame.common.sdkreporter.persistence.UniqueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SQLite implementation for event report persistence.
 */
class SQLiteEventPersistence implements EventPersistence<UniqueId> {
    private static final String TAG = "SQLiteEventPersistence";
    private static final String UUID_SEPARATOR = "_";
    /**
     * Null until init runs. It gives ids to events whose primaryKey is -1, and getAndIncrement
     * hands out the current value before advancing it, so a seed of 42 gives the first new row 42
     * and the next one 43.
     */
    private AtomicLong ID_GENERATOR;

    /**
     * Maps each column name to a supplier that reads that column from the event most recently
     * passed to bindDBTableColValueByEventData. The id column is not in it, because the id is
     * added to the values separately.
     */
    private final Map<String, ValueSupplier> DB_TABLE_ALL_COL_NAMES = new HashMap<>();

    public static final String DB_NAME = "cp_cg_event_report.db";

    public static final String DB_TABLE_ID_COL_NAME = "id";

    public static final String DB_TABLE_UUID_COL_NAME = "uuid";

    public static final String DB_TABLE_EVENT_NAME_COL_NAME = "eventName";

    public static final String DB_TABLE_CONTENT_COL_NAME = "content";

    public static final String DB_TABLE_PRIORITY_COL_NAME = "priority";

    public static final String DB_TABLE_TRANSMISSION_NUM_COL_NAME = "transmissionCount";

    public static final String DB_TABLE_FAILED_CODES_COL_NAME = "failedCodes";

    public static final String DB_TABLE_TYPE_ID_COL_NAME = "typeId";

    private final Context mContext;

    /**
     * A deferred getter, so that a column's value is read only when that column is actually
     * written.
     */
    public interface ValueSupplier {
        Object getValue();
    }

    public SQLiteEventPersistence(Context context) {
        this.mContext = context;
    }

    @Override
    public void init() {
        // The generator starts one past the largest stored id. It starts at 1 when the table is
        // empty, cannot be read, or the query throws.
        long primaryKey = queryLatestPrimaryKey();
        LogUtils.d(TAG, "the latest primary key is " + primaryKey);
        this.ID_GENERATOR = new AtomicLong(primaryKey);
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns null when no column changed, which tells callers to skip the write. With no existing
     * record, every bound column is written. Otherwise only failedCodes, transmissionCount and
     * content are compared, so uuid, eventName, priority and typeId are never rewritten for a
     * stored record.
     */
    private ContentValues getContentValuesByEventData(EventData existingData, EventData newData) {
        // for the convenience of adding table column,
        // we also bind table columns to the object attributes.
        this.bindDBTableColValueByEventData(newData);

        Set<String> changedColNames = new HashSet<>();
        if (null == existingData) {
            changedColNames.addAll(DB_TABLE_ALL_COL_NAMES.keySet());
        }
        else {
            for (String colName : DB_TABLE_ALL_COL_NAMES.keySet()) {
                switch (colName) {
                    case DB_TABLE_FAILED_CODES_COL_NAME:
                        if (!TextUtils.equals(existingData.getFailedCodesStr(), newData.getFailedCodesStr())) {
                            changedColNames.add(colName);
                        }
                        break;
                    case DB_TABLE_TRANSMISSION_NUM_COL_NAME:
                        if (existingData.transmissionCount != newData.transmissionCount) {
                            changedColNames.add(colName);
                        }
                        break;
                    case DB_TABLE_CONTENT_COL_NAME:
                        // Content counts as unchanged when both arrays are null. It counts as
                        // changed when only one is null or the lengths differ, or else at the
                        // first differing byte; that inner break leaves only the for loop, and the
                        // break after it leaves the switch.
                        byte[] _content = existingData.content;
                        byte[] newContent = newData.content;
                        if (_content == null && newContent == null) {
                            break;
                        }
                        if (_content == null || newContent == null || _content.length != newContent.length) {
                            changedColNames.add(colName);
                            break;
                        }
                        for (int i = 0; i < _content.length; i++) {
                            if (_content[i] != newContent[i]) {
                                changedColNames.add(colName);
                                break;
                            }
                        }
                        break;
                    default:
                        // Nothing to do.
                        break;
                }
            }
        }

        if (changedColNames.isEmpty()) return null;

        ContentValues contentValues = fillContentValueByChangedColValueType(changedColNames);

        // An id of -1 means the event has never been stored, so a fresh id comes from the
        // generator. The event's own primaryKey field is not changed here; the id reaches the
        // caller only through the returned values.
        long primaryKey = newData.primaryKey;
        if (primaryKey == -1) {
            // generate primary key.
            primaryKey = ID_GENERATOR.getAndIncrement();
            contentValues.put(DB_TABLE_ID_COL_NAME, primaryKey);
        }
        else {
            contentValues.put(DB_TABLE_ID_COL_NAME, primaryKey);
        }

        return contentValues;
    }

    /**
     * bind all field of table to the related field of EventData object, if there is
     * a field added to table, a corresponding entry for it should be added here.
     */
    private void bindDBTableColValueByEventData(final EventData eventData) {
        // Clearing the map first means no supplier from an earlier event can linger.
        DB_TABLE_ALL_COL_NAMES.clear();

        // Each lambda captures eventData and is evaluated only during the fill. The type goes in
        // as the enum itself and is stored later as its ordinal.
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_UUID_COL_NAME, eventData::getUuid);
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_EVENT_NAME_COL_NAME, () -> eventData.getEventName());
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_CONTENT_COL_NAME, () -> eventData.getContent());
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_PRIORITY_COL_NAME, () -> eventData.getPriority());
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_TRANSMISSION_NUM_COL_NAME, () -> eventData.getTransmissionCount());
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_FAILED_CODES_COL_NAME, () -> eventData.getFailedCodesStr());
        DB_TABLE_ALL_COL_NAMES.put(DB_TABLE_TYPE_ID_COL_NAME, () -> eventData.getType());
    }

    private long queryLatestPrimaryKey() {
        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (null == database) return 1;
            Cursor cursor = database.rawQuery(
                    "select max(" + DB_TABLE_ID_COL_NAME + ") as id from "
                            + EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version), new String[]{});
            if (null != cursor && cursor.getCount() > 0) {
                long id;
                if (cursor.moveToNext()) {
                    // max(id) gives one row, and the next id is that value plus one, so a largest
                    // stored id of 41 seeds the generator with 42.
                    id = cursor.getLong(cursor.getColumnIndex(DB_TABLE_ID_COL_NAME)) + 1;
                }
                else {
                    id = 1;
                }
                cursor.close();
                return id;
            }
            else {
                if (null != cursor) {
                    cursor.close();
                }
                return 1;
            }
        } catch (Throwable throwable) {
            // Nothing to do.
        }
        finally {
            // The finally block runs on every path out of the try, including the early return when
            // no database is available.
            EventDatabaseHelper.getInstance(mContext).release();
        }

        // Reached only after an exception inside the try.
        return 1;
    }

    @Override
    public long addOrUpdatePersistenceHolder(EventData eventData) {
        // null eventData will be ignored.
        if (null == eventData) return -1;

        boolean isNewRecord = true;
        UniqueId uuid = eventData.uuid;
        EventData existingEventData = null;
        // The stored copy is looked up by uuid only when the event already has a key. If that
        // lookup finds nothing, the event is inserted again under the key it already has, since
        // getContentValuesByEventData keeps any key other than -1.
        if (eventData.primaryKey != -1) {
            existingEventData = queryEventDataInPersistence(uuid);
            if (null != existingEventData) isNewRecord = false;
        }
        ContentValues contentValues = getContentValuesByEventData(existingEventData, eventData);

        // With nothing changed, the existing key is returned and the database is not touched.
        if (null == contentValues) return eventData.primaryKey;

        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            if (null == database) return eventData.primaryKey;

            long effectiveId = -1;
            if (isNewRecord) {
                effectiveId = database.insert(
                        EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version), null, contentValues);
                // Android's insert returns -1 on failure. On success its result is replaced with
                // the id value that was just written, so the caller gets the id this class
                // assigned.
                if (effectiveId != -1) {
                    // update the effective Id.
                    effectiveId = contentValues.getAsLong(DB_TABLE_ID_COL_NAME);
                }
            }
            else {
                // The update matches on the id, not the uuid. The number of affected rows is not
                // checked, and the event's key is returned either way.
                database.update(EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version), contentValues,
                        DB_TABLE_ID_COL_NAME + "=?", new String[]{"" + eventData.primaryKey});
                effectiveId = eventData.primaryKey;
            }

            return effectiveId;
        } catch (Throwable throwable) {
            // Nothing to do.
        }
        finally {
            EventDatabaseHelper.getInstance(mContext).release();
        }

        // -1 is returned only after an exception.
        return -1;
    }

    @Override
    public long[] addOrUpdatePersistenceHolder(EventData[] eventDatas) {
        if (eventDatas == null) return null;

        if (eventDatas.length == 0) return new long[0];

        SQLiteDatabase database = null;
        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            database = databaseHelper.getWritableDatabase();
            if (null == database) return null;
            database.beginTransaction();

            long[] primaryKeys = new long[eventDatas.length];
            int i = 0;
            while (i < eventDatas.length) {
                EventData eventData = eventDatas[i];

                if (eventData == null) {
                    primaryKeys[i] = -1;
                    i++;
                    continue;
                }

                // The existing record is passed as null on purpose, so every column bound for the
                // event goes into its values.
                EventData existingEventData = null;
                ContentValues contentValues = getContentValuesByEventData(existingEventData, eventData);

                if (null == contentValues) {
                    primaryKeys[i] = -1;
                }
                else {
                    // SQLite's replace inserts the row, or replaces the row it conflicts with on a
                    // unique constraint. On success the result is taken from the id value written,
                    // as in the single-event write.
                    long effectiveId = database.replace(
                            EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version), null, contentValues);
                    if (effectiveId != -1) {
                        // update the effective Id.
                        effectiveId = contentValues.getAsLong(DB_TABLE_ID_COL_NAME);
                    }
                    primaryKeys[i] = effectiveId;
                }

                i++;
            }

            // Success is marked only after the loop, so an exception on any element rolls back all
            // of the batch's earlier writes when endTransaction runs.
            database.setTransactionSuccessful();

            return primaryKeys;
        } catch (Throwable e) {
            // Nothing to do.
        }
        finally {
            if (null != database) {
                try {
                    // endTransaction commits or rolls back. It is guarded so that a failure there
                    // cannot escape the finally block before release runs.
                    database.endTransaction();
                } catch (Throwable e) {
                    // Nothing to do.
                }
            }

            EventDatabaseHelper.getInstance(mContext).release();
        }

        return null;
    }

    @Override
    public List<EventData> queryAllEventDataInPersistence() {
        // If an exception occurs, a new empty list is returned instead, and rows already read are
        // dropped.
        List<EventData> list = new ArrayList<>();
        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (null == database) return list;
            Cursor cursor = database.rawQuery(
                    "select * from " + EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version), new String[]{});
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // A row that cannot be rebuilt is deleted while it is being read and is left
                    // out of the result.
                    EventData eventData = readEventDataFromCursor(cursor);
                    if (null == eventData) continue;
                    list.add(eventData);
                }
                cursor.close();
            }
            else {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (Throwable throwable) {
            return new ArrayList<>();
        }
        finally {
            EventDatabaseHelper.getInstance(mContext).release();
        }

        return list;
    }

    /**
     * Rebuilds an event from the cursor's current row. The typeId ordinal indexes
     * EventType.values(), so a stored 2 gives EventType_Normal. An ordinal out of range leaves
     * EventType_UnSupport, which then marks the row invalid and gets it deleted.
     */
    private EventData readEventDataFromCursor(Cursor cursor) {
        Long id = readValueFromCursor(cursor, DB_TABLE_ID_COL_NAME, Long.class);
        String uuidStr = readValueFromCursor(cursor, DB_TABLE_UUID_COL_NAME, String.class);
        UniqueId uuid = covertStrToUUID(uuidStr);
        String eventName = readValueFromCursor(cursor, DB_TABLE_EVENT_NAME_COL_NAME, String.class);
        int typeId = readValueFromCursor(cursor, DB_TABLE_TYPE_ID_COL_NAME, Integer.class);
        EventData.EventType eventType = EventData.EventType.EventType_UnSupport;
        try {
            eventType = EventData.EventType.values()[typeId];
        } catch (Throwable e) {
            // Nothing to do.
        }
        byte[] content = readValueFromCursor(cursor, DB_TABLE_CONTENT_COL_NAME, byte[].class);

        // A row is invalid when its uuid does not parse, its name is empty, its content is null or
        // empty, or its type is unsupported.
        if (UniqueId.isInvalid(uuid)
                || TextUtils.isEmpty(eventName)
                || content == null
                || content.length == 0
                || eventType == EventData.EventType.EventType_UnSupport) {
            // if the persistence record is invalid, just remove it.
            removePersistenceHolder(id);

            return null;
        }

        EventData eventData = new EventData(uuid, eventName, content, eventType);
        if (id != null) eventData.primaryKey = id;

        Integer transNum = readValueFromCursor(cursor, DB_TABLE_TRANSMISSION_NUM_COL_NAME, Integer.class);
        eventData.transmissionCount = (transNum == null) ? 0 : transNum;

        String failedCodes = readValueFromCursor(cursor, DB_TABLE_FAILED_CODES_COL_NAME, String.class);
        if (TextUtils.isEmpty(failedCodes)) {
            eventData.failedCodes.clear();
        }
        else {
            // getFailedCodesStr writes each ordinal followed by a comma, and split drops the
            // trailing empty piece, so "1,3," gives "1" and "3". A piece that does not parse, or
            // whose ordinal is out of range, is skipped.
            String[] codes = failedCodes.split(",");
            final int len = codes.length;
            for (int i = 0; i < len; i++) {
                String s = codes[i];
                if (TextUtils.isEmpty(s)) continue;
                s = s.trim();
                try {
                    int ordinal = Integer.parseInt(s);
                    EventTransmissionResult.ResultCode resultCode = EventTransmissionResult.ResultCode.values()[ordinal];
                    eventData.failedCodes.add(resultCode);
                } catch (Throwable throwable) {
                    // nothing to do for this result code.
                }
            }
        }
        // reset the transmission count.
        eventData.transmissionCount = eventData.failedCodes.size();

        Integer priority = readValueFromCursor(cursor, DB_TABLE_PRIORITY_COL_NAME, Integer.class);
        eventData.priority = priority;

        return eventData;
    }

    /**
     * read value by column name from Cursor, if column doesn't exist,
     * then return null.
     *
     * the returned value type could be one of the following:
     *
     * 1. Long
     * 2. Integer
     * 3. byte[]
     * 4. String
     *
     */
    private <T> T readValueFromCursor(Cursor cursor, String colName, Class<T> valueClass) {
        // Returns null for bad arguments, a missing column, or a failed read. The final cast is
        // unchecked, so valueClass must match the type the caller expects.
        if (cursor == null || TextUtils.isEmpty(colName) || valueClass == null) return null;

        int colIndex = cursor.getColumnIndex(colName);
        if (colIndex == -1) return null;

        Object value = null;

        try {
            // Each branch boxes the primitive read, which is why the wrapper classes are compared
            // by identity here.
            if (valueClass == Long.class) {
                value = cursor.getLong(colIndex);
            }
            else if (valueClass == Integer.class) {
                value = cursor.getInt(colIndex);
            }
            else if (valueClass == byte[].class) {
                value = cursor.getBlob(colIndex);
            }
            else if (valueClass == String.class) {
                value = cursor.getString(colIndex);
            }
        } catch (Throwable throwable) {
            // Nothing to do.
        }

        return (T) value;
    }

    @Override
    public EventData queryEventDataInPersistence(UniqueId uuid) {
        EventData matchedEventData = null;
        // An invalid uuid returns null without querying.
        if (UniqueId.isInvalid(uuid)) return matchedEventData;

        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (null == database) return matchedEventData;
            String sql = "select * from " + EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version)
                    + " where " + DB_TABLE_UUID_COL_NAME + "=?";
            // The uuid is formatted the same way it was stored, so text equality finds the row.
            // Only the first matching row is read.
            Cursor cursor = database.rawQuery(sql, new String[]{"" + convertUUIDToStr(uuid)});
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst(); // move to the head of results.
                matchedEventData = readEventDataFromCursor(cursor);
                cursor.close();
            }
            else {
                if (null != cursor) cursor.close();
            }
        } catch (Throwable e) {
            // An exception gives null, the same as no match.
            return null;
        }
        finally {
            EventDatabaseHelper.getInstance(mContext).release();
        }

        return matchedEventData;
    }

    /** convert uuid list into query where case, the return value
     * should like following format:
     *
     * ("0000_0000","1111_1111","2222_2222","3333_3333",...)
     * */
    private String convertUUIDArrayToWhereCase(UniqueId[] uuidList) {
        // Invalid ids are skipped, and an empty string comes back when none are valid, which
        // callers treat as nothing to query. For two ids the result is ("1_2","3_4") once the
        // trailing comma is removed.
        StringBuffer sb = new StringBuffer("(");

        boolean shouldAppend = false;
        for (UniqueId uuid : uuidList) {
            if (UniqueId.isInvalid(uuid)) continue;
            shouldAppend = true;

            sb.append("\"").append(convertUUIDToStr(uuid)).append("\",");
        }

        if (!shouldAppend) return "";

        int len = sb.length();
        sb.delete(len-1, len);

        sb.append(")");

        return sb.toString();
    }

    private static String convertUUIDToStr(UniqueId uuid) {
        if (UniqueId.isInvalid(uuid)) return "";

        // mostSigBits -5 and leastSigBits 7 give "-5_7". A minus sign never collides with the
        // separator.
        return uuid.mostSigBits + UUID_SEPARATOR + uuid.leastSigBits;
    }

    private UniqueId covertStrToUUID(String uuid) {
        // An index of at most 0 rejects strings without the separator as well as strings that
        // start with it. Only the first two pieces of the split are parsed, so "-5_7" rebuilds the
        // same id.
        if (TextUtils.isEmpty(uuid) || uuid.indexOf(UUID_SEPARATOR) <= 0) return null;

        String[] bits = uuid.split(UUID_SEPARATOR);
        if (bits.length < 2) return null;

        try {
            long mostSigBits = Long.parseLong(bits[0]);
            long leastSigBits = Long.parseLong(bits[1]);
            return new UniqueId(mostSigBits, leastSigBits);
        } catch (Throwable e) {
            // nothing to do.
        }

        return null;
    }

    @Override
    public List<EventData> queryEventDataListInPersistence(UniqueId[] uuidList) {
        List<EventData> list = new ArrayList<>();
        // An empty array returns an empty list without touching the database.
        if (uuidList.length == 0) return list;

        String whereCase = convertUUIDArrayToWhereCase(uuidList);
        if (whereCase.isEmpty()) return list;

        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            if (null == database) return list;
            String sql = "select * from " + EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version)
                    + " where " + DB_TABLE_UUID_COL_NAME + " IN " + whereCase;
            // The uuid values are already written into the IN clause, so the query takes no
            // selection arguments.
            Cursor cursor = database.rawQuery(sql, null);
            if (null != cursor && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EventData eventData = readEventDataFromCursor(cursor);
                    if (null == eventData) continue;
                    list.add(eventData);
                }
                cursor.close();
            }
            else {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (Throwable throwable) {
            // Nothing to do.
        }
        finally {
            EventDatabaseHelper.getInstance(mContext).release();
        }

        return list;
    }

    /** fill the content value by the value type,
     * this method just add column which has been changed after query the
     * existing persistence record.
     *
     * the supported value type could be one of the following:
     *
     * 1. Long
     * 2. String
     * 3. Integer
     * 4. byte[]
     * 5. UniqueId
     * 6. Enum (stored by ordinal)
     *
     * a missing value is stored as null; if no value type above matched,
     * then ignore and do nothing.
    * */
    private ContentValues fillContentValueByChangedColValueType(Set<String> changedColNames) {
        // Converts each changed column's supplied value into a ContentValues entry. For example, a
        // transmission count of 3 stays an Integer, a UniqueId becomes its "most_least" text, and
        // an enum becomes its ordinal.
        ContentValues contentValues = new ContentValues();

        for (String colName : changedColNames) {
            ValueSupplier valueSupplier = DB_TABLE_ALL_COL_NAMES.get(colName);
            // A column without a supplier is treated like a null value and written as SQL NULL.
            Object value = valueSupplier == null ? null : valueSupplier.getValue();

            if (value == null) {
                contentValues.putNull(colName);
                continue;
            }

            if (value instanceof Long) {
                contentValues.put(colName, (Long)value);
            }
            else if (value instanceof String) {
                contentValues.put(colName, (String)value);
            }
            else if (value instanceof Integer) {
                contentValues.put(colName, (Integer)value);
            }
            else if (value instanceof byte[]) {
                contentValues.put(colName, (byte[])value);
            }
            else if (value instanceof UniqueId) {
                contentValues.put(colName, convertUUIDToStr((UniqueId) value));
            }
            else if (value instanceof Enum) {
                contentValues.put(colName, ((Enum)value).ordinal());
            }
        }

        return contentValues;
    }

    /**
     * remove EventData in persistence data store,
     *
     * @param priKey
     *
     * this param will be ignored if it's -1.
     *
     * */
    @Override
    public void removePersistenceHolder(long priKey) {
        try {
            // -1 marks an event that was never stored, so there is no row to delete.
            if (priKey == -1) return;

            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            if (null == database) return;

            String idStr = "" + priKey;
            database.delete(EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version),
                    DB_TABLE_ID_COL_NAME + "=?", new String[]{idStr});
        } catch (Throwable throwable) {
            // Nothing to do.
        }

        EventDatabaseHelper.getInstance(mContext).release();
    }

    @Override
    public void removePersistenceHolder(UniqueId[] uuidList) {
        // Deletes every row whose uuid is in the list. Invalid ids are skipped, and when none
        // remain nothing is deleted.
        if (uuidList.length == 0) return;

        String whereCase = convertUUIDArrayToWhereCase(uuidList);
        if (whereCase.isEmpty()) return;

        try {
            EventDatabaseHelper databaseHelper = EventDatabaseHelper.getInstance(mContext);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            if (null == database) return;
            database.delete(EventDatabaseHelper.tableName(EventDatabaseHelper.getInstance(mContext).version),
                    DB_TABLE_UUID_COL_NAME + " IN " + whereCase, null);
        } catch (Throwable throwable) {
            // Nothing to do.
        }

        EventDatabaseHelper.getInstance(mContext).release();
    }
}
