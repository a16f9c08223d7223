package com.solberix.optimus.controllers.bluetooth;

public class LHx extends LHRxx {

	public LHx(BtDriver driver, Thread T) {
		super(driver, T);
		// Runs after super sets 2, so this model uses a single tuner.
		tunnerCount = 1;
	}

}
