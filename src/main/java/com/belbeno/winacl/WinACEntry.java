/*
 * Stores type, flags, mask and trustee as given and returns them unchanged; nothing is checked or
 * copied.
 */
package com.belbeno.winacl;

/**
 * A plain access control entry.
 */
public class WinACEntry implements IWinACEntry {

	private final byte m_type;
	private final int m_flags;
	private final int m_accessRights;
	private final IWinSID m_trustee;

	/**
	 * Argument order is type, flags, mask, trustee: (byte) 2, 0xC0, 0x10000 audits delete on both
	 * success and failure.
	 */
	public WinACEntry(byte type, int flags, int accessRights, IWinSID trustee) {
		m_type = type;
		m_flags = flags;
		m_accessRights = accessRights;
		m_trustee = trustee;
	}

	public IWinSID getTrustee() {
		return m_trustee;
	}

	public byte getACEType() {
		return m_type;
	}

	public int getACEFlags() {
		return m_flags;
	}

	public int getAccessRights() {
		return m_accessRights;
	}

}
