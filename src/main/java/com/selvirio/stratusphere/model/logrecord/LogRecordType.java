package com.selvirio.stratusphere.model.logrecord;

/**
 * 
 *This enum captures the different system log statuses. Values are namely:
 *<ul><li>SYSTEM:Record relates to general system functions</li>
 *<li>USER:Record relates to user actions </li>
 *<li>POLICY:Record relates to resource policy functions </li>
 *<li>LOGIN:Record relates to users logging in to the system </li>
 *<li>CID:Record relates to general CID functions</li>
 *</ul>
 * 
 *
 */
public enum LogRecordType {
	
/**
 * This represents a 'SYSTEM' value that relates to general system functions
 */
SYSTEM, 
/**
 * This represents a 'USER' value that relates to user actions
 */
USER, 
/**
 * This represents a 'POLICY' value that relates to resource policy functions
 */
POLICY,
/**
 * This represents a 'LOGIN' value that relates to given Login functions
 */
LOGIN,
/**
 * This represents a 'CID' value that relates to general CID functions
 */
CID;
}
