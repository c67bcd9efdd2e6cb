package com.belbeno.iservices.plugin.oval.windows;

import com.belbeno.assessment.policy.plugin.oval.OvalEntityItemAuditType;
import com.belbeno.framework.plugin.vulnck.ValueTestException;
import com.belbeno.net.IService;
import com.belbeno.net.cifs.CifsGroup;
import com.belbeno.net.cifs.CifsSecurityIdentifier;
import com.belbeno.net.cifs.CifsUser;
import com.belbeno.net.cifs.ICifsUserAndGroupDirectory;
import com.belbeno.winacl.IWinACEntry;
import com.belbeno.winacl.IWinACL;
import com.belbeno.winacl.IWinSD;
import com.belbeno.winacl.IWinSID;
import com.belbeno.winacl.SIDParseException;
import com.belbeno.winacl.WinACEntry;
import com.belbeno.winacl.WinACL;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Base for services that turn a Windows security descriptor into per-SID rights or audit maps.
 * Subclasses decide how raw masks become named rights. Every SID known to the user and group
 * directory is evaluated, not just those named in the ACL.
 */
public abstract class WindowsSecurityDescriptorService implements IService {

	protected ICifsUserAndGroupDirectory m_userAndGroupService;

	private static final String SID_REV1_PREFIX = "S-1-";

	/**
	 * Number of rights slots per SID. It must equal the length of ACCESS_CONTROL_ENTRY_TYPE and
	 * ACCESS_CONTROL_ENTRY_FLAGS, which are indexed in parallel.
	 */
	private static final int ACCESS_RIGHTS_ARRAY_SIZE = 4;

	public WindowsSecurityDescriptorService(ICifsUserAndGroupDirectory userAndGroupService) {
		super();
		m_userAndGroupService = userAndGroupService;
	}
	
	/**
	 * Also closes the directory passed to the constructor.
	 */
	public void close() throws Throwable {
		m_userAndGroupService.close();
	}

	/**
	 * Collects and maps the access rights allowed by the access control entries
	 * within the given ACL, inspects to separate out group rights, and in both
	 * the group and user cases resolves these rights to actual user rights.
	 * 
	 * @param securityDescriptor
	 * @return {@code Map<IWinSID, Map<String, Boolean>>} containing the
	 *         collected access rights.
	 * @throws WindowsSecurityDescriptorServiceException
	 */
	protected Map<IWinSID, Map<String, Boolean>> getEffectiveRights(IWinSD securityDescriptor)
			throws WindowsSecurityDescriptorServiceException {
		Map<IWinSID, Map<String, Boolean>> sidToRightsMap = new HashMap<IWinSID, Map<String, Boolean>>();
		// A missing descriptor or DACL falls back to an empty ACL. The result is still not empty:
		// every directory user and group gets an entry, with all rights zero.
		IWinACL accessControlList = new WinACL();

		if (securityDescriptor != null) {
			IWinACL discretionaryAccessControlList = securityDescriptor.getDiscretionaryACL();
			if (discretionaryAccessControlList != null) {
				accessControlList = discretionaryAccessControlList;
			}
		}

		try {
			// These entries are synthetic, four per SID, already merged across group membership.
			// The subclass sees them rather than the raw ACEs.
			Set<IWinACEntry> accessControlEntries = getAccessControlEntries(accessControlList);
			Set<IWinSID> securityIdentifiers = buildSIDSet(accessControlEntries);

			/*
			 * for each security identifier, determine and collect its effective
			 * rights
			 */
			for (IWinSID securityIdentifier : securityIdentifiers) {
				Map<String, Boolean> collectedEffectiveRights = collectAccessRights(securityIdentifier,
						accessControlEntries);
				sidToRightsMap.put(securityIdentifier, collectedEffectiveRights);
			}
		} catch (ValueTestException | IOException | SIDParseException e) {
			throw new WindowsSecurityDescriptorServiceException("There was an error getting effective rights: ", e);
		}

		return sidToRightsMap;
	}

