/*
 * Plain holder for an index's name, column names and uniqueness flag.
 */
package com.selvirio.stratusphere.data.inspection.rollup.impl;

import java.util.Collection;

class IndexDefinition {
	String name;
	Collection<String> columns;
	boolean unique;
}
