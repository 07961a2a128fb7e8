/*
 * Keeps event payloads in an in-memory android.util.LruCache keyed by EventRecord, capped by
 * payload bytes, and mirrors them to an EventPersistence store. A miss in get falls through create
 * to a storage lookup. An entry squeezed out for space while still flagged retryPending is written
 * to storage in entryRemoved, so it survives eviction. The add and remove paths keep a running bit
 * total of stored events and a count of new rows, and the drop paths keep the drop counters behind
 * getDropInfo. init must run before storage queries, and after destroy the methods that check for
 * a missing store return early or empty.
 */
package com.volcengine.vegame.common.sdkreporter.cache;

import android.content.Context;
import android.util.LruCache;

import com.volcengine.vegame.common.sdkreporter.persistence.EventPersistence;
import com.volcengine.vegame.common.sdkreporter.persistence.EventRecord;
import com.volcengine.vegame.common.sdkreporter.persistence.UniqueId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于管理本地上报事件缓存的控制类
 */
public class EventDataLruCache extends LruCache<EventRecord, EventData> {
    private static final String TAG = "EventDataLruCache";
    //这个lru缓存是为了缓存事件的内存结构内容，缓存大小定为500K
    public static final int MAX_MEMORY_CACHE_SIZE = 500 * 1024;
    //被LRU淘汰时仍未持久化、因此在淘汰时写入持久化的事件数量
    private int mEvictedEventDataNumWithNotPersistence = 0;
    //持久化中的事件总大小（bit），新增持久化时增加，删除时减少
    public long mTotalSizeInPersistenceInBits = 0L;
    //新增持久化的事件数量，用于计算持久化比例
    public int mTotalAddPersistenceCount = 0;
    //丢弃事件的总数，包括正常事件和高优事件
    public int mTotalDropCount = 0;
    //仅丢弃高优先级事件的数量
    private int mTotalDropHighEventCount = 0;
    //持久化管理器
    private EventPersistence<UniqueId> mPersistence;

    /**
     * 缓存未命中时从持久化中读取事件
     */
    @Override
    public EventData create(EventRecord key) {
        // LruCache calls this from get when the key is absent; returning null adds nothing to the
        // cache and makes get return null, which the queue controller counts as an event found
        // nowhere.
        if (mPersistence == null) {
            return null;
        }
        System.currentTimeMillis();
        EventData seed = mPersistence.queryEventDataInPersistence(key.uuid);
        if (seed != null) {
            // The reloaded event is given the key's priority through setSeq and marked as not
            // needing a write, since it was just read back from storage.
            seed.setSeq(key.priority, true);
            seed.retryPending = false;
        }
        return seed;
    }

    /**
     * 条目被移除后的处理：因空间不足被淘汰且仍需持久化的事件写入持久化
     *
     * @param evicted  true表示因为需要空间被挤出，false表示用户显示移除或者同一个键被放入了不同值
     * @param key
     * @param oldValue 被回收的旧值
     * @param newValue 替换旧值的新值，可能为null
     */
    @Override
    public void entryRemoved(boolean evicted, EventRecord key, EventData oldValue, EventData newValue) {
        // Only space evictions matter here; an explicit remove or a put that replaces a value
        // leaves storage alone, so dropEvent's remove never re-persists the event it is
        // discarding.
        if (evicted) {
            if (null == oldValue) {
                return;
            }
            // An evicted event still marked retryPending, with a status other than 3, would leave
            // memory without a stored copy, so it is counted and written out.
            if (oldValue.retryPending && oldValue.status != 3) {
                mEvictedEventDataNumWithNotPersistence++;
                addOrUpdatePersistence(oldValue);
            }
        }
    }

    /**
     * 计算每个条目的大小（字节）
     *
     * @param key 键
     * @param value 值
     */
    @Override
    public int sizeOf(EventRecord key, EventData value) {
        // Size is content bits divided by 8 with integer truncation, e.g. 8195 bits counts as 1024
        // bytes, so the 500 KB cap is measured in payload bytes.
        int contentBits = value.getContentBits();
        return contentBits / 8;
    }

    public EventDataLruCache(Context context) {
        super(MAX_MEMORY_CACHE_SIZE);
        mPersistence = new SQLiteEventPersistence(context);
    }

    /**
     * 持久化数据的添加和更新处理
     *
     * @param eventData
     */
    public void addOrUpdatePersistence(EventData eventData) {
        if (mPersistence == null) {
            return;
        }
        System.currentTimeMillis();
        // The store returns the row key, and a primaryKey of -1 marks an event never stored; size
        // and count grow only on the first insert with a positive key, so updating an existing row
        // leaves the totals unchanged.
        long key = mPersistence.addOrUpdatePersistenceHolder(eventData);
        if (eventData.primaryKey == -1L && key > 0L) {
            this.mTotalSizeInPersistenceInBits += eventData.getContentBits();
            this.mTotalAddPersistenceCount++;
        }
        // The returned key is written back whatever its value, and retryPending is cleared so
        // later flushes skip this event.
        eventData.primaryKey = key;
        eventData.retryPending = false;
    }

