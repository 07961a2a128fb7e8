/*
 * Coordinates a priority queue of EventRecord keys waiting to be sent with the EventDataLruCache
 * that holds their payloads and storage. enqueueEventData adds the record to the queue, puts the
 * payload in the cache and remembers records still flagged retryPending. dequeueEventData polls
 * the queue head and takes the payload from the cache, which reloads it from storage on a miss.
 * updatePersistenceIfNeed periodically writes the remembered records in one batch, then trims
 * storage back under the configured limit by dropping events from the queue head. initIfNeed
 * reloads stored normal events once, and destroy releases the cache and queue, after which several
 * methods return null, zero or -1.
 */
package com.volcengine.vegame.common.sdkreporter.cache;

import android.content.Context;

import com.volcengine.vegame.common.sdkreporter.LogUtils;
import com.volcengine.vegame.common.sdkreporter.SDKReporter;
import com.volcengine.vegame.common.sdkreporter.Utils;
import com.volcengine.vegame.common.sdkreporter.persistence.EventRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于管理待数据库存储和待发送的队列
 */
public class EventDataQueueController {

    private static final String TAG = "EventDataQueueController";
    //事件id，上报用。
    public final AtomicInteger EVENT_REPORT_ID = new AtomicInteger(1);
    //cache class
    private EventDataLruCache mEventDataLruCache;
    //待发送数据队列
    private PriorityQueue<EventRecord> mPendingTransmitEventQueue = new PriorityQueue<>();
    //待更新到持久化存储的事件集合
    private Set<EventRecord> mNeedUpdatePersistenceEvents = new HashSet<>();
    /**
     * Grows by content bits on enqueue and shrinks by each record's localId on dequeue and trim;
     * it is compared with 100 KB in updatePersistenceIfNeed.
     */
    private long mTotalQueueSizeInBits = 0L;
    //是否已经读取过持久化中的数据
    private boolean mInitialized = false;

    /**
     * Starts at 0, so the first updatePersistenceIfNeed call always flushes.
     */
    private long mLastUpdatePersistenceTime = 0L;

    //出队时在缓存和持久化中都取不到事件的次数
    public int mNotCreateFromPersistTotalCount = 0;
    //入队事件总数，包括所有优先级
    public int mTotalEnqueueNum = 0;
    //销毁时被清除的待发送事件数量
    public int mResetEventNum = 0;

    /**
     * 初始化：读取持久化中的事件，把普通事件放入待发送队列，删除其他类型的事件。
     */
    public void initIfNeed() {
        if (mInitialized) {
            return;
        }
        // The flag is set before loading, so a second call returns at once even if loading throws.
        mInitialized = true;
        mEventDataLruCache.init();
        long startInputCacheTime = System.currentTimeMillis();
        List<EventData> persistenceEventData = mEventDataLruCache.getAllEventDataInPersistence();
        ArrayList<EventData> invalidUnableUploadsType = new ArrayList<>();
        int sizeInBitsCount = 0;
        if (persistenceEventData != null && !persistenceEventData.isEmpty()) {
            for (EventData event : persistenceEventData) {
                if (event.type == EventData.EventType.EventType_Normal) {
                    // Each reloaded normal event gets a fresh id from EVENT_REPORT_ID, in the
                    // order the store returns them.
                    event.setSeq(EVENT_REPORT_ID.getAndIncrement(), true);
                    event.retryPending = false;
                    // addToCache is false, so the payload stays only in storage until the first
                    // dequeue loads it through the cache's create.
                    enqueueEventData(event, false);
                    sizeInBitsCount += event.getContentBits();
                } else {
                    invalidUnableUploadsType.add(event);
                }
            }
            // The stored total is reset to the normal events' sum alone, and the add count grows
            // by their number, e.g. 10 stored rows with 3 of another type adds 7.
            mEventDataLruCache.mTotalSizeInPersistenceInBits = sizeInBitsCount;
            mEventDataLruCache.mTotalAddPersistenceCount += persistenceEventData.size() - invalidUnableUploadsType.size();
            //清除掉无法上传的数据
            if (!invalidUnableUploadsType.isEmpty()) {
                // Rows of other types are deleted without touching the counters, because their
                // bits were left out of the total set just above.
                mEventDataLruCache.removePersistenceWithoutStatistics(invalidUnableUploadsType);
            }
        }
        long duration = System.currentTimeMillis() - startInputCacheTime;
        LogUtils.d(TAG, "the duration of initializing the controller is " + duration + "ms...");
        try {
            // Requests a collection after the reload's temporary lists; any throwable from it is
            // ignored.
            System.gc();
        } catch (Throwable e) {

        }
    }

