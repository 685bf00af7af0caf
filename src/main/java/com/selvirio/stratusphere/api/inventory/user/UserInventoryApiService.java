/*
 * Declares the read operations of the user inventory: counting users with filters or by domain,
 * listing a filtered page of users, fetching users by a list of ids and listing a user's groups.
 */
package com.selvirio.stratusphere.api.inventory.user;

import javax.ws.rs.core.Response;

public interface UserInventoryApiService {

	Response getCount(boolean includeDeleted, String match, Long startTimeMs, Long endTimeMs, String machineIds);

	Response getCountByDomainId(boolean includeDeleted, int domainId);

	Response getAll(String orderBy, boolean includeDeleted, int startAt, int limit, String match, Long startTimeMs, Long endTimeMs, String machineIds);

	Response getByIds(String strUserIds);
	
	Response getGroupMembers(String strUserId, boolean isLegacy);

}