    /**
     * 持久化数据的添加和更新处理
     * @param eventData
     */
    public void addOrUpdatePersistence(EventData[] eventData) {
        if (mPersistence == null) {
            return;
        }
        // Keys are matched to events by position. A null or empty result records nothing, so
        // totals and flags stay as they were and the events remain pending.
        long[] keys = mPersistence.addOrUpdatePersistenceHolder(eventData);
        if (keys == null || keys.length == 0) {
            return;
        }
        // keys[i] belongs to eventData[i], so the store must return no more keys than events
        // given.
        for (int i = 0; i < keys.length; i++) {
            EventData data = eventData[i];
            if (data == null) {
                continue;
            }
            long key = keys[i];
            if (data.primaryKey == -1L && key > 0L) {
                this.mTotalSizeInPersistenceInBits += data.getContentBits();
                this.mTotalAddPersistenceCount++;
            }
            data.primaryKey = key;
            data.retryPending = false;
        }
    }

    /**
     * 存储数据 的删除处理
     * @param eventDatas
     */
    private void removePersistence(List<EventData> eventDatas) {
        if (mPersistence == null || eventDatas.isEmpty()) {
            return;
        }
        // Only stored events (with a primary key) had their size added, so only theirs is
        // subtracted.
        int sizeBits = 0;
        int index = 0;
        UniqueId[] unique = new UniqueId[eventDatas.size()];
        for (EventData eventData : eventDatas) {
            unique[index] = eventData.getSeqRecord().uuid;
            if (eventData.primaryKey != -1L) sizeBits += eventData.getContentBits();
            index++;
        }
        mPersistence.removePersistenceHolder(unique);
        mTotalSizeInPersistenceInBits -= sizeBits;
    }

    /**
     * 持久化数据的删除处理
     *
     * @param data
     */
    public void removePersistence(EventData data) {
        // An event never stored has no row and no size in the total.
        if (mPersistence == null || data.primaryKey == -1L) {
            return;
        }
        // Single deletes go by primary key rather than by UniqueId, and the event's content bits
        // come off the running total.
        mPersistence.removePersistenceHolder(data.primaryKey);
        mTotalSizeInPersistenceInBits -= data.getContentBits();
    }

    /**
     * 销毁持久化管理器
     */
    public void destroy() {
        if (mPersistence != null) {
            // The store is nulled so that later calls which check it become no-ops.
            mPersistence.destroy();
            mPersistence = null;
        }
    }

    /**
     * 更新事件丢弃数。
     *
     * @param eventData
     */
    public void updateDropEventMetric(EventData eventData) {
        mTotalDropCount++;
        // Priority 9 and above counts as high; getDropInfo reports normal drops as total minus
        // high, e.g. 7 drops with 2 high gives high_drop 2 and normal_drop 5.
        if (eventData.priority >= 9) {
            mTotalDropHighEventCount++;
        }
    }

    /**
     * 丢弃事件。
     * @param eventData
     */
    public void dropEvent(EventData eventData) {
        if (eventData == null) {
            return;
        }
        updateDropEventMetric(eventData);
        // remove reaches entryRemoved with evicted false, so the event is not written back just
        // before its row is deleted.
        remove(eventData.getSeqRecord());
        removePersistence(eventData);
    }

    public void dropEvent(List<EventData> dropEvent) {
        if (dropEvent.isEmpty()) {
            return;
        }
        // Each event is counted and removed from memory one at a time, then all rows are deleted
        // in a single batch call.
        for (EventData eventData : dropEvent) {
            updateDropEventMetric(eventData);
            remove(eventData.getSeqRecord());
        }
        removePersistence(dropEvent);
    }

    public List<EventData> getAllEventDataInPersistence() {
        return mPersistence.queryAllEventDataInPersistence();
    }

    /**
     * 获取本地丢弃的NORMAL和HIGH的数据统计
     */
    public JSONObject getDropInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("high_drop", mTotalDropHighEventCount)
                    .put("normal_drop", mTotalDropCount - mTotalDropHighEventCount);
        } catch (JSONException e) {
            return null;
        }
        return object;
    }

    /**
     * 重置本地丢弃的统计
     * @return 重置前的丢弃总数
     */
    public int resetDropInfo() {
        // The total is returned before both counters are cleared, so one call both reads the count
        // and starts a fresh one.
        int preDrop = mTotalDropCount;
        mTotalDropCount = 0;
        mTotalDropHighEventCount = 0;
        return preDrop;
    }

    public void init() {
        // Must come before any query; the controller calls it before loading all stored events.
        mPersistence.init();
    }

    /**
     * 从持久化中批量查询事件
     * @param records
     */
    public List<EventData> queryBatchEventDatas(List<EventRecord> records) {
        if (mPersistence == null || records.isEmpty()) {
            return new ArrayList<>();
        }
        int index = 0;
        // A null record leaves a null slot in its place, so the id array keeps the list's length
        // and order.
        UniqueId[] idArray = new UniqueId[records.size()];
        for (EventRecord record : records) {
            if (record != null) {
                idArray[index] = record.uuid;
            }
            index++;
        }
        return mPersistence.queryEventDataListInPersistence(idArray);
    }

    /**
     * 从持久缓存中删除事件,不修改统计计数
     * @param records
     */
    public void removePersistenceWithoutStatistics(List<EventData> records) {
        // Used for rows whose sizes were never added to mTotalSizeInPersistenceInBits, so nothing
        // is subtracted and no count changes.
        if (mPersistence == null || records.isEmpty()) {
            return;
        }
        int index = 0;
        UniqueId[] idArray = new UniqueId[records.size()];
        for (EventData data : records) {
            idArray[index] = data.getSeqRecord().uuid;
            index++;
        }
        mPersistence.removePersistenceHolder(idArray);
    }
}
