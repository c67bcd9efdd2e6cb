/*
 * Serves the constructor's entries through an iterator.
 */
package com.belbeno.winacl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A plain access control list holding the given entries in order; with none it is empty.
 */
public class WinACL implements IWinACL {

	private final List<IWinACEntry> m_entries;

	public WinACL(IWinACEntry... entries) {
		// Arrays.asList gives a fixed-size list over the varargs array; no arguments give an empty
		// list.
		m_entries = Arrays.asList(entries);
	}

	public Iterator<IWinACEntry> getEntries() {
		return m_entries.iterator();
	}

}
