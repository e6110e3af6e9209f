/*
 * Checks Converter against worked numbers. 10 m/s becomes 36 km/h, 22.369 mph or 19.438 knots, and
 * 1000 m becomes 1, 0.62 or 0.54 in the matching distance unit, using the same three codes.
 */
package com.valtevio.driverinformationsystem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConverterTest {
    @Test
    public void speedFromMetresPerSecondByUnitCode() {
        assertEquals(36f, Converter.getSpeed(10, Converter.KMH), 0.001f);
        assertEquals(22.369f, Converter.getSpeed(10, Converter.MPH), 0.001f);
        assertEquals(19.438f, Converter.getSpeed(10, Converter.KN), 0.001f);
        // A code outside the three, such as 3 here or -1 below, gives 0 for speed and for
        // distance.
        assertEquals(0f, Converter.getSpeed(10, 3), 0f);
    }

    @Test
    public void distanceFromMetresByTheSameCodes() {
        assertEquals(1f, Converter.getDistance(1000, Converter.KMH), 0.0001f);
        assertEquals(0.62f, Converter.getDistance(1000, Converter.MPH), 0.0001f);
        assertEquals(0.54f, Converter.getDistance(1000, Converter.KN), 0.0001f);
        assertEquals(0f, Converter.getDistance(1000, -1), 0f);
    }
}
