package com.selvirio.objectbase;

import java.util.Date;

/**
 * An object that is marked deleted rather than removed.
 */
public interface SoftDeletable {

	Date getDeleteTime();

	void setDeleteTime(Date deleteTime);
}
