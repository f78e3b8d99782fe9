package com.lanvebex.cv.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Makes a fixed time interval scheduler update this cache automatically.
 * 
 * 1) cache.get() computes the value on a miss,
 * regardless of background scheduler.
 * 2) cache.get() places entry at the head of the list
 * whenever called.
 *
 * @param <K> cache entry key type
 * @param <V> cache entry value type (must implement {@link ICanBeObsolete})
 */
public abstract class AutoUpdatingLRUCache<K, V extends ICanBeObsolete> 
									implements Runnable {
	/**
	 * Each instance has its own scheduler, so resetScheduler shuts down and replaces only the one
	 * refreshing this cache.
	 */
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scFuture = null;
	
	private int capacity;
	private Map<K,Node<K,V>> map;
	private Node<K,V> head;
	private Node<K,V> tail;
	
	private class Node<K1,V1> {
		K1 key;
		V1 value;
		boolean deleted;
		Node<K1,V1> prev;
		Node<K1,V1> next;
		
		Node(K1 k, V1 v) {
			key = k;
			value = v;
		}
	}

	private int nExceptions = 0;
	private boolean logExceptions = true;
	public static final int MAX_EXCEPTIONS = 200;
	
	public final long updateRateInSecs;
	public final long delayBeforeStart;
	private final Logger logger;
	
	protected AutoUpdatingLRUCache(int capacity, long updateRateInSecs, 
			long delayBeforeStart, Logger logger) {
		this.logger = logger;
		this.capacity = capacity;
		map = new ConcurrentHashMap<K,Node<K,V>>();
		
		// Sentinel head and tail nodes let add and remove skip null checks. Real entries always
		// sit between them, the most recently used next to head.
		head = new Node<K,V>(null, null);
		tail = new Node<K,V>(null, null);
		head.next = tail;
		tail.prev = head; // doubly-linked
		
		this.updateRateInSecs = updateRateInSecs;
		this.delayBeforeStart = delayBeforeStart;
		ensureInit();
	}
	
	/** Make sure there is a scheduler running updating 
	 * this cache regularly */
	public void ensureInit() {
		// The future completes only if the task was cancelled or a run threw past its catch.
		if (scheduler == null || scFuture == null || scFuture.isDone())
			resetScheduler();		
	}
	
	@Override
	public synchronized String toString() { // for debugging
		StringBuilder sb = new StringBuilder("head->");
		Node<K,V> p = head;
		while (p.next != tail) {
			p = p.next;
			sb.append(p.key).append("->");
		}
		sb.append("tail");
		return sb.toString();
	}
	
	private void resetScheduler() {
		logger.info("Resetting scheduler...");
		if (scheduler != null) {
			try { // eventually kill the old one
				scheduler.shutdown();
				// Waits at most 10 s for a running refresh to finish before the scheduler is
				// replaced.
				if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
					logger.warn("Scheduler took more than 10 secs to stop !");
				}
			} catch (InterruptedException e) {
				logger.warn("Scheduler interrupted while waiting for stop !", e);
			}
		}
		scheduler = Executors.newScheduledThreadPool(1);
		scFuture = scheduler.scheduleWithFixedDelay(this, delayBeforeStart,
						updateRateInSecs, TimeUnit.SECONDS);
		nExceptions = 0;
		logExceptions = true;
	}
	
	private void handleEx(Exception e) {
		if(logExceptions) {
			logger.error("Failed to update cache :", e);
		} else {
			logger.error("Failed to update cache, not logging exception");
		}
		// After MAX_EXCEPTIONS (200) failures, stack traces stop being logged until resetScheduler
		// clears the counter. Each later failure logs one line.
		if (logExceptions && ++nExceptions >= MAX_EXCEPTIONS) {
			logger.error("Exception logging disabled due to too many exceptions.", e);
			logExceptions = false;
		}
	}
	
	@Override
	public void run() {
		try {
			if (map.size() == 0) { // nothing to refresh yet
				return;
			}
			// Each tick refreshes the least recently used entry and moves it to the head, so
			// successive ticks walk through the entries from oldest to newest.
			final Node<K,V> lru = tail.prev;
			if (lru == head) return;
			// This runs outside the lock so a slow computation does not block get(). The node may
			// be evicted meanwhile, hence the deleted check under the lock.
			final V cs = computeCacheValue(lru.key, true);
			synchronized (AutoUpdatingLRUCache.class) {
				if (lru.deleted) return;
				if (cs != null) {
					lru.value = cs;
					update(lru); // from tail to head
				}
			}
		} catch (Exception e) {
			handleEx(e);
		}
	}
	
	protected abstract V computeCacheValue(K key, boolean update);

	/** Gets the entry from the cache safely */
	public V get(K key) {
		synchronized (AutoUpdatingLRUCache.class) {
			Node<K,V> node = map.get(key);
			try {
				boolean isNew = node == null,
						obsolete = !isNew && node.value.isObsolete();
				
				if (isNew) {
					// A null result caches nothing, and get returns null; the next call computes
					// again.
					V cs = computeCacheValue(key, false);
					if (cs != null) {
						node = new Node<K,V>(key, cs);
						add(node);
						map.put(node.key, node);
	
						// With capacity 0 the new node is the only entry and is evicted at once,
						// but its value is still returned.
						if (map.size() > capacity) {
							Node<K,V> delete = tail.prev;
							remove(delete);
							map.remove(delete.key);
						}
					}
				} else if (obsolete) { // recompute the value
					V cs = computeCacheValue(key, false);
					if (cs != null) {
						node.value = cs;
						update(node);
					}
				} else {
					update(node); // wiser but not necessary
				}
			} catch (Exception e) {
				// Failures from computeCacheValue or isObsolete count toward the same limit as
				// scheduler failures.
				handleEx(e);
				return null;
			}
			return node == null ? null : node.value;
		}
	}
	
	private synchronized void update(Node<K,V> node){
		remove(node);
		add(node);
	}
	
	private synchronized void add(Node<K,V> node){
		Node<K,V> after = head.next;
		
		head.next = node;
		node.prev = head;
		
		node.next = after;
		after.prev = node;
		// Cleared here because update passes every moved node through remove first.
		node.deleted = false;
	}

	private synchronized void remove(Node<K,V> node) {
		Node<K,V> before = node.prev, after = node.next;
		
		before.next = after;
		after.prev = before;
		node.deleted = true;
	}
}
