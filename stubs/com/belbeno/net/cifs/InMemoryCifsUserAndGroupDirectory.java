/*
 * Nested lookups recurse through addMembers with a visited set so cycles end, while the direct
 * lookups pass null and stop at one level. Only the read calls check for close; the add methods
 * still work afterwards.
 */
package com.belbeno.net.cifs;

import com.belbeno.winacl.IWinSID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the users and groups of a Windows host, which the product reads over CIFS and which
 * no host here offers. It holds in memory the users, groups and direct memberships that its caller
 * adds, and computes every directory call from them. After {@link #close()} every call throws
 * {@link IOException}.
 */
public class InMemoryCifsUserAndGroupDirectory implements ICifsUserAndGroupDirectory {

	private final Map<IWinSID, CifsUser> m_users = new LinkedHashMap<IWinSID, CifsUser>();
	private final Map<IWinSID, CifsGroup> m_groups = new LinkedHashMap<IWinSID, CifsGroup>();
	private final Map<IWinSID, List<CifsSecurityIdentifier>> m_members = new LinkedHashMap<IWinSID, List<CifsSecurityIdentifier>>();
	private boolean m_closed;

	public void addUser(CifsSecurityIdentifier sid) {
		m_users.put(sid, new CifsUser(sid));
	}

	public void addGroup(CifsSecurityIdentifier sid) {
		m_groups.put(sid, new CifsGroup(sid));
		m_members.put(sid, new ArrayList<CifsSecurityIdentifier>());
	}

	/**
	 * Makes member, a user or group SID, a direct member of the group added under groupSID.
	 */
	public void addMember(CifsSecurityIdentifier groupSID, CifsSecurityIdentifier member) {
		m_members.get(groupSID).add(member);
	}

	public void close() {
		m_closed = true;
	}

	public boolean isUserSID(IWinSID sid) throws IOException {
		return getUser(sid) != null;
	}

	public boolean isGroupSID(IWinSID sid) throws IOException {
		return getGroup(sid) != null;
	}

	public CifsUser getUser(IWinSID sid) throws IOException {
		checkOpen();
		return m_users.get(sid);
	}

	public CifsGroup getGroup(IWinSID sid) throws IOException {
		checkOpen();
		return m_groups.get(sid);
	}

	public List<CifsSecurityIdentifier> getGroupMember(CifsGroup group) throws IOException {
		checkOpen();
		return new ArrayList<CifsSecurityIdentifier>(m_members.get(group.getSID()));
	}

	public Set<CifsUser> getForwardGroupUserMemberShip(CifsGroup group) throws IOException {
		Set<CifsUser> userSet = new HashSet<CifsUser>();
		addMembers(group, userSet, new HashSet<CifsGroup>(), null);
		return userSet;
	}

	public Set<CifsGroup> getForwardGroupGroupMemberShip(CifsGroup group) throws IOException {
		Set<CifsGroup> groupSet = new HashSet<CifsGroup>();
		addMembers(group, new HashSet<CifsUser>(), groupSet, null);
		return groupSet;
	}

	public void getForwardGroupUserMembership(CifsGroup group, Set<CifsUser> userSet) throws IOException {
		addMembers(group, userSet, new HashSet<CifsGroup>(), new HashSet<CifsGroup>());
	}

	public void getForwardGroupGroupMemberShip(CifsGroup group, Set<CifsGroup> groupSet) throws IOException {
		addMembers(group, new HashSet<CifsUser>(), groupSet, new HashSet<CifsGroup>());
	}

	public void getReverseGroupMemberShip(IWinSID sid, Set<CifsGroup> groupSet) throws IOException {
		checkOpen();
		for (CifsGroup group : m_groups.values()) {
			// A group already in the set has been followed, so cycles end.
			if (m_members.get(group.getSID()).contains(sid) && groupSet.add(group)) {
				getReverseGroupMemberShip(group.getSID(), groupSet);
			}
		}
	}

	public Iterator<CifsGroup> listGroups() throws IOException {
		checkOpen();
		return new ArrayList<CifsGroup>(m_groups.values()).iterator();
	}

	public Iterator<CifsUser> listUsers() throws IOException {
		checkOpen();
		return new ArrayList<CifsUser>(m_users.values()).iterator();
	}

	/**
	 * Adds the member users and groups of the group to the sets: the direct ones when visited is
	 * null, else those of nested groups too, each group followed once.
	 */
	private void addMembers(CifsGroup group, Set<CifsUser> userSet, Set<CifsGroup> groupSet, Set<CifsGroup> visited)
			throws IOException {
		for (CifsSecurityIdentifier member : getGroupMember(group)) {
			if (m_users.containsKey(member)) {
				userSet.add(m_users.get(member));
			} else if (m_groups.containsKey(member)) {
				CifsGroup memberGroup = m_groups.get(member);
				groupSet.add(memberGroup);
				if (visited != null && visited.add(memberGroup)) {
					addMembers(memberGroup, userSet, groupSet, visited);
				}
			}
		}
	}

	private void checkOpen() throws IOException {
		if (m_closed) {
			throw new IOException("The directory is closed");
		}
	}

}