    /**
     * 将事件入队到待发送数据队列
     * @param eventData
     */
    public int enqueueEventData(EventData eventData) {
        return enqueueEventData(eventData, true);
    }

    /**
     * 将事件入队到待发送数据队列
     * @return 队列已销毁时返回-1，否则返回0
     */
    private int enqueueEventData(EventData eventData, boolean addToCache) {
        EventRecord record = eventData.getSeqRecord();

        // After destroy the queue is null and the event is refused with -1.
        if (mPendingTransmitEventQueue == null) {
            return -1;
        }
        // PriorityQueue.add returns true unless it throws, so in practice every accepted record
        // adds its bits and counts as enqueued.
        boolean added = mPendingTransmitEventQueue.add(record);
        if (added) {
            mTotalQueueSizeInBits += eventData.getContentBits();
            mTotalEnqueueNum++;
        }
        if (addToCache) {
            mEventDataLruCache.put(record, eventData);
        }

        // Records still awaiting storage are remembered for the next updatePersistence batch.
        if (eventData.retryPending) {
            mNeedUpdatePersistenceEvents.add(eventData.getSeqRecord());
        }
        return 0;
    }

    /**
     * 从待发送数据队列中获取任务
     */
    public EventData dequeueEventData() {
        if (mPendingTransmitEventQueue == null) {
            return null;
        }
        //快速判断是否为空，空返回为空
        if (mPendingTransmitEventQueue.isEmpty()) {
            return null;
        }
        //将队列头部删除并返回
        EventRecord record = mPendingTransmitEventQueue.poll();
        if (record == null) {
            return null;
        }
        mTotalQueueSizeInBits -= record.localId;
        // get returns the cached payload or calls create, which reads storage; the remove that
        // follows reaches entryRemoved with evicted false, so the payload is not written back.
        EventData value = mEventDataLruCache.get(record);
        if (value != null) {
            mEventDataLruCache.remove(record);
            return value;
        }
        //缓存和持久化中都没有该事件
        mNotCreateFromPersistTotalCount++;
        return value;
    }

    public void addNeedUpdatePersistenceEventDataIfNeed(EventData eventData) {
        if (eventData == null) {
            return;
        }
        // Handshake and unsupported events are never marked for storage.
        if (true == eventData.retryPending && eventData.type != EventData.EventType.EventType_HandShake && eventData.type != EventData.EventType.EventType_UnSupport) {
            EventRecord record = eventData.getSeqRecord();
            mNeedUpdatePersistenceEvents.add(record);
        }
    }

