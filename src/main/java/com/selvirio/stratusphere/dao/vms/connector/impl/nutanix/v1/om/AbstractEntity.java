/*
 * Empty abstract base that adds nothing beyond what AbstractLoggingObject provides.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

import com.selvirio.objectbase.AbstractLoggingObject;

public abstract class AbstractEntity extends AbstractLoggingObject {

}
