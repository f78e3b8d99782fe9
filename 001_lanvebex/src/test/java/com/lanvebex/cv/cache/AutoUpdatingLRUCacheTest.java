/*
 * Exercises an LRU cache subclass that computes a value on a miss through computeCacheValue,
 * evicts the least recently used key once its capacity is passed, recomputes values that report
 * themselves obsolete, and lets a scheduler refresh stored entries by calling computeCacheValue
 * with update set to true. The test subclass counts only the computations made on a miss, so each
 * computed text carries its sequence number. It also opens a latch on the first scheduled refresh,
 * which lets the second test wait for it.
 */
package com.lanvebex.cv.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class AutoUpdatingLRUCacheTest {

	/**
	 * Holds a flag the test flips by hand to make the cache treat the value as obsolete on its
	 * next lookup.
	 */
	static class Value implements ICanBeObsolete {
		final String text;
		boolean obsolete;

		Value(String text) {
			this.text = text;
		}

		@Override
		public boolean isObsolete() {
			return obsolete;
		}
	}

	/** The way its callers use the cache: a subclass that computes the value of a key. */
	static class Cache extends AutoUpdatingLRUCache<String, Value> {
		/**
		 * Refresh calls return before this counter moves, so "a1" or "b4" tells how many
		 * computations on a miss have run so far.
		 */
		int computed = 0;
		final CountDownLatch refreshed = new CountDownLatch(1);

		Cache(int capacity, long rate, long delay) {
			super(capacity, rate, delay, LoggerFactory.getLogger(Cache.class));
		}

		@Override
		protected Value computeCacheValue(String key, boolean update) {
			if (update) {
				refreshed.countDown();
				return new Value(key + " refreshed");
			}
			computed++;
			if (key.equals("boom"))
				throw new IllegalStateException("boom");
			// "none" makes a null value and "boom" an exception, and both still advance the
			// counter.
			return key.equals("none") ? null : new Value(key + computed);
		}
	}

	@Test
	void computesOnMissEvictsTheLeastRecentlyUsedAndRecomputesObsoleteValues() {
		Cache cache = new Cache(2, 3600, 3600);
		Value a = cache.get("a");
		assertEquals("a1", a.text);
		assertSame(a, cache.get("a"));
		// Trace with capacity two: a gives a1, b gives b2, touching a makes b the oldest, so c
		// (c3) evicts b and the list, newest first, reads c then a.
		cache.get("b");
		cache.get("a");
		cache.get("c");
		assertEquals("head->c->a->tail", cache.toString());
		// The miss on b computes b4 and evicts a, which is now the oldest.
		assertEquals("b4", cache.get("b").text);
		assertEquals("head->b->c->tail", cache.toString());

		Value b = cache.get("b");
		b.obsolete = true;
		// The stored b4 reports itself obsolete, so the lookup computes b5 in its place.
		Value b2 = cache.get("b");
		assertNotSame(b, b2);
		assertEquals("b5", b2.text);

		assertNull(cache.get("none"));
		assertNull(cache.get("boom"));
		// Neither the null value nor the thrown exception reaches the list, which still holds only
		// b and c.
		assertEquals("head->b->c->tail", cache.toString());
	}

	@Test
	void theSchedulerRefreshesEntries() throws Exception {
		// Rate 1 and delay 0 let the scheduler start refreshing at once.
		Cache cache = new Cache(2, 1, 0);
		// a second cache leaves the refresh of the first one running
		new Cache(2, 1, 0);
		cache.get("a");
		assertTrue(cache.refreshed.await(10, TimeUnit.SECONDS));
		// The latch opens inside computeCacheValue, before the refreshed value is stored, so the
		// test polls up to 100 times at 50 ms.
		for (int i = 0; i < 100 && !cache.get("a").text.equals("a refreshed"); i++)
			Thread.sleep(50);
		assertEquals("a refreshed", cache.get("a").text);
	}
}
