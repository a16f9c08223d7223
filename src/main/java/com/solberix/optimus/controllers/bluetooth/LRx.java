package com.solberix.optimus.controllers.bluetooth;

public class LRx extends LRxx {

	public LRx(BtDriver driver, Thread T) {
		super(driver, T);
		// Overrides the 2 set by LRxx, so this model has one tuner.
		tunnerCount = 1;
	}

}
