package com.selvirio.oval;

import com.selvirio.objectbase.AbstractObject;

/**
 * Base of the objects whose fields carry OVal constraints.
 */
public abstract class AbstractValidatingObject extends AbstractObject {
}
