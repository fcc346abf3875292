/*
 * Static helpers that join collections into comma-separated text, test for null or empty, build
 * new lists, sets and single-entry maps, and compute a list difference.
 */
package com.cyderel.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CollectionUtil {

	
	
	public static <T> String toString(Collection<T> list) {
		return toString(list, null);
	}
	
	/**
	 * Returns null, not an empty string, for a null or empty collection. For example, [1, 2]
	 * becomes "1,2,", and the trailing comma is then removed. A null element with no function
	 * throws NullPointerException.
	 */
	public static <T> String toString(Collection<T> list, Function<T, String> f) {
		
		if(!CollectionUtil.isNullOrEmpty(list)) {
			StringBuilder sb = new StringBuilder();
			for(T s : list) {
				sb.append(f != null ? f.apply(s) : s.toString()).append(",");
			}
			return StringUtil.removeLastChar(sb).toString();
		}
		return null;
	}
	
	
	
	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.size() == 0;
	}
	
	
	public static <T> boolean isNullOrEmpty(T[] arr) {
		return arr == null || arr.length == 0;
	}
	
	
	/**
	 * Returns a new ArrayList on every call; a null or empty varargs array gives an empty list.
	 */
	@SafeVarargs
	public static <T> List<T> list(T... args) {
		
		List<T> list = new ArrayList<>();
		
		if(!(args == null || args.length == 0)){
			list.addAll(Arrays.asList(args));
		}
		
		return list;
	}
	
	
	@SafeVarargs
	public static <T> Set<T> set(T... args) {
		return hashSet(args);
	}
	
	@SafeVarargs
	public static <T> Set<T> hashSet(T... args) {
		
		Set<T> set = new HashSet<>();
		
		if(!(args == null || args.length == 0)){
			set.addAll(Arrays.asList(args));
		}
		
		return set;
	}
	
	
	public static <K, V> Map<K, V> map(K key, V val) {
		
		Map<K, V> map = new HashMap<>();
		map.put(key, val);
		return map;
		
	}
	
	
	/**
	 * Keeps coll1's order and duplicates. When coll2 is a list, each contains call is linear, so
	 * the cost grows as the product of both sizes.
	 */
	public static <T> List<T> minus(Collection<T> coll1, Collection<T> coll2) {
		Objects.requireNonNull(coll1, "first collection is null");
		Objects.requireNonNull(coll2, "second collection is null");
		
		
		return coll1
				.stream()
					.filter(v-> !coll2.contains(v))
					.collect(Collectors.toList());
	}
}
