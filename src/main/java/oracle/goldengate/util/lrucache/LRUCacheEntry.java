/*
 * A node of the recency list, holding a key, a value and links to newer (left) and older (right)
 * nodes.
 */
package oracle.goldengate.util.lrucache;

public class LRUCacheEntry<K, V> {
	public V value;
	public K key;
	public LRUCacheEntry<K, V> left, right;

	@Override
	public String toString() {
		return new StringBuilder().append("Key=").append(key).append(", Value=").append(value).toString();
	}
}
