/*
 * Converts metres per second into km/h, mph or knots, and metres into kilometres, miles or
 * nautical miles, choosing the factor by one of three unit codes; any other code yields 0.
 */
package com.valtevio.driverinformationsystem;

public class Converter {
    public final static int KMH = 0, MPH = 1, KN = 2;

    public static float getSpeed(float meter, int unit) {
        float result = 0;
        // meter/sec
        switch (unit) {
            case KMH:
                result = meter * 3.6f;
                break;
            case MPH:
                result = meter * 2.236936f;
                break;
            case KN:
                result = meter * 1.943844f;
                break;
        }
        return result;
    }

    /**
     * The speed codes double as distance units here: KMH picks kilometres, MPH miles, KN nautical
     * miles, so one stored unit setting drives both conversions.
     */
    public static float getDistance(float meter, int unit) {
        float result = 0;
        switch (unit) {
            case KMH:
                result = meter * 0.001f;
                break;
            case MPH:
                result = meter * 0.00062f;
                break;
            case KN:
                result = meter * 0.00054f;
        }
        return result;
    }
}
