/*
 * Checked exception with a message only, thrown for malformed SID text.
 */
package com.belbeno.winacl;

/**
 * Thrown when a text is not a SID of the form {@code S-R-A(-S)*}.
 */
public class SIDParseException extends Exception {

	public SIDParseException(String message) {
		super(message);
	}

}