	/**
	 * Collects the audit permissions of the given security descriptor. The audit
	 * permissions are read from the System ACL
	 * 
	 * @param securityDescriptor
	 * @return The audit permissions as {@code Map<IWinSID, Map<String, String>>}
	 *         object containing the audit permissions.
	 * @throws WindowsSecurityDescriptorServiceException
	 */
	protected Map<IWinSID, Map<String, String>> getAuditPermissions(IWinSD securityDescriptor)
			throws WindowsSecurityDescriptorServiceException {
		Map<IWinSID, Map<String, String>> sidToRightsMap = new HashMap<IWinSID, Map<String, String>>();
		// This is the same fallback as for the DACL: no descriptor or no SACL yields zero audit
		// masks for every directory SID.
		IWinACL accessControlList = new WinACL();

		if (securityDescriptor != null) {
			IWinACL systemAccessControlList = securityDescriptor.getSystemACL();
			if (systemAccessControlList != null) {
				accessControlList = systemAccessControlList;
			}
		}

		try {
			Set<IWinACEntry> accessControlEntries = getAccessControlEntries(accessControlList);
			Set<IWinSID> securityIdentifiers = buildSIDSet(accessControlEntries);

			/*
			 * for each security identifier, determine and collect its audit
			 * permissions
			 */
			for (IWinSID securityIdentifier : securityIdentifiers) {
				Map<String, String> collectedAuditPermissions = collectAuditPermissions(securityIdentifier,
						accessControlEntries);
				sidToRightsMap.put(securityIdentifier, collectedAuditPermissions);
			}
		} catch (ValueTestException | IOException | SIDParseException e) {
			throw new WindowsSecurityDescriptorServiceException("There was an error getting effective rights: ", e);
		}

		return sidToRightsMap;
	}

	/**
	 * Returns the effective rights for the given security identifier
	 * 
	 * @param securityIdentifier
	 *            The security identifier to resolve
	 * @param sidToRightsMap
	 *            A map containing all the SID to rights mappings
	 * @param includeGroup
	 *            True to include group SIDs, false otherwise
	 * @param resolveGroup
	 *            True to resolve group SIDs, false otherwise
	 * @return {@code Map<IWinSID, Map<String, Boolean>>}
	 * @throws WindowsSecurityDescriptorServiceException
	 * 
	 */
	public Map<IWinSID, Map<String, Boolean>> getEffectiveRights(IWinSID securityIdentifier,
			Map<IWinSID, Map<String, Boolean>> sidToRightsMap, boolean includeGroup, boolean resolveGroup)
			throws WindowsSecurityDescriptorServiceException {
		// The caller's map is only read, and results go into a fresh map.
		Map<IWinSID, Map<String, Boolean>> resolvedSIDToRightsMap = new HashMap<IWinSID, Map<String, Boolean>>();

		resolveSIDToRightsMap(securityIdentifier, sidToRightsMap, includeGroup, resolveGroup, resolvedSIDToRightsMap);
		return resolvedSIDToRightsMap;

	}

	/**
	 * Returns the audit permissions for the given security identifier
	 * 
	 * @param securityIdentifier
	 *            The security identifier to resolve
	 * @param sidToRightsMap
	 *            A map containing all the SID to audit rights/permissions
	 *            mappings
	 * @param includeGroup
	 *            True to include group SIDs, false otherwise
	 * @param resolveGroup
	 *            True to resolve group SIDs, false otherwise
	 * @return {@code Map<IWinSID, Map<String, String>>} containing the resolved
	 *         audit permissions.
	 * @throws WindowsSecurityDescriptorServiceException
	 */
	public Map<IWinSID, Map<String, String>> getAuditPermissions(IWinSID securityIdentifier,
			Map<IWinSID, Map<String, String>> sidToRightsMap, boolean includeGroup, boolean resolveGroup)
			throws WindowsSecurityDescriptorServiceException {
		Map<IWinSID, Map<String, String>> resolvedSIDToRightsMap = new HashMap<IWinSID, Map<String, String>>();

		resolveSIDToRightsMap(securityIdentifier, sidToRightsMap, includeGroup, resolveGroup, resolvedSIDToRightsMap);
		return resolvedSIDToRightsMap;
	}

