/*
 * Contract for an identifiable object owned by a T that also reports when it was imported.
 */
package com.selvirio.stratusphere.model.vms;

import com.selvirio.objectbase.Identifiable;
import com.selvirio.objectbase.IdentifiableOwned;

import java.io.Serializable;
import java.util.Date;

public interface Importable<T extends Identifiable<Serializable>> extends
		IdentifiableOwned<Serializable, T> {

	Date getImportTime();

}
