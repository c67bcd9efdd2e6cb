/*
 * Plugs three named file rights into WindowsSecurityDescriptorService and runs it on a small
 * directory. The service hands each SID and the ACL entries to the two collect hooks. These hooks
 * turn the integer masks the service derives into per-right maps sorted by name: booleans for
 * rights and audit names for audits. main builds nested groups and a descriptor with a DACL and a
 * SACL. It prints the full maps, then the maps resolved for one group, and closes the service
 * last, since calls after close fail.
 */
package com.belbeno.example;

import com.belbeno.iservices.plugin.oval.windows.WindowsSecurityDescriptorService;
import com.belbeno.net.cifs.CifsSecurityIdentifier;
import com.belbeno.net.cifs.ICifsUserAndGroupDirectory;
import com.belbeno.net.cifs.InMemoryCifsUserAndGroupDirectory;
import com.belbeno.winacl.IWinACEntry;
import com.belbeno.winacl.IWinSID;
import com.belbeno.winacl.WinACEntry;
import com.belbeno.winacl.WinACL;
import com.belbeno.winacl.WinSD;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * The library's example: a caller's subclass that names three file rights by mask, run on the
 * in-memory directory of stubs/ and a descriptor with allow, deny and audit entries.
 */
public class Example extends WindowsSecurityDescriptorService {

	/** The named rights, parallel to RIGHT_MASKS. */
	static final String[] RIGHT_NAMES = { "read_data", "write_data", "delete" };

	/**
	 * Each mask is a single bit, so the AND in collectAccessRights tests exactly one right; a new
	 * right needs a name and a mask at the same index in both arrays.
	 */
	static final int[] RIGHT_MASKS = { 0x1, 0x2, 0x10000 };

	public Example(ICifsUserAndGroupDirectory userAndGroupService) {
		super(userAndGroupService);
	}

	@Override
	protected Map<String, Boolean> collectAccessRights(IWinSID securityIdentifier,
			Set<IWinACEntry> accessControlEntries) {
		// The mask comes from the service's evaluation of the entries that reach this SID, denies
		// included; in the tests, staff allowed 0x3 and bob denied 0x2 leave bob with 0x1.
		int accessRights = determineAccessRights(securityIdentifier, accessControlEntries);
		// A TreeMap orders keys by name, so toString lists delete, read_data, write_data in that
		// order, which the tests compare as text; mask 0x1 gives {delete=false, read_data=true,
		// write_data=false}.
		Map<String, Boolean> rights = new TreeMap<String, Boolean>();
		for (int index = 0; index < RIGHT_NAMES.length; index++) {
			rights.put(RIGHT_NAMES[index], (accessRights & RIGHT_MASKS[index]) != 0);
		}
		return rights;
	}

	@Override
	protected Map<String, String> collectAuditPermissions(IWinSID securityIdentifier,
			Set<IWinACEntry> accessControlEntries) {
		// Both start at zero and are filled in by determineAuditPermissions with the masks audited
		// on success and on failure, which getAuditPermission then reads one right bit at a time.
		MutableInt auditSuccess = new MutableInt(0);
		MutableInt auditFailure = new MutableInt(0);
		determineAuditPermissions(auditSuccess, auditFailure, securityIdentifier, accessControlEntries);
		Map<String, String> permissions = new TreeMap<String, String>();
		for (int index = 0; index < RIGHT_NAMES.length; index++) {
			permissions.put(RIGHT_NAMES[index],
					getAuditPermission(RIGHT_MASKS[index], auditSuccess.intValue(), auditFailure.intValue()));
		}
		return permissions;
	}

	public static void main(String[] args) throws Throwable {
		// Insertion order here sets the print order, and only SIDs in this map are printed.
		Map<IWinSID, String> names = new LinkedHashMap<IWinSID, String>();
		CifsSecurityIdentifier staff = new CifsSecurityIdentifier("S-1-5-21-7-1100");
		CifsSecurityIdentifier operators = new CifsSecurityIdentifier("S-1-5-21-7-1101");
		CifsSecurityIdentifier alice = new CifsSecurityIdentifier("S-1-5-21-7-1001");
		CifsSecurityIdentifier bob = new CifsSecurityIdentifier("S-1-5-21-7-1002");
		CifsSecurityIdentifier carol = new CifsSecurityIdentifier("S-1-5-21-7-1003");
		names.put(staff, "group staff (alice, operators)");
		names.put(operators, "group operators (bob, carol)");
		names.put(alice, "user alice");
		names.put(bob, "user bob");
		names.put(carol, "user carol");

		InMemoryCifsUserAndGroupDirectory directory = new InMemoryCifsUserAndGroupDirectory();
		directory.addGroup(staff);
		directory.addGroup(operators);
		directory.addUser(alice);
		directory.addUser(bob);
		directory.addUser(carol);
		directory.addMember(staff, alice);
		directory.addMember(staff, operators);
		directory.addMember(operators, bob);
		directory.addMember(operators, carol);

		// Staff may read and write, carol may not write. Reads by staff are audited on success,
		// alice's writes on success and failure, and deletes by operators on failure.
		WinACL dacl = new WinACL(new WinACEntry((byte) 0, 0, 0x1 | 0x2, staff),
				new WinACEntry((byte) 1, 0, 0x2, carol));
		WinACL sacl = new WinACL(new WinACEntry((byte) 2, 0x40, 0x1, staff), new WinACEntry((byte) 2, 0xC0, 0x2, alice),
				new WinACEntry((byte) 2, 0x80, 0x10000, operators));
		WinSD securityDescriptor = new WinSD(dacl, sacl);

		Example service = new Example(directory);
		Map<IWinSID, Map<String, Boolean>> rights = service.getEffectiveRights(securityDescriptor);
		Map<IWinSID, Map<String, String>> audits = service.getAuditPermissions(securityDescriptor);
		print("Effective rights of every SID:", names, rights);
		print("Audit permissions of every SID:", names, audits);
		// With include and resolve both true, operators expands to itself plus its members bob and
		// carol, each with its entry taken from rights.
		print("Rights of group operators resolved (include and resolve groups):", names,
				service.getEffectiveRights(operators, rights, true, true));
		print("Audit permissions of group operators resolved (include and resolve groups):", names,
				service.getAuditPermissions(operators, audits, true, true));
		service.close();
		System.out.println("Service closed, and its directory with it.");
	}

	/**
	 * Prints the map's entries in the order of names.
	 */
	private static void print(String title, Map<IWinSID, String> names, Map<IWinSID, ?> sidMap) {
		System.out.println(title);
		// Walks names rather than sidMap, so output order is fixed and SIDs missing from sidMap
		// are skipped.
		for (Map.Entry<IWinSID, String> name : names.entrySet()) {
			if (sidMap.containsKey(name.getKey())) {
				System.out.printf("  %-16s %-31s %s%n", name.getKey(), name.getValue(), sidMap.get(name.getKey()));
			}
		}
		System.out.println();
	}

}
