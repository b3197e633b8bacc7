/*
 * Millisecond timing constants for location update requests and the provider's shutdown delay.
 */
package ru.dalsanix.foregroundservice;

public class Environment {
    static final int UPDATE_INTERVAL = 1000 * 20;
    static final int FASTEST_INTERVAL = 1000 * 5;

    static final int TIME_TO_REFRESH = 1000 * 30;
}
