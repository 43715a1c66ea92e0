/*
 * Gives the current wall-clock time in milliseconds, read by GameDataService.
 */
package com.valrera.android.xsbusi.service;

public class TimeService {

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
