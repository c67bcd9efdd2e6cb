/*
 * Entries come through an iterator, one pass at a time, in list order.
 */
package com.belbeno.winacl;

import java.util.Iterator;

/**
 * An access control list.
 */
public interface IWinACL {

	Iterator<IWinACEntry> getEntries();

}