	/**
	 * A SID that is not a group is always copied, whatever the flags. A group is copied only with
	 * includeGroup. With resolveGroup its members are expanded too, and the nested groups found
	 * are copied only with includeGroup. A SID absent from sidToRightsMap is stored with a null
	 * value.
	 */
	private <T> void resolveSIDToRightsMap(IWinSID securityIdentifier, Map<IWinSID, Map<String, T>> sidToRightsMap,
			boolean includeGroup, boolean resolveGroup, Map<IWinSID, Map<String, T>> resolvedSIDToRightsMap)
			throws WindowsSecurityDescriptorServiceException {
		try {
			if (m_userAndGroupService.isGroupSID(securityIdentifier) == false) {
				resolvedSIDToRightsMap.put(securityIdentifier, sidToRightsMap.get(securityIdentifier));
			} else {
				if (includeGroup) {
					resolvedSIDToRightsMap.put(securityIdentifier, sidToRightsMap.get(securityIdentifier));
				}

				if (resolveGroup) {
					CifsGroup cifsGroup = m_userAndGroupService.getGroup(securityIdentifier);
					List<CifsSecurityIdentifier> cifsSIDs = m_userAndGroupService.getGroupMember(cifsGroup);
					for (CifsSecurityIdentifier cifsSID : cifsSIDs) {
						// Each member gets fresh sets. A user reached through several members is
						// put again with the same value, so overwriting is harmless.
						HashSet<CifsUser> userSet = new HashSet<CifsUser>();
						HashSet<CifsGroup> groupSet = new HashSet<CifsGroup>();

						resolveUserAndGroups(cifsSID, securityIdentifier, userSet, groupSet);
						for (CifsUser user : userSet) {
							resolvedSIDToRightsMap.put(user.getSID(), sidToRightsMap.get(user.getSID()));

						}
						
						if (includeGroup) {
							for (CifsGroup group : groupSet) {
								resolvedSIDToRightsMap.put(group.getSID(), sidToRightsMap.get(group.getSID()));

							}
						}
					}

				}
			}
		} catch (IOException | SIDParseException e) {
			throw new WindowsSecurityDescriptorServiceException("There was an error when resolving groups: ", e);
		}
	}

