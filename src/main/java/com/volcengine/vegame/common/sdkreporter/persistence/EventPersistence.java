/*
 * Storage contract for event records: events are added or updated singly or in batches, which
 * return long ids, and are looked up or removed by keys of type T or by local id; init and destroy
 * do nothing unless overridden.
 */
package com.volcengine.vegame.common.sdkreporter.persistence;

import com.volcengine.vegame.common.sdkreporter.cache.EventData;

import java.util.List;

public interface EventPersistence<T> {

    default void init() {

    }

    default void destroy() {
    }

    long[] addOrUpdatePersistenceHolder(EventData[] eventData);

    long addOrUpdatePersistenceHolder(EventData eventData);

    void removePersistenceHolder(T[] t);

    void removePersistenceHolder(long localId);

    EventData queryEventDataInPersistence(T t);

    List<EventData> queryEventDataListInPersistence(T[] t);

    List<EventData> queryAllEventDataInPersistence();

}
