/*
 * Checks SID text once when the object is built and from then on stands for that text. Equality
 * and hashing use only the text, so a directory SID finds ACL trustees of other IWinSID types in
 * hash maps.
 */
package com.belbeno.net.cifs;

import com.belbeno.winacl.IWinSID;
import com.belbeno.winacl.SIDParseException;

import java.util.regex.Pattern;

/**
 * A SID as the CIFS directory names it. It is equal to any {@link IWinSID} with the same text, so
 * ACL trustees and directory SIDs can be compared and kept in the same hash sets.
 */
public class CifsSecurityIdentifier implements IWinSID {

	/** Revision, identifier authority and any number of sub-authorities, all decimal. */
	private static final Pattern SID_PATTERN = Pattern.compile("S-\\d+-\\d+(-\\d+)*");

	private final String m_text;

	/**
	 * @param text
	 *            the SID text, {@code S-R-A(-S)*}
	 * @throws SIDParseException
	 *             if the text is not of that form
	 */
	public CifsSecurityIdentifier(String text) throws SIDParseException {
		// "S-1" fails for lack of an authority and "S-1-5-32-" for its trailing dash; the match is
		// case-sensitive, so "s-1-5-32" fails too.
		if (text == null || !SID_PATTERN.matcher(text).matches()) {
			throw new SIDParseException("Not a SID: " + text);
		}
		m_text = text;
	}

	/**
	 * Copies the given SID through its text.
	 */
	public CifsSecurityIdentifier(IWinSID sid) throws SIDParseException {
		// A SID whose toString is not SID text throws SIDParseException here.
		this(sid.toString());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IWinSID && m_text.equals(other.toString());
	}

	@Override
	public int hashCode() {
		return m_text.hashCode();
	}

	@Override
	public String toString() {
		return m_text;
	}

}
