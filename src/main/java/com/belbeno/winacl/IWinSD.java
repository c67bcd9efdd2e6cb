/*
 * Rights come from the discretionary list, audits from the system list.
 */
package com.belbeno.winacl;

/**
 * A security descriptor. Either list may be null when the descriptor holds none.
 */
public interface IWinSD {

	IWinACL getDiscretionaryACL();

	IWinACL getSystemACL();

}
