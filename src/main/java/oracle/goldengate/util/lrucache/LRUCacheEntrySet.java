package oracle.goldengate.util.lrucache;

import java.util.AbstractMap;

/**
 * One key and value returned while iterating an {@link LRUCache}.
 */
public class LRUCacheEntrySet<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {
	private static final long serialVersionUID = 1L;

	/**
	 * The entry is immutable: setValue throws UnsupportedOperationException.
	 */
	public LRUCacheEntrySet(K key, V value) {
		super(key, value);
	}
}