	/**
	 * Returns a collection of access control entries for the specified access
	 * control list. The returned collection contains an entry for each
	 * identifiable effective right for every SID referenced by the ACL.
	 * 
	 * @param accessControlList
	 *            The specified access control list.
	 * @return The returned collection of access control entries.
	 * @throws ValueTestException
	 *             if a required value test cannot be evaluated.
	 * @throws IOException
	 *             if a required information resource cannot be accessed.
	 * @throws SIDParseException
	 *             if an error occurs parsing SID.
	 */
	protected Set<IWinACEntry> getAccessControlEntries(IWinACL accessControlList)
			throws ValueTestException, IOException, SIDParseException {
		// Rights are first pooled per SID across the groups it belongs to, then stored as one
		// entry per slot.
		Set<IWinACEntry> accessControlEntries = new HashSet<IWinACEntry>();

		// Get all the security identifiers from the ACL
		Set<IWinSID> securityIdentifiers = getSecurityIdentifiers(accessControlList);
		Set<IWinSID> memberSecurityIdentifiers = new HashSet<IWinSID>();

		// The full group listing is scanned once per SID, so the cost grows with SIDs times
		// groups. When a SID matches a directory group, its direct member users and groups are
		// collected.
		for (IWinSID securityIdentifier : securityIdentifiers) {
			Iterator<CifsGroup> cifsGroupIterator = m_userAndGroupService.listGroups();
			while (cifsGroupIterator.hasNext()) {
				CifsGroup cifsGroup = cifsGroupIterator.next();
				CifsSecurityIdentifier cifsGroupSecurityIdentifier = cifsGroup.getSID();
				if (securityIdentifier.equals(cifsGroupSecurityIdentifier)) {
					Set<CifsGroup> memberGroups = m_userAndGroupService.getForwardGroupGroupMemberShip(cifsGroup);
					for (CifsGroup memberGroup : memberGroups) {
						memberSecurityIdentifiers.add(memberGroup.getSID());
					}

					Set<CifsUser> memberUsers = m_userAndGroupService.getForwardGroupUserMemberShip(cifsGroup);
					for (CifsUser memberUser : memberUsers) {
						memberSecurityIdentifiers.add(memberUser.getSID());
					}
				}
			}

		}
		// Members are merged only after the loop, because adding to securityIdentifiers while
		// iterating it would make the HashSet iterator throw ConcurrentModificationException.
		securityIdentifiers.addAll(memberSecurityIdentifiers);

		/*
		 * for each security identifier, determine its effective rights
		 */
		for (IWinSID securityIdentifier : securityIdentifiers) {
			// Each slot starts at zero so that OR-ing in rights works. A SID with no matching ACE
			// still gets four entries with mask 0.
			MutableInt[] effectiveAccessRights = new MutableInt[ACCESS_RIGHTS_ARRAY_SIZE];
			for (int index = 0; index < ACCESS_RIGHTS_ARRAY_SIZE; index++) {
				effectiveAccessRights[index] = new MutableInt(0);
			}
			getEffectiveRights(securityIdentifier, accessControlList, effectiveAccessRights);
			// Slot order is 0 allowed, 1 denied, 2 audit with the failed-access flag, 3 audit with
			// the successful-access flag. Entries carry only the slot's flags, not the original
			// ACE flags.
			for (int index = 0; index < ACCESS_RIGHTS_ARRAY_SIZE; index++) {
				byte accessControlEntryType = ACCESS_CONTROL_ENTRY_TYPE[index];
				int accessControlEntryFlags = ACCESS_CONTROL_ENTRY_FLAGS[index];
				int accessControlEntryAccessRights = effectiveAccessRights[index].intValue();
				accessControlEntries.add(new WinACEntry(accessControlEntryType, accessControlEntryFlags,
						accessControlEntryAccessRights, securityIdentifier));
			}
		}

		return accessControlEntries;
	}

	/**
	 * Collects the access rights of the given security identifier.
	 * 
	 * @param securityIdentifier
	 *            The security identifier of interest.
	 * @param accessControlEntries
	 *            The collection of access control entries.
	 * @return The collected access rights.
	 * @throws WindowsSecurityDescriptorServiceException
	 */
	protected abstract Map<String, Boolean> collectAccessRights(IWinSID securityIdentifier,
			Set<IWinACEntry> accessControlEntries)
			throws WindowsSecurityDescriptorServiceException;

	protected abstract Map<String, String> collectAuditPermissions(IWinSID securityIdentifier,
			Set<IWinACEntry> accessControlEntries)
			throws WindowsSecurityDescriptorServiceException;

	/**
	 * Maps the mask, plus the accumulated success and failure audit masks, to the name given by
	 * OvalEntityItemAuditType.
	 */
	protected String getAuditPermission(int mask, int accessRightsAllowed, int accessRightsDenied) {
		OvalEntityItemAuditType auditType = OvalEntityItemAuditType.getAuditPermissionType(mask, accessRightsAllowed,
				accessRightsDenied);
		return auditType.getAuditName();
	}

