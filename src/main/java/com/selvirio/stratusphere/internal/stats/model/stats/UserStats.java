/*
 * Holds the used user count and directory count that StatsResponse.setUserStats copies into
 * UsedUsers and UserDirectories.
 */
package com.selvirio.stratusphere.internal.stats.model.stats;

public class UserStats {
	private int usedCount;
	private int directoriesCount;
	
	public int getUsedCount() {
		return usedCount;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public int getDirectoriesCount() {
		return directoriesCount;
	}

	public void setDirectoriesCount(int directoriesCount) {
		this.directoriesCount = directoriesCount;
	}
	
	
}
