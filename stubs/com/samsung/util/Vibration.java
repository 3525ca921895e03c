package com.samsung.util;

/**
 * Stand-in for the phone's vibration device: it does nothing.
 */
public class Vibration
{
    public static void start(final int duration, final int strength) {
    }
}
