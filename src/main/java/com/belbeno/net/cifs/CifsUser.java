/*
 * Holds a user's SID; with no equals or hashCode, two instances for one SID differ in sets.
 */
package com.belbeno.net.cifs;

/**
 * A user of the CIFS directory.
 */
public class CifsUser {

	private final CifsSecurityIdentifier m_sid;

	public CifsUser(CifsSecurityIdentifier sid) {
		m_sid = sid;
	}

	public CifsSecurityIdentifier getSID() {
		return m_sid;
	}

}
