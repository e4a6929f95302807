/*
 * Process-wide cache of SchoolBean by id. It is created lazily in a synchronized get() and uses a
 * concurrent map, so background loads and lookups can overlap.
 */
package com.cybetix.beans;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolManager {

	private static SchoolManager sInst = null;
	private final Map<String, SchoolBean> sc_map = new ConcurrentHashMap<String, SchoolBean>();

	public static synchronized SchoolManager get() {
		if (sInst == null) {
			sInst = new SchoolManager();
		}
		return sInst;
	}

	private SchoolManager() {
	}

	/**
	 * A later bean with the same id replaces the earlier one; a null id makes ConcurrentHashMap
	 * throw.
	 */
	public void addScholl(Collection<SchoolBean> schools) {
		if (schools == null) {
			return;
		}
		Iterator<SchoolBean> iter = schools.iterator();
		while (iter.hasNext()) {
			SchoolBean sb = iter.next();
			sc_map.put(sb.id, sb);
		}
	}

	/**
	 * Returns null for an unknown id; a null id throws.
	 */
	public SchoolBean getSchool(String id) {
		return sc_map.get(id);
	}
}
