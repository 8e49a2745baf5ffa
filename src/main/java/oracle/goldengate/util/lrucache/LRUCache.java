/*
 * A map that keeps up to a limit of entries in memory and moves the least recently used ones to a
 * temporary file. Memory entries are in hotMap and in a doubly linked list running from start
 * (most recent) to end (least recent). Spilled keys are in diskMap with byte offsets into an
 * append-only RandomAccessFile. put moves end to disk when memory is full. get on a spilled key
 * reads it back and puts it again, which can push another entry out. The instance is also its own
 * iterator over a key snapshot taken by iterator(). After close, most methods throw until clear
 * opens a new file.
 */
package oracle.goldengate.util.lrucache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import oracle.goldengate.util.GGException;

/**
 * Each key is held in at most one of hotMap and diskMap: eviction moves it from hot to disk, and
 * put or promotion removes the disk mapping.
 */
public class LRUCache<K extends Serializable, V extends Serializable>
		implements Closeable, Iterator<LRUCacheEntrySet<K, V>>, Map<K, V> {
	protected HashMap<K, LRUCacheEntry<K, V>> hotMap;
	protected HashMap<K, Long> diskMap;
	private LRUCacheEntry<K, V> start, end;
	/**
	 * With a limit of 0, the first put evicts nothing and later puts evict, so one entry stays in
	 * memory.
	 */
	private int limitSize = 4;
	private File file;
	private RandomAccessFile raf;
	/**
	 * Records are only appended, so space held by promoted or overwritten values stays in the file
	 * until clear.
	 */
	private long writePointer;
	private String fileName;
	private boolean fileClosed = false;

	private boolean debug = false;

	// Statistics
	private long numGets = 0;
	private long numPuts = 0;
	private long numEvictions = 0;
	private long numPromotions = 0;
	private long readTime = 0;
	private long writeTime = 0;
	private long fileReads = 0;
	private long fileWrites = 0;
	private long bytesRead = 0;
	private long bytesWritten = 0;

	// Iteration
	private List<K> iteratorList = new ArrayList<K>();
	private int iteratorPosition = 0;

	public LRUCache(int limitSize) {
		this.limitSize = limitSize;
		// Half the limit is only the initial capacity; the maps grow as needed.
		this.hotMap = new HashMap<K, LRUCacheEntry<K, V>>(limitSize / 2);
		this.diskMap = new HashMap<K, Long>(limitSize / 2);

	}

	public LRUCache(int limitSize, Map<K, V> operationMap) {
		this(limitSize);
		if (operationMap != null) {
			putAll(operationMap);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");

		numGets++;
		if (hotMap.containsKey(key)) {

			LRUCacheEntry<K, V> entry = this.hotMap.get(key);
			// A hit moves the entry to the head of the recency list.
			removeNode(entry);
			addAtTop(entry);
			return entry.value;
		} else {
			Long position = this.diskMap.get(key);
			if (position != null) {
				numPromotions++;
				debug("Promoting Key " + key);
				V value = null;
				try {
					value = readElement(position);
				} catch (IOException e) {
					throw new GGException(e.getMessage(), e);
				}
				this.diskMap.remove(key);
				// Re-putting places the value at the head and may evict end. The put counter is
				// decremented so a promotion is not counted as a put.
				put((K) key, value);
				numPuts--;
				return value;
			}
			return null;
		}
	}

	@Override
	public V put(K key, V value) {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		numPuts++;
		// An existing in-memory key gets its value replaced and moves to the head; nothing is
		// evicted.
		if (this.hotMap.containsKey(key)) {

			LRUCacheEntry<K, V> entry = this.hotMap.get(key);
			entry.value = value;
			removeNode(entry);
			addAtTop(entry);
		} else {
			// A key whose value is on disk now lives in memory only.
			this.diskMap.remove(key);
			LRUCacheEntry<K, V> newnode = new LRUCacheEntry<K, V>();
			newnode.left = null;
			newnode.right = null;
			newnode.value = value;
			newnode.key = key;
			int size = hotMap.size();
			// The size > 0 guard keeps a non-positive limit from evicting when end is still null.
			if (size >= this.limitSize && size > 0) {
				debug("Evicting " + end);
				numEvictions++;
				// The entry is written to disk before removeNode moves end to its left neighbour.
				// If the write fails, the key has already left hotMap but is still linked in the
				// list.
				this.hotMap.remove(end.key);
				try {
					evictNode(end);
				} catch (IOException e) {
					throw new GGException(e.getMessage(), e);
				}
				removeNode(end);
				addAtTop(newnode);
			} else {
				addAtTop(newnode);
			}
			// The new node is registered after the eviction, so it can never be the node evicted.
			this.hotMap.put(key, newnode);
		}
		// Returns the value just stored.
		return value;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Entries go in the source map's iteration order, so later ones end up nearer the head.
		m.forEach(this::put);
	}

	@Override
	public V remove(Object key) {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		// A spilled key loses only its offset; its bytes stay in the file.
		LRUCacheEntry<K, V> ent = hotMap.remove(key);
		if (ent != null) {
			removeNode(ent);
		} else {
			diskMap.remove(key);
		}
		return null;
	}

	@Override
	public Set<K> keySet() {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		Set<K> ret = new HashSet<K>();
		ret.addAll(hotMap.keySet());
		ret.addAll(diskMap.keySet());
		return ret;
	}

	@Override
	public Collection<V> values() {
		throw new GGException("Function LRUCache::values is not implemented");
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		throw new GGException("Function LRUCache::entrySet is not implemented");
	}

	/**
	 * Links node as the new head, and also as end when the list was empty.
	 */
	private void addAtTop(LRUCacheEntry<K, V> node) {
		node.right = start;
		node.left = null;

		if (start != null)
			start.left = node;

		start = node;
		if (end == null) {
			end = start;
		}
	}

	/**
	 * Patches neighbours or start/end around node but leaves node's own links, which addAtTop
	 * overwrites.
	 */
	private void removeNode(LRUCacheEntry<K, V> node) {
		if (node.left != null) {
			node.left.right = node.right;
		} else {
			start = node.right;
		}

		if (node.right != null) {
			node.right.left = node.left;
		} else {
			end = node.left;
		}

	}

	private void evictNode(LRUCacheEntry<K, V> node) throws IOException {

		if (this.raf == null) {
			initFile();
		}

		// Only the value is written; the key stays in diskMap with the returned offset.
		long position = this.writeElement(node.value);
		this.diskMap.put(node.key, position);
	}

	@SuppressWarnings("unchecked")
	private V readElement(long pos) throws IOException {
		debug("Reading value at offset " + pos);
		long start = System.nanoTime();
		// Record layout: a 4-byte length from writeInt, then the serialized bytes.
		this.raf.seek(pos);
		int len = this.raf.readInt();
		byte[] inbuff = new byte[len];
		// A short read of the record throws rather than deserialising partial data.
		if (raf.read(inbuff) != len)
			throw new IOException("Expected read length does not match.");

		ByteArrayInputStream bais = new ByteArrayInputStream(inbuff);
		ObjectInputStream ois = new ObjectInputStream(bais);
		V ret;
		try {
			ret = (V) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Expected Class Object does not match ");
		}
		readTime += System.nanoTime() - start;
		// The extra 4 counts the length prefix.
		bytesRead += 4 + len;
		fileReads++;
		return ret;

	}

	private long writeElement(V value) throws IOException {
		long position = writePointer;
		long start = System.nanoTime();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(value);
		byte[] buff = baos.toByteArray();
		// The seek is needed because reads move the shared file pointer away from the append
		// position.
		this.raf.seek(writePointer);
		this.raf.writeInt(buff.length);
		this.raf.write(buff);
		this.writePointer = raf.getFilePointer();
		debug("Writing value " + value + " at offset " + position);
		writeTime += System.nanoTime() - start;
		bytesWritten += 4 + buff.length;
		fileWrites++;
		return position;
	}

	private void initFile() throws IOException {
		// The random name gives each cache its own file; deleteOnExit covers a file that close
		// never deletes.
		this.fileName = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator")
				+ UUID.randomUUID().toString() + ".dat";
		this.file = new File(fileName);
		file.deleteOnExit();
		debug("Opening File " + file.getAbsolutePath());
		this.raf = new RandomAccessFile(file, "rw");
		this.raf.setLength(0);
		this.writePointer = 0;

	}

	@Override
	public void clear() {
		this.hotMap.clear();
		this.diskMap.clear();
		this.start = null;
		this.end = null;
		this.numGets = 0;
		this.numPuts = 0;
		this.numEvictions = 0;
		this.numPromotions = 0;
		this.readTime = 0;
		this.writeTime = 0;
		this.fileReads = 0;
		this.fileWrites = 0;
		this.bytesRead = 0;
		this.bytesWritten = 0;
		this.iteratorList.clear();
		iteratorPosition = 0;
		// Closing and then resetting fileClosed before initFile is what makes a closed cache
		// usable again after clear.
		try {
			this.close();
			this.fileClosed = false;
			initFile();
		} catch (IOException e) {
			throw new GGException(e.getMessage(), e);
		}
	}

	@Override
	public int size() {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		return hotMap.size() + diskMap.size();
	}

	@Override
	public boolean isEmpty() {
		// Unlike size, this does not check whether the cache is closed.
		if (this.diskMap.isEmpty() && this.hotMap.isEmpty())
			return true;
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		throw new GGException("Function LRUCache::containsValue is not implemented");
	}

	public int inMemorySize() {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		return this.hotMap.size();
	}

	@Override
	public boolean containsKey(Object key) {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		if (this.hotMap.containsKey(key))
			return true;
		return this.diskMap.containsKey(key);

	}

	@Override
	public boolean hasNext() {
		// Walks the key snapshot from iterator(), so keys added later are not visited.
		if (iteratorPosition < iteratorList.size())
			return true;
		return false;
	}

	@Override
	public LRUCacheEntrySet<K, V> next() {
		if (iteratorPosition >= iteratorList.size()) {
			throw new NoSuchElementException("No More Elements");
		}
		K key = iteratorList.get(iteratorPosition++);
		V value = null;
		LRUCacheEntry<K, V> ent = this.hotMap.get(key);
		if (ent != null) {
			value = ent.value;
		} else {
			// A key in neither map was removed after the snapshot. Disk values are read without
			// promotion, so iteration leaves recency unchanged.
			Long pos = this.diskMap.get(key);
			if (pos == null)
				throw new ConcurrentModificationException("Disk Mapping Missing");
			try {
				value = readElement(pos);
			} catch (IOException e) {
				throw new RuntimeException("IO Exception iterating LRUCache", e);
			}
		}
		return new LRUCacheEntrySet<K, V>(key, value);
	}

	@Override
	public void close() throws IOException {

		// A second close is a no-op.
		if (fileClosed)
			return;
		this.fileClosed = true;
		if (this.raf != null) {
			debug("Closing and Deleting File");
			this.raf.close();
			this.file.delete();
		}
	}

	public Iterator<LRUCacheEntrySet<K, V>> iterator() {
		if (fileClosed)
			throw new IllegalStateException("LRU Cache has been closed");
		// Iteration state is shared, so calling iterator again restarts any iteration in progress.
		iteratorPosition = 0;
		iteratorList.clear();
		iteratorList.addAll(keySet());
		return this;
	}

	public String getStats() {
		StringBuilder sb = new StringBuilder();
		sb.append("Statistics:\n");
		sb.append("\tTotal Gets .............. ").append(this.numGets).append("\n");
		sb.append("\tTotal Puts .............. ").append(this.numPuts).append("\n");
		sb.append("\tTotal Evictions ......... ").append(this.numEvictions).append("\n");
		sb.append("\tTotal Promotions ........ ").append(this.numPromotions).append("\n");
		sb.append("\tTotal File Reads ........ ").append(this.fileReads).append("\n");
		// Times are kept in nanoseconds and reported in milliseconds.
		sb.append("\tTotal Read Time ......... ").append(this.readTime / 1000000).append("ms\n");
		sb.append("\tTotal Bytes Read ........ ").append(this.bytesRead).append("\n");
		sb.append("\tTotal File Writes ....... ").append(this.fileWrites).append("\n");
		sb.append("\tTotal Write Time ........ ").append(this.writeTime / 1000000).append("ms\n");
		sb.append("\tTotal Bytes Written ..... ").append(this.bytesWritten).append("\n");
		if (this.file != null)
			sb.append("\tTotal Disk Bytes ........ ").append(this.file.length()).append("\n");
		// size and inMemorySize throw once closed, so getStats does too.
		sb.append("\tTotal Elements .......... ").append(this.size()).append("\n");
		sb.append("\tElements in Memory ...... ").append(this.inMemorySize()).append("\n");
		sb.append("\tElements on Disk ........ ").append(this.diskMap.size()).append("\n");
		return sb.toString();
	}

	private void debug(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public void setDebug(boolean val) {
		this.debug = val;
	}

}