	/**
	 * Determine the actual users and groups belonging to the given member
	 * security identifier and add them to the given sets.
	 * 
	 * @param cifsSID
	 *            The security identifier of the member to resolve.
	 * @param securityIdentifier
	 *            The security identifier of the group.
	 * @param userSet A set receiving the resolved users
	 * @param groupSet A set receiving the resolved groups
	 * 
	 * @throws IOException
	 * @throws SIDParseException 
	 */
	private void	resolveUserAndGroups(CifsSecurityIdentifier cifsSID, IWinSID securityIdentifier, Set<CifsUser> userSet, Set<CifsGroup> groupSet) throws IOException, SIDParseException
	{
		// A user SID adds that user. A group SID adds the group, its forward member users and its
		// forward member groups. A SID that is neither a user nor a group adds nothing.
		if (isRevision1(cifsSID)) {
			if (m_userAndGroupService.isUserSID(cifsSID)) {
				CifsUser user = m_userAndGroupService.getUser(cifsSID);
				userSet.add(user);
			} else if (m_userAndGroupService.isGroupSID(cifsSID)){
				CifsGroup group = m_userAndGroupService.getGroup(cifsSID);
				m_userAndGroupService.getForwardGroupUserMembership(group, userSet);
				m_userAndGroupService.getForwardGroupGroupMemberShip(group, groupSet);
				groupSet.add(group);
			}
		} else {
			if (m_userAndGroupService.isUserSID(cifsSID)) {
				CifsUser user = m_userAndGroupService.getUser(cifsSID);
				userSet.add(user);
			} else if (m_userAndGroupService.isGroupSID(cifsSID)){
				CifsGroup group = m_userAndGroupService.getGroup(cifsSID);

				m_userAndGroupService.getForwardGroupUserMembership(group, userSet);
				m_userAndGroupService.getForwardGroupGroupMemberShip(group, groupSet);
				groupSet.add(group);
			}
		}

		
	}
	
	
	/**
	 * This checks the textual form, so it relies on toString giving the standard "S-1-..." SID
	 * string.
	 */
	private boolean isRevision1(IWinSID sid)
	{
		return sid.toString().startsWith(SID_REV1_PREFIX);
	}

	/**
	 * Returns the SID plus every group that contains it, so an ACE granted to an enclosing group
	 * counts toward the SID's rights. A SID the directory knows as neither a user nor a group
	 * yields only itself.
	 */
	private Set<IWinSID> getInheritedSecurityIdentifiers(IWinSID securityIdentifier)
			throws IOException, SIDParseException {
		CifsSecurityIdentifier cifsSecurityIdentifier = new CifsSecurityIdentifier(securityIdentifier);
		Set<IWinSID> inheritedSecurityIdentifiers = new HashSet<IWinSID>();

		// The SID itself is always included
		inheritedSecurityIdentifiers.add(securityIdentifier);
		
		// If it is a group, then collect the effects on all related SIDs
		if (m_userAndGroupService.isGroupSID(cifsSecurityIdentifier)) {
			// Since file ACL can actually apply to groups we need to get all
			// the containing groups
			Set<CifsGroup> groupSet = new HashSet<CifsGroup>();
			m_userAndGroupService.getReverseGroupMemberShip(cifsSecurityIdentifier, groupSet);
			
			for (CifsGroup group : groupSet) {
				inheritedSecurityIdentifiers.add(group.getSID());
			}
			
			groupSet.clear();

		} else if (m_userAndGroupService.isUserSID(cifsSecurityIdentifier)) {
			Set<CifsGroup> groupSet = new HashSet<CifsGroup>();
			m_userAndGroupService.getReverseGroupMemberShip(cifsSecurityIdentifier, groupSet);
			
			for (CifsGroup group : groupSet) {
				inheritedSecurityIdentifiers.add(group.getSID());
			}
			groupSet.clear();
		}

		return inheritedSecurityIdentifiers;
	}
	
	
	/**
	 * Returns a collection of security identifiers from the specified access
	 * control list and from all known groups and users.
	 * 
	 * @param accessControlList
	 *            The specified access control list.
	 * @return The returned collection of security identifiers.
	 * @throws IOException
	 *             if a required information resource cannot be accessed.
	 * @throws ValueTestException
	 */
	private Set<IWinSID> getSecurityIdentifiers(IWinACL accessControlList) throws IOException, ValueTestException {
		// Using a set means a trustee that appears in several ACEs, or also in the directory, is
		// kept once.
		Set<IWinSID> securityIdentifiers = new HashSet<IWinSID>();

		/*
		 * get the security identifier for each trustee of the access control
		 * entries in the specified ACL
		 */
		Iterator<IWinACEntry> accessControlEntryIterator = accessControlList.getEntries();
		while (accessControlEntryIterator.hasNext()) {
			IWinACEntry accessControlEntry = accessControlEntryIterator.next();
			IWinSID trusteeSecurityIdentifier = accessControlEntry.getTrustee();
			securityIdentifiers.add(trusteeSecurityIdentifier);
		}

		// Directory groups and users are added even if the ACL never names them, so they end up
		// with zero-rights entries rather than being absent.
		Iterator<CifsGroup> cifsGroupIterator = m_userAndGroupService.listGroups();
		while (cifsGroupIterator.hasNext()) {
			CifsGroup cifsGroup = cifsGroupIterator.next();
			IWinSID trusteeSecurityIdentifier = cifsGroup.getSID();
			securityIdentifiers.add(trusteeSecurityIdentifier);
		}

		Iterator<CifsUser> cifsUserIterator = m_userAndGroupService.listUsers();
		while (cifsUserIterator.hasNext()) {
			CifsUser cifsUser = cifsUserIterator.next();
			IWinSID trusteeSecurityIdentifier = cifsUser.getSID();
			securityIdentifiers.add(trusteeSecurityIdentifier);
		}

		return securityIdentifiers;
	}

