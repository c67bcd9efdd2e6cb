/*
 * Holds the two lists as given; the tests pass null for either to mean no entries of that kind.
 */
package com.belbeno.winacl;

/**
 * A plain security descriptor made of a discretionary and a system ACL, either of which may be null.
 */
public class WinSD implements IWinSD {

	private final IWinACL m_discretionaryACL;
	private final IWinACL m_systemACL;

	public WinSD(IWinACL discretionaryACL, IWinACL systemACL) {
		m_discretionaryACL = discretionaryACL;
		m_systemACL = systemACL;
	}

	public IWinACL getDiscretionaryACL() {
		return m_discretionaryACL;
	}

	public IWinACL getSystemACL() {
		return m_systemACL;
	}

}
