/*
 * Tracks a daily like count alongside a timestamp that marks when a reward state ends.
 * setRewardReached moves that timestamp to the end of today, and isRewardReached compares it with
 * the current clock.
 */
package com.solvonex.memasik.data;

import android.app.AlarmManager;

import app.api.mapper.MemeUtils;

public class DailyLikes {

    private int liked;

    private long time;

    public DailyLikes(long time, int liked) {
        this.time = time;
        this.liked = liked;
    }

    public DailyLikes() {
    }

    public int getLiked() {
        return liked;
    }

    public long getTime() {
        return time;
    }

    /**
     * True only while the current time is strictly before the stored time, so the default of zero
     * yields false.
     */
    public boolean isRewardReached() {
        return System.currentTimeMillis() < time;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public void setRewardReached() {
        // Adds one day in milliseconds to the value from MemeUtils.startOfToday().
        time = MemeUtils.startOfToday() + AlarmManager.INTERVAL_DAY;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
