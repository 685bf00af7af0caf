/*
 * Holds one URL row with its creation and last-seen times and a count of sightings; AbstractObject
 * compares and hashes all five fields, so the same URL at two different counts is unequal.
 */
package com.selvirio.stratusphere.model.urldetails;

import com.selvirio.objectbase.AbstractObject;
import com.selvirio.objectbase.Identifiable;

import java.net.URI;
import java.util.Date;

/**
 * A URL seen on a node, a row of {@code tnt_audit.urls}.
 */
public class UrlDetails extends AbstractObject implements Identifiable<Long> {

	private Long id;
	private URI url;
	private Date creationTime;
	private Date lastSeenTime;
	/**
	 * Primitive long, so a new object counts zero sightings rather than null.
	 */
	private long timesSeen;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLastSeenTime(Date lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	public long getTimesSeen() {
		return timesSeen;
	}

	public void setTimesSeen(long timesSeen) {
		this.timesSeen = timesSeen;
	}
}
