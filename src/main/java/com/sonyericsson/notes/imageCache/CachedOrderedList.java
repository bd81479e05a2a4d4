/*
 * Keeps values in a Hashtable and their keys in an ArrayList in insertion order, so entries are
 * found by key or by position and the oldest are trimmed first; all methods synchronize on the
 * instance to keep both collections in step.
 */
package com.sonyericsson.notes.imageCache;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This is a cache ordered list used for caching items. And it will remove
 * the oldest added items from beginning of list.
 */
public class CachedOrderedList<K, V> {
    private Hashtable<K, V> mValueTable = new Hashtable<K, V>();
    private ArrayList<K> mKeyList = new ArrayList<K>();
    private int mMaxSize = 20;
    public synchronized V getValue(K key) {
        return mValueTable.get(key);
    }
    /**
     * Re-adding a key removes it first, which moves it to the end. Trimming runs before the append
     * and stops at mMaxSize, so mMaxSize + 1 entries can remain: with 20, a 22nd distinct key
     * evicts the oldest and leaves 21.
     */
    public synchronized void addItem(K key, V value) {
        // check if exist
        remove(key);
        // remove first element if necessary
        while (mKeyList.size() > mMaxSize) {
            mValueTable.remove(mKeyList.remove(0));
        }
        // append
        mKeyList.add(key);
        mValueTable.put(key, value);
    }
    public synchronized int size() {
        return mKeyList.size();
    }
    public synchronized V remove(K key) {
        V removed = null;
        if (mKeyList.contains(key)) {
            mKeyList.remove(key);
            removed = mValueTable.remove(key);
        }
        return removed;
    }
    public synchronized V remove (int index) {
        return mValueTable.remove(mKeyList.remove(index));
    }
    public synchronized V get(int index) {
        return mValueTable.get(mKeyList.get(index));
    }
    public synchronized K getKey(int index) {
        return mKeyList.get(index);
    }
    public synchronized boolean containsKey(K key) {
        return mKeyList.contains(key);
    }
    /**
     * Scans all keys without stopping, so when several keys hold equal values the one added last
     * wins; null when no value matches.
     */
    public synchronized K getKey(V value) {
        K returnKey = null;
        if (mValueTable.containsValue(value)) {
            for (K key: mKeyList) {
                if (mValueTable.get(key).equals(value)) {
                    returnKey = key;
                }
            }
        }
        return returnKey;
    }
    public synchronized void setMaxSize(int maxSize) {
        // Limits of 5 or less are ignored and the current one, 20 by default, stays.
        if (maxSize > 5) {
            mMaxSize = maxSize;
        }
   }
    public synchronized void cleanup() {
        mValueTable.clear();
        mKeyList.clear();
    }
}