    /**
     * 将等待更新持久化存储的数据集合统一更新到数据库
     */
    public void updatePersistence() {
        if (mEventDataLruCache == null) {
            return;
        }
        //等待更新的数据为空，直接返回。
        if (mNeedUpdatePersistenceEvents.isEmpty()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        int needUpdateSize = mNeedUpdatePersistenceEvents.size();
        // Lookups go through a snapshot copy, so they neither change LRU order nor call create for
        // records that have left the cache.
        Map<EventRecord, EventData> snapshot = mEventDataLruCache.snapshot();
        List<EventData> needUpdatEvents = null;
        //收集仍在缓存中且需要持久化的事件
        for (EventRecord record : mNeedUpdatePersistenceEvents) {
            EventData value = snapshot.get(record);
            // Marked records that were evicted, already stored, or are handshake or unsupported
            // types are skipped.
            if (value != null && value.retryPending && value.type != EventData.EventType.EventType_HandShake && value.type != EventData.EventType.EventType_UnSupport) {
                if (needUpdatEvents == null) {
                    needUpdatEvents = new ArrayList<>();
                }
                needUpdatEvents.add(value);
            }
        }
        long afterTime = System.currentTimeMillis();
        if (needUpdatEvents != null && !needUpdatEvents.isEmpty()) {
            EventData[] eventDataArray = needUpdatEvents.toArray(new EventData[0]);
            mEventDataLruCache.addOrUpdatePersistence(eventDataArray);
            // The set is cleared only when something was written; if every marked record was
            // skipped, its entries stay and are checked again on the next flush.
            mNeedUpdatePersistenceEvents.clear();
        }
        long endTime = System.currentTimeMillis();
        LogUtils.d(TAG, "[updatePersistence] the duration of finishing collecting is " + (afterTime - startTime) + "ms, the num of need be updated is " + (needUpdateSize));
        LogUtils.d(TAG, "[updatePersistence] the duration of finishing updating persistence is " + (endTime - afterTime) + "ms, the num of need be updated is " + (needUpdateSize));
    }


    public EventDataQueueController(Context context) {
        mEventDataLruCache = new EventDataLruCache(context);
    }


    public EventDataLruCache getLruCache() {
        return mEventDataLruCache;
    }

    public void trimPersistenceIfNeed() {
        if (mPendingTransmitEventQueue.isEmpty()) {
            return;
        }
        int maxPersistenceCacheSize = SDKReporter.sCurrentOption.maxPersistenceCacheSize;
        // Configured megabytes become bits through long arithmetic, e.g. 50 MB gives
        // 50*1024*1024*8 = 419430400 bits, which would overflow an int.
        long persistenceSizeInBits = (long) maxPersistenceCacheSize * 1024 * 1024 * 8;
        long currentSize = mEventDataLruCache.mTotalSizeInPersistenceInBits;
        LogUtils.i(TAG, "the current size in persistence is " + Utils.covertBitsToMB(currentSize) + "MB;");
        if (currentSize <= persistenceSizeInBits) {
            return;
        }
        int num = mPendingTransmitEventQueue.size();
        LogUtils.d(TAG, "start to trim the persistence data...");
        long start = System.currentTimeMillis();
        double thresholdRate = 0.9;
        int trimmingEventDataNum = 0;
        ArrayList<EventRecord> trimmingEventDatas = new ArrayList<>();
        long afterQueueTime = 0;
        //当前持久化大小，需裁剪到阈值的90%以下
        long totalTrimmingSize = currentSize;
        //首次减去目标大小，之后为每条被丢弃数据的大小
        long trimSize = (long) (persistenceSizeInBits * thresholdRate);
        // Example: limit 400 bits, stored 500. The target is 360, leaving 140; a record with
        // localId 100 is polled, leaving 40; one with localId 50 is polled, leaving -10, and the
        // loop stops with two records taken.
        while (true) {
            //减去被丢弃数据的大小，依次
            totalTrimmingSize -= trimSize;
            // num holds the size after the previous poll, so the loop also stops once the queue
            // has been emptied.
            if (totalTrimmingSize <= 0 || num <= 0) {
                break;
            }
            // Records come off the queue head in priority order, so the lowest-ordered pending
            // events are the ones discarded.
            EventRecord eventRecord = mPendingTransmitEventQueue.poll();
            num = mPendingTransmitEventQueue.size();
            if (eventRecord != null) {
                mTotalQueueSizeInBits -= eventRecord.localId;
                trimmingEventDatas.add(eventRecord);
                trimSize = eventRecord.localId;
            }
        }
        afterQueueTime = System.currentTimeMillis();
        LogUtils.d(TAG, "the duration of collecting event data is " + (afterQueueTime - start) + "ms...");
        // Payloads for the polled records are read from storage in one batch, then dropped, which
        // counts them, removes them from memory and deletes their rows.
        List<EventData> batchEventData = mEventDataLruCache.queryBatchEventDatas(trimmingEventDatas);
        long afterBatchQueryTime = System.currentTimeMillis();
        LogUtils.d(TAG, "the duration of batch querying is " + (afterBatchQueryTime - afterQueueTime) + "ms...");
        dropEvent(batchEventData);
        long afterDeleteTime = System.currentTimeMillis();
        LogUtils.d(TAG, "the duration of deleting the persistence records is " + (afterDeleteTime - afterBatchQueryTime) + "ms...");
        float totalTrimSize = Utils.covertBitsToMB(mEventDataLruCache.mTotalSizeInPersistenceInBits);
        trimmingEventDataNum = batchEventData.size();
        LogUtils.d(TAG, "the current size in persistence is " + totalTrimSize + "MB; the threshold is " + maxPersistenceCacheSize + "MB...");
        long end = System.currentTimeMillis();
        LogUtils.d(TAG, "finish to trimming the persistence data, the num of the trimming event data is " + trimmingEventDataNum + ", the duration is " + (end - start) + "ms...");
    }

    /**
     * 丢弃事件。
     *
     * @param eventData
     */
    public void dropEvent(EventData eventData) {
        if (eventData == null
                || mEventDataLruCache == null) {
            return;
        }
        // The cache counts the drop, removes the entry from memory and deletes its stored row.
        mEventDataLruCache.dropEvent(eventData);
    }

    /**
     * 批量丢弃事件
     */
    public void dropEvent(List<EventData> dropEvent) {
        if (dropEvent.isEmpty() || mEventDataLruCache == null) {
            return;
        }
        mEventDataLruCache.dropEvent(dropEvent);
    }

    /**
     * 销毁缓存并清空待发送队列
     */
    public void destroy() {
        if (mEventDataLruCache != null) {
            mEventDataLruCache.destroy();
            mEventDataLruCache = null;
        }
        if (mPendingTransmitEventQueue != null) {
            // The number of records still pending is kept in mResetEventNum before the queue is
            // released; getPendingEventDataNum then reports 0.
            mResetEventNum = mPendingTransmitEventQueue.size();
            mPendingTransmitEventQueue.clear();
            mPendingTransmitEventQueue = null;
        }
    }

    public int getPendingEventDataNum() {
        if (mPendingTransmitEventQueue == null) {
            return 0;
        }
        return mPendingTransmitEventQueue.size();
    }

    public boolean hasPendingEventData() {
        return getPendingEventDataNum() > 0;
    }

    /**
     * 当待发送队列大小达到100KB、数量达到20条或距上次更新已达500ms时，
     * 更新持久化并按需裁剪持久化数据
     */
    public void updatePersistenceIfNeed() {
        // Whichever trigger fires first resets the timer before the attempt, and any failure in
        // the flush or trim is logged and swallowed, so a failed attempt is retried only at the
        // next trigger.
        if (mTotalQueueSizeInBits >= 100 * 8 * 1024) {
            mLastUpdatePersistenceTime = System.currentTimeMillis();
            try {
                updatePersistence();
                trimPersistenceIfNeed();
            } catch (Throwable e) {
                LogUtils.e(TAG, "failed to updatePersistence...", e);
            }
        } else if (mPendingTransmitEventQueue.size() >= 20) {
            mLastUpdatePersistenceTime = System.currentTimeMillis();
            try {
                updatePersistence();
                trimPersistenceIfNeed();
            } catch (Throwable e) {
                LogUtils.e(TAG, "failed to updatePersistence...", e);
            }
        } else if (System.currentTimeMillis() - mLastUpdatePersistenceTime >= 500) {
            mLastUpdatePersistenceTime = System.currentTimeMillis();
            try {
                updatePersistence();
                trimPersistenceIfNeed();
            } catch (Throwable e) {
                LogUtils.e(TAG, "failed to updatePersistence...", e);
            }
        }
    }

    public JSONObject getDropInfo() {
        // Adds the pending queue length as cached to the cache's drop counts; returns null after
        // destroy or if JSON fails.
        JSONObject ret = mEventDataLruCache == null ? null : mEventDataLruCache.getDropInfo();
        if (ret == null) {
            return null;
        }
        try {
            ret.put("cached", mPendingTransmitEventQueue.size());
        } catch (JSONException e) {
            return null;
        }
        return ret;
    }

    public int resetDropInfo() {
        return mEventDataLruCache == null ? 0 : mEventDataLruCache.resetDropInfo();
    }

    public int getSequenceId() {
        return EVENT_REPORT_ID.getAndIncrement();
    }

    public void updateDropEventMetric(EventData eventData) {
        if (mEventDataLruCache == null) {
            return;
        }
        mEventDataLruCache.updateDropEventMetric(eventData);
    }

    public void removePersistence(EventData eventData) {
        if (eventData == null
                || mEventDataLruCache == null) {
            return;
        }
        mEventDataLruCache.removePersistence(eventData);
    }


    public float getPersistenceRate() {
        // Ratio of newly stored rows to enqueued events, e.g. 30 stored of 120 enqueued gives
        // 0.25; with nothing enqueued it reports 1.
        int mTotalAddPersistenceCount = mEventDataLruCache == null ? 0 : mEventDataLruCache.mTotalAddPersistenceCount;
        if (mTotalEnqueueNum == 0) {
            return 1.f;
        } else {
            return (float) mTotalAddPersistenceCount / mTotalEnqueueNum;
        }
    }

    public PriorityQueue<EventRecord> getPriorityQueue() {
        // The live queue is returned, so changes a caller makes affect what dequeue and trim see.
        return mPendingTransmitEventQueue;
    }

}
