/*
 * Gives each key its own ReentrantLock, made on demand in a map guarded by synchronized(mLocks).
 * users counts holds and waiters, so an entry is removed only when nobody needs it. A thread never
 * ends up waiting on a lock that was already dropped from the map.
 */
package com.torvero.yst.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutual exclusion per key. lock is reentrant and not interruptible. unlock by a thread that does
 * not hold the key does nothing. A key's entry is dropped once no thread holds or waits on it.
 */
public class KeyedLock<K> {

	private static class Entry {
		final ReentrantLock lock = new ReentrantLock();
		/** Holds (counting re-entries) plus waiters. */
		int users;
	}

	private final Map<K, Entry> mLocks = new HashMap<K, Entry>();

	public KeyedLock() {
	}

	public void lock(K key) {
		Entry entry;
		synchronized (mLocks) {
			entry = mLocks.get(key);
			if (entry == null) {
				entry = new Entry();
				mLocks.put(key, entry);
			}
			// Counted before blocking and inside the map lock, so the holder's unlock cannot
			// remove the entry this thread is about to wait on.
			entry.users++;
		}
		// Blocks outside the map lock, so waiting on one key does not stall other keys.
		entry.lock.lock();
	}

	public void unlock(K key) {
		synchronized (mLocks) {
			Entry entry = mLocks.get(key);
			if (entry == null || !entry.lock.isHeldByCurrentThread()) return;
			entry.lock.unlock();
			// Example: a thread holding the key twice while a second thread waits gives users 3;
			// it reaches 0 only after the last unlock by the last user.
			entry.users--;
			if (entry.users == 0) {
				mLocks.remove(key);
			}
		}
	}
}
