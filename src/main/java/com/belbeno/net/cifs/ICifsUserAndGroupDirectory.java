/*
 * Gives lookups by SID, membership lists and listings of users and groups, each able to throw
 * IOException. Some names differ only in case. getForwardGroupUserMemberShip returns the direct
 * user members, while getForwardGroupUserMembership fills a caller's set through nested groups.
 * getForwardGroupGroupMemberShip is overloaded the same way, so the argument list picks direct or
 * nested. Reverse membership walks upward from any SID, user or group.
 */
package com.belbeno.net.cifs;

import com.belbeno.net.IService;
import com.belbeno.winacl.IWinSID;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The users and groups of a Windows host and their group memberships.
 */
public interface ICifsUserAndGroupDirectory extends IService {

	/**
	 * A SID can be neither user nor group, so both checks may be false for the same SID.
	 */
	boolean isUserSID(IWinSID sid) throws IOException;

	boolean isGroupSID(IWinSID sid) throws IOException;

	/**
	 * @return the user of the SID, or null if there is none.
	 */
	CifsUser getUser(IWinSID sid) throws IOException;

	/**
	 * @return the group of the SID, or null if there is none.
	 */
	CifsGroup getGroup(IWinSID sid) throws IOException;

	/**
	 * @return the SIDs of the direct members of the group.
	 */
	List<CifsSecurityIdentifier> getGroupMember(CifsGroup group) throws IOException;

	/**
	 * @return the users that are direct members of the group.
	 */
	Set<CifsUser> getForwardGroupUserMemberShip(CifsGroup group) throws IOException;

	/**
	 * @return the groups that are direct members of the group.
	 */
	Set<CifsGroup> getForwardGroupGroupMemberShip(CifsGroup group) throws IOException;

	/**
	 * Adds every user member of the group to userSet, nested groups followed.
	 */
	void getForwardGroupUserMembership(CifsGroup group, Set<CifsUser> userSet) throws IOException;

	/**
	 * Adds every group member of the group to groupSet, nested groups followed.
	 */
	void getForwardGroupGroupMemberShip(CifsGroup group, Set<CifsGroup> groupSet) throws IOException;

	/**
	 * Adds every group that holds the SID to groupSet, directly or through nested groups.
	 */
	void getReverseGroupMemberShip(IWinSID sid, Set<CifsGroup> groupSet) throws IOException;

	Iterator<CifsGroup> listGroups() throws IOException;

	Iterator<CifsUser> listUsers() throws IOException;

}
