package com.trustednetworktech.identity.common.data;

import java.io.Serializable;

/**
 * The hardware a machine's agent reports.
 */
public class HardwareInformation implements Serializable {

	private static final long serialVersionUID = 1L;
}
