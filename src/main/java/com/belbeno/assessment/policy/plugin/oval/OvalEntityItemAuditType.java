/*
 * Checks one right's bit against the success and failure audit masks and picks one of four audit
 * values.
 */
package com.belbeno.assessment.policy.plugin.oval;

/**
 * The OVAL audit values of a right: audited on success, on failure, on both or not at all.
 */
public enum OvalEntityItemAuditType {

	AUDIT_NONE, AUDIT_SUCCESS, AUDIT_FAILURE, AUDIT_SUCCESS_FAILURE;

	/**
	 * Picks the audit value of the right given by mask from the masks audited on success and on
	 * failure.
	 */
	public static OvalEntityItemAuditType getAuditPermissionType(int mask, int successMask, int failureMask) {
		// For mask 0x2 with success 0x1 and failure 0x2, only failure is set, giving
		// AUDIT_FAILURE.
		boolean success = (mask & successMask) != 0;
		boolean failure = (mask & failureMask) != 0;

		if (success && failure) {
			return AUDIT_SUCCESS_FAILURE;
		}
		if (success) {
			return AUDIT_SUCCESS;
		}
		return failure ? AUDIT_FAILURE : AUDIT_NONE;
	}

	/**
	 * @return the OVAL name of this value.
	 */
	public String getAuditName() {
		// The constant names are the output text, so renaming one changes results.
		return name();
	}

}
