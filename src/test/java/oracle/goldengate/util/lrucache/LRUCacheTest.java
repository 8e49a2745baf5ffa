/*
 * Tests LRUCache, which holds up to a given number of entries in memory and keeps the rest out of
 * memory, so size can exceed inMemorySize. Reading an entry that is out of memory brings it back
 * in and pushes another out. The statistics count these moves.
 */
package oracle.goldengate.util.lrucache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class LRUCacheTest {

	@Test
	public void keepsTheRecentEntriesInMemoryAndSpillsTheRestToDisk() throws Exception {
		LRUCache<String, String> cache = new LRUCache<String, String>(2);
		try {
			cache.put("a", "1");
			cache.put("b", "2");
			cache.put("c", "3");
			assertEquals(3, cache.size());
			// Capacity 2 with three puts leaves one entry out of memory.
			assertEquals(2, cache.inMemorySize());
			assertTrue(cache.containsKey("a"));
			// containsKey above did not move anything. Putting c evicted a (1). Reading a promotes
			// it and evicts b, reading b evicts c, and reading c evicts a. That gives three
			// promotions and four evictions.
			assertEquals("1", cache.get("a"));
			assertEquals("2", cache.get("b"));
			assertEquals("3", cache.get("c"));
			String stats = cache.getStats();
			assertTrue(stats, stats.contains("Total Evictions ......... 4"));
			assertTrue(stats, stats.contains("Total Promotions ........ 3"));
			assertTrue(stats, stats.contains("Total Puts .............. 3"));

			Map<String, String> seen = new HashMap<String, String>();
			// Iteration covers entries both in and out of memory, matching keySet.
			for (Iterator<LRUCacheEntrySet<String, String>> it = cache.iterator(); it.hasNext();) {
				Map.Entry<String, String> e = it.next();
				seen.put(e.getKey(), e.getValue());
			}
			assertEquals(3, seen.size());
			assertEquals("1", seen.get("a"));
			assertEquals(cache.keySet(), seen.keySet());

			cache.remove("b");
			assertFalse(cache.containsKey("b"));
			cache.clear();
			assertTrue(cache.isEmpty());
			// The cache stays usable after clear.
			cache.put("d", "4");
			assertEquals("4", cache.get("d"));
		} finally {
			cache.close();
		}
	}

	@Test
	public void reputtingAKeyThatIsOnDiskKeepsOneCopy() throws Exception {
		LRUCache<String, String> cache = new LRUCache<String, String>(1);
		try {
			cache.put("a", "old");
			cache.put("b", "2");
			// "a" is out of memory when it is put again; a size of 2 shows the old entry was
			// replaced, and one remove drops it completely.
			cache.put("a", "new");
			assertEquals(2, cache.size());
			assertEquals("new", cache.get("a"));
			cache.remove("a");
			assertNull(cache.get("a"));
			assertEquals(1, cache.size());
		} finally {
			cache.close();
		}
	}
}
