/*
 * LRxx behaviour with tunnerCount lowered to 1 after the LRxx constructor sets 2.
 */
package com.solberix.optimus.controllers.bluetooth;

public class LRx extends LRxx {

	public LRx(BtDriver driver, Thread threadBT) {
		super(driver, threadBT);
		tunnerCount = 1;
	}

}
