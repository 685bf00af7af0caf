/*
 * Wraps a possibly null License and exposes its details read-only for statistics. A missing
 * licence yields nulls, zero counts and an empty product set instead of a NullPointerException. A
 * single licence type is derived from the licence's flags.
 */
package com.selvirio.stratusphere.internal.stats.model.license;

import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.license.LicensedProducts;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * The licence details the statistics report; empty when there is no licence.
 */
public class LicenseStats {
	private final License license;

	/**
	 * @param license The licence, may be null.
	 */
	public LicenseStats(License license) {
		this.license = license;
	}

	public String getId() {
		return license != null ? license.getId() : null;
	}

	public String getOrganization() {
		return license != null ? license.getOrganization() : null;
	}

	public String getContactName() {
		return license != null ? license.getContactName() : null;
	}

	public String getContactEmail() {
		return license != null ? license.getContactEmail() : null;
	}

	public String getContactNumber() {
		return license != null ? license.getContactNumber() : null;
	}

	/**
	 * Zero stands for "no licence" here, so a report cannot tell it apart from a licence that
	 * allows zero users.
	 */
	public int getMaximumNumberOfUsers() {
		return license != null ? license.getMaximumNumberOfUsers() : 0;
	}

	public int getMaximumNumberOfGateways() {
		return license != null ? license.getMaximumNumberOfGateways() : 0;
	}

	public int getMaximumNumberOfDrivers() {
		return license != null ? license.getMaximumNumberOfDrivers() : 0;
	}

	public Date getEndDate() {
		return license != null ? license.getEndDate() : null;
	}

	public Date getSupportEndDate() {
		return license != null ? license.getSupportEndDate() : null;
	}

	/**
	 * @return The licensed products, empty without a licence.
	 */
	public Set<LicensedProducts> getLicensedProducts() {
		// Also covers a licence whose product set is null, so callers can iterate the result in
		// both cases.
		return license != null && license.getLicensedProducts() != null ? license.getLicensedProducts() : Collections.emptySet();
	}

	/**
	 * @return Concurrent, AWS, trial (evaluation) or named; null without a licence.
	 */
	public LicenseType getLicenseType() {
		// The flags are checked in a fixed order, concurrent before AWS before evaluation; e.g. a
		// licence that is both concurrent and evaluation reports CONCURRENT, and one with none of
		// the flags reports NAMED.
		if (license == null) {
			return null;
		}
		if (license.isConcurrent()) {
			return LicenseType.CONCURRENT;
		}
		if (license.isAwsMarketplace()) {
			return LicenseType.AWS;
		}
		return license.isEvaluation() ? LicenseType.TRIAL : LicenseType.NAMED;
	}
}
