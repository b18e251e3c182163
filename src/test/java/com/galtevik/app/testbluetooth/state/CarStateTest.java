/*
 * Traces the ride code through take-on changes; calling checkRideCode with the current code
 * acknowledges it and clears the change flag.
 */
package com.galtevik.app.testbluetooth.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarStateTest {

	@Test
	public void rideCodeIsPreviousTimesTwoPlusCurrent() {
		CarState car = new CarState();
		car.setTakeOn(true);
		// the first state is sent once even though nothing changed
		assertTrue(car.isChangeTakeOn());
		assertFalse(car.isChangeTakeOn());
		assertEquals(0x03, car.getRideCode());

		car.setTakeOn(false);
		assertTrue(car.isChangeTakeOn());
		assertEquals(0x02, car.getRideCode());
		car.checkRideCode(car.getRideCode());
		assertFalse(car.isChangeTakeOn());

		// After 0x02 is acknowledged the previous state is 0, so taking on again gives 0*2+1 = 1;
		// acknowledging that makes it 1*2+1 = 3.
		car.setTakeOn(true);
		assertEquals(0x01, car.getRideCode());
		car.checkRideCode(car.getRideCode());
		assertEquals(0x03, car.getRideCode());
	}
}
