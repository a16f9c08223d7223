/*
 * Adds nothing to LRxx, keeping its two tuners and commands.
 */
package com.solberix.optimus.controllers.bluetooth;

public class LHRxx extends LRxx {

	public LHRxx(BtDriver driver, Thread threadBT) {
		super(driver, threadBT);
	}

}
