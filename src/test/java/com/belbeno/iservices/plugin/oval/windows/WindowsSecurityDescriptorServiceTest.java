/*
 * Checks the service end to end through Example. setUp rebuilds the directory and service before
 * each test, and each test builds its own descriptor. Results are compared as TreeMap text, so
 * right order and audit names are part of what is tested. Covered are group allows reaching nested
 * members, a user deny removing one bit, empty descriptors, audit flags, resolving a single SID,
 * failure after close, and bad SID text.
 */
package com.belbeno.iservices.plugin.oval.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbeno.example.Example;
import com.belbeno.net.cifs.CifsSecurityIdentifier;
import com.belbeno.net.cifs.InMemoryCifsUserAndGroupDirectory;
import com.belbeno.winacl.IWinSD;
import com.belbeno.winacl.IWinSID;
import com.belbeno.winacl.SIDParseException;
import com.belbeno.winacl.WinACEntry;
import com.belbeno.winacl.WinACL;
import com.belbeno.winacl.WinSD;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The service through the example's subclass (read_data 0x1, write_data 0x2, delete 0x10000)
 * on the in-memory directory: staff holds alice and the nested group operators, which holds bob;
 * carol is in no group.
 */
public class WindowsSecurityDescriptorServiceTest {

	private CifsSecurityIdentifier m_staff;
	private CifsSecurityIdentifier m_operators;
	private CifsSecurityIdentifier m_alice;
	private CifsSecurityIdentifier m_bob;
	private CifsSecurityIdentifier m_carol;
	private Example m_service;

	/**
	 * Runs before every test, so the close in one test leaves the others with an open directory.
	 */
	@Before
	public void setUp() throws SIDParseException {
		m_staff = new CifsSecurityIdentifier("S-1-5-21-9-500");
		m_operators = new CifsSecurityIdentifier("S-1-5-21-9-501");
		m_alice = new CifsSecurityIdentifier("S-1-5-21-9-1000");
		m_bob = new CifsSecurityIdentifier("S-1-5-21-9-1001");
		m_carol = new CifsSecurityIdentifier("S-1-5-21-9-1002");
		InMemoryCifsUserAndGroupDirectory directory = new InMemoryCifsUserAndGroupDirectory();
		directory.addGroup(m_staff);
		directory.addGroup(m_operators);
		directory.addUser(m_alice);
		directory.addUser(m_bob);
		directory.addUser(m_carol);
		directory.addMember(m_staff, m_alice);
		// Bob belongs to staff only through operators, which the nested-member cases rely on.
		directory.addMember(m_staff, m_operators);
		directory.addMember(m_operators, m_bob);
		m_service = new Example(directory);
	}

	@Test
	public void groupAllowReachesNestedMembersAndUserDenyRemovesOnlyItsBit() throws Exception {
		// The allow comes first, where a first-match reading would grant bob write_data.
		IWinSD securityDescriptor = new WinSD(new WinACL(new WinACEntry((byte) 0, 0, 0x3, m_staff),
				new WinACEntry((byte) 1, 0, 0x2, m_bob)), null);
		Map<IWinSID, Map<String, Boolean>> rights = m_service.getEffectiveRights(securityDescriptor);

		// Bob gets 0x3 from staff through operators, minus the 0x2 deny: 0x1, read_data only.
		assertEquals("{delete=false, read_data=true, write_data=false}", rights.get(m_bob).toString());
		assertEquals("{delete=false, read_data=true, write_data=true}", rights.get(m_alice).toString());
		// A nested group gets its parent group's allow just as a user member does.
		assertEquals("{delete=false, read_data=true, write_data=true}", rights.get(m_operators).toString());
		// Carol, in no group and named by no entry, is still listed with all rights false.
		assertEquals("{delete=false, read_data=false, write_data=false}", rights.get(m_carol).toString());
	}

	@Test
	public void missingDescriptorOrDACLGivesEveryDirectorySIDNoRights() throws Exception {
		// A null descriptor and one with no lists must give the same result.
		for (IWinSD securityDescriptor : Arrays.asList(null, new WinSD(null, null))) {
			Map<IWinSID, Map<String, Boolean>> rights = m_service.getEffectiveRights(securityDescriptor);

			assertEquals(new HashSet<IWinSID>(Arrays.asList(m_staff, m_operators, m_alice, m_bob, m_carol)),
					rights.keySet());
			for (Map<String, Boolean> sidRights : rights.values()) {
				assertEquals("{delete=false, read_data=false, write_data=false}", sidRights.toString());
			}
		}
	}

