package ar.com.lorvabex.imageLoader;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps loaded images by file name. The loader threads put while the UI thread reads, so the map
 * is a concurrent one.
 */
public class Cache<K, V> {

	private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();

	public boolean contains(K key) {
		// A null key is reported as absent instead of reaching the map.
		return key != null && map.containsKey(key);
	}

	public V get(K key) {
		return key == null ? null : map.get(key);
	}

	/**
	 * ConcurrentHashMap rejects null keys and values, so both are dropped here.
	 */
	public void put(K key, V value) {
		if (key != null && value != null)
			map.put(key, value);
	}

	public void clear() {
		map.clear();
	}
}
