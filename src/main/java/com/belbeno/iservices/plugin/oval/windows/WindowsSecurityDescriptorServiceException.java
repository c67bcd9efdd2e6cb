/*
 * Checked exception raised by WindowsSecurityDescriptorService when collecting rights, audit
 * permissions or group members fails.
 */
package com.belbeno.iservices.plugin.oval.windows;

public class WindowsSecurityDescriptorServiceException extends Exception {

	/**
	 * Wraps the underlying IOException, SIDParseException or ValueTestException so callers keep
	 * its cause.
	 */
	public WindowsSecurityDescriptorServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public WindowsSecurityDescriptorServiceException(String message) {
		super(message);
	}

}
