package com.selvirio.objectbase;

import java.util.Date;

/**
 * An object that records when it was created and last updated.
 */
public interface Auditable {

	Date getCreationTime();

	void setCreationTime(Date creationTime);

	Date getUpdateTime();

	void setUpdateTime(Date updateTime);
}
