/*
 * In audit entries, flag 0x40 audits success and 0x80 failure, per the tests.
 */
package com.belbeno.winacl;

/**
 * An access control entry: its type (0 allowed, 1 denied, 2 system audit), its flags, its access
 * mask and the SID it applies to.
 */
public interface IWinACEntry {

	IWinSID getTrustee();

	byte getACEType();

	int getACEFlags();

	int getAccessRights();

}