	@Test
	public void auditFlagsGiveSuccessFailureOrBoth() throws Exception {
		IWinSD securityDescriptor = new WinSD(null, new WinACL(new WinACEntry((byte) 2, 0x40, 0x1, m_alice),
				new WinACEntry((byte) 2, 0x80, 0x2, m_alice), new WinACEntry((byte) 2, 0xC0, 0x10000, m_alice)));
		Map<IWinSID, Map<String, String>> audits = m_service.getAuditPermissions(securityDescriptor);

		// Flags 0x40, 0x80 and 0xC0 give success, failure and both, per right bit.
		assertEquals("{delete=AUDIT_SUCCESS_FAILURE, read_data=AUDIT_SUCCESS, write_data=AUDIT_FAILURE}",
				audits.get(m_alice).toString());
		assertEquals("{delete=AUDIT_NONE, read_data=AUDIT_NONE, write_data=AUDIT_NONE}", audits.get(m_bob).toString());
	}

	@Test
	public void resolvingOneSIDFollowsIncludeAndResolveGroup() throws Exception {
		IWinSD securityDescriptor = new WinSD(new WinACL(new WinACEntry((byte) 0, 0, 0x1, m_staff)), new WinACL());
		Map<IWinSID, Map<String, Boolean>> rights = m_service.getEffectiveRights(securityDescriptor);

		// A user resolves to itself alone.
		assertEquals(set(m_alice), m_service.getEffectiveRights(m_alice, rights, true, true).keySet());
		// Resolve without include gives only users, reached through nested groups; the groups
		// themselves drop out.
		Map<IWinSID, Map<String, Boolean>> memberRights = m_service.getEffectiveRights(m_staff, rights, false, true);
		assertEquals(set(m_alice, m_bob), memberRights.keySet());
		assertEquals(rights.get(m_bob), memberRights.get(m_bob));
		// Include adds the group and its nested groups to the users.
		assertEquals(set(m_staff, m_operators, m_alice, m_bob),
				m_service.getEffectiveRights(m_staff, rights, true, true).keySet());
		// Without resolve, only the SID itself is kept.
		assertEquals(set(m_staff), m_service.getEffectiveRights(m_staff, rights, true, false).keySet());

		Map<IWinSID, Map<String, String>> audits = m_service.getAuditPermissions(securityDescriptor);
		Map<IWinSID, Map<String, String>> resolvedAudits = m_service.getAuditPermissions(m_operators, audits, false,
				true);
		// Carol is not a member in this setup, so operators resolves to bob alone.
		assertEquals(set(m_bob), resolvedAudits.keySet());
		assertEquals(audits.get(m_bob), resolvedAudits.get(m_bob));
	}

	@Test
	public void closeClosesTheDirectorySoLaterCallsFail() throws Throwable {
		m_service.close();

		// Even a null descriptor needs the directory, so the call fails, with the IOException as
		// cause.
		WindowsSecurityDescriptorServiceException exception = assertThrows(
				WindowsSecurityDescriptorServiceException.class, () -> m_service.getEffectiveRights(null));
		assertTrue(exception.getCause() instanceof IOException);
	}

	@Test
	public void sidTextThatDoesNotParseFails() {
		// Each breaks the pattern: no authority, lowercase prefix, a letter, a trailing dash, an
		// empty revision.
		for (String text : Arrays.asList("S-1", "s-1-5-32", "S-1-5-x", "S-1-5-32-", "S--5")) {
			assertThrows(text, SIDParseException.class, () -> new CifsSecurityIdentifier(text));
		}

		// An IWinSID whose text is not SID text, used as a trustee.
		IWinSID unparsable = new IWinSID() {
			@Override
			public String toString() {
				return "not a SID";
			}
		};
		WindowsSecurityDescriptorServiceException exception = assertThrows(
				WindowsSecurityDescriptorServiceException.class, () -> m_service
						.getEffectiveRights(new WinSD(new WinACL(new WinACEntry((byte) 0, 0, 0x1, unparsable)), null)));
		assertTrue(exception.getCause() instanceof SIDParseException);
	}

	/**
	 * HashSet equality is by content and CifsSecurityIdentifier hashes its text, so key sets
	 * compare by SID.
	 */
	private static HashSet<IWinSID> set(IWinSID... sids) {
		return new HashSet<IWinSID>(Arrays.asList(sids));
	}

}