	/**
	 * Determines the immediate rights based on the effective user security identifier and the
	 * access control list.
	 * 
	 * @param effectedUserSecurityIdentifier
	 *            The security identifier of the user whose rights are to be
	 *            collected.
	 * @param accessControlList
	 *            The specified access control list.
	 * @param effectiveAccessRights
	 *            The collection of effective rights to be amended with the
	 *            immediate rights of the specified security identifier.
	 */
	private void getImmediateRights(IWinSID effectedUserSecurityIdentifier, IWinACL accessControlList, MutableInt[] effectiveAccessRights) {
		/*
		 * in the access control entries of the specified access control list,
		 * find the entries that refer to the specified security identifier and
		 * merge their rights into the slot matching their type and flags
		 */
		Iterator<IWinACEntry> accessControlEntryIterator = accessControlList.getEntries();
		while (accessControlEntryIterator.hasNext()) {
			IWinACEntry accessControlEntry = accessControlEntryIterator.next();
			IWinSID trusteeSecurityIdentifier = accessControlEntry.getTrustee();

			if (trusteeSecurityIdentifier.equals(effectedUserSecurityIdentifier)) {
				for (int index = 0; index < ACCESS_RIGHTS_ARRAY_SIZE; index++) {
					byte accessControlEntryType = ACCESS_CONTROL_ENTRY_TYPE[index];

					// Only ACEs of the slot's type count.
					if (accessControlEntryType == accessControlEntry.getACEType()) {
						// For slots 0 and 1 the required flags are 0, so any flags match. The
						// audit slots need their bit set, so an audit ACE with flags 0xC0 feeds
						// both slot 2 and slot 3.
						int accessControlEntryFlags = accessControlEntry.getACEFlags() & ACCESS_CONTROL_ENTRY_FLAGS[index];

						if (accessControlEntryFlags == ACCESS_CONTROL_ENTRY_FLAGS[index]) {

							int incomingAccessRights = accessControlEntry.getAccessRights();
							int previousAccessRights = effectiveAccessRights[index].intValue();

							// Rights are OR-ed, so those from the SID itself and from every
							// containing group accumulate. A deny here does not remove an allow;
							// that happens in determineAccessRights.
							effectiveAccessRights[index].setValue(incomingAccessRights | previousAccessRights);
						}
					}
				}
			}
		}
	}

	private void getEffectiveRights(IWinSID securityIdentifier, IWinACL accessControlList,
			MutableInt[] effectiveAccessRights) throws IOException, SIDParseException {
		// build list of SIDs to process

		Set<IWinSID> inheritedSecurityIdentifiers = getInheritedSecurityIdentifiers(securityIdentifier);

		// Order does not matter here, since rights are only OR-ed.
		for (IWinSID inheritedSecurityIdentifier : inheritedSecurityIdentifiers) {
			getImmediateRights(inheritedSecurityIdentifier, accessControlList, effectiveAccessRights);
		}

	}

