/*
 * Holds a group's SID; with no equals or hashCode, two instances for one SID differ in sets.
 */
package com.belbeno.net.cifs;

/**
 * A group of the CIFS directory.
 */
public class CifsGroup {

	private final CifsSecurityIdentifier m_sid;

	public CifsGroup(CifsSecurityIdentifier sid) {
		m_sid = sid;
	}

	public CifsSecurityIdentifier getSID() {
		return m_sid;
	}

}