	/**
	 * Returns the set of security identifiers represented by the specified access control entries.
	 * @param accessControlEntries The specified access control entries.
	 * @return The returned set of security identifiers.
	 */
	private Set<IWinSID> buildSIDSet(Set<IWinACEntry> accessControlEntries) {

		Set<IWinSID> securityIdentifiers = new HashSet<IWinSID>();

		for (IWinACEntry accessControlEntry : accessControlEntries) {
			securityIdentifiers.add(accessControlEntry.getTrustee());
		}

		return securityIdentifiers;
	}

	/**
	 * Determines the effective rights for the security identifier specified
	 * based on the allowed and denied access control entries.
	 * 
	 * @param securityIdentifier
	 *            The security identifier of interest.
	 * @param accessControlEntries
	 *            The collection of access control entries.
	 * @return The collected access rights using values used internally.
	 */
	protected int determineAccessRights(IWinSID securityIdentifier, Set<IWinACEntry> accessControlEntries) {

		// Deny wins regardless of ACE order: allowed 0x3 and denied 0x1 give 0x2. Only types 0 and
		// 1 are read, and audit entries are ignored.
		int accessRightsAllowed = 0;
		int accessRightsDenied = 0;

		for (IWinACEntry accessControlEntry : accessControlEntries) {

			IWinSID trustee = accessControlEntry.getTrustee();

			if (securityIdentifier.equals(trustee)) {

				switch (accessControlEntry.getACEType()) {

				// access allowed
				case 0:
					accessRightsAllowed |= accessControlEntry.getAccessRights();
					break;

				// access denied
				case 1:
					accessRightsDenied |= accessControlEntry.getAccessRights();
					break;

				default:
					break;

				}
			}
		}
		// get all the allowed bits that are actually allowed.
		return accessRightsAllowed & ~accessRightsDenied;
	}
	
	/**
	 * Adds into the caller's counters with OR and never resets them, so they should start at zero.
	 */
	protected void determineAuditPermissions(MutableInt auditAllowed, MutableInt auditDenied, IWinSID securityIdentifier, Set<IWinACEntry> accessControlEntries)
	{

		for (IWinACEntry accessControlEntry : accessControlEntries) {
			IWinSID trustee = accessControlEntry.getTrustee();

			if (securityIdentifier.equals(trustee)) {

				// only system audit entries are relevant
				byte type = accessControlEntry.getACEType();
				// Type 2 is the system audit ACE type.
				if (type != 2) {
					continue;
				}

				int flags = accessControlEntry.getACEFlags();

				// 0x40 marks auditing of successful access, and matching rights go into
				// auditAllowed.
				int auditSuccessfulAccessMask = flags & 0x40;
				if (auditSuccessfulAccessMask == 0x40) {
					auditAllowed.setValue(auditAllowed.intValue()
							| accessControlEntry.getAccessRights());
				}

				// 0x80 marks auditing of failed access, and matching rights go into auditDenied.
				// An entry with both bits feeds both counters.
				int auditFailedAccessMask = flags & 0x80;
				if (auditFailedAccessMask == 0x80) {
					auditDenied.setValue(auditDenied.intValue()
							| accessControlEntry.getAccessRights());
				}
			}
		}

	}

	// entry types: allowed, denied, audit (failed access), audit (successful access)
	private static final byte[] ACCESS_CONTROL_ENTRY_TYPE = { 0, 1, 2, 2 };

	/**
	 * Parallel to ACCESS_CONTROL_ENTRY_TYPE. 128 is the failed-access audit flag and 64 the
	 * successful-access one; 0 means no flag is required.
	 */
	private static final int[] ACCESS_CONTROL_ENTRY_FLAGS = { 0, 0, 128, 64 };

}
