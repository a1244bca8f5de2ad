/*
 * Reward settings: a daily like limit and its reward, a registration reward, and a watch-ad reward
 * that starts at 5 unless set. getDisplayReward turns the registration reward into display text.
 */
package com.solvonex.memasik.api.response;

public class Configs {
    private int daily_likes;
    private float daily_likes_reward;
    private float registration_reward;
    private int watch_ad_reward = 5;

    /**
     * Drops the decimal part only when the float is a whole number: 10.0 gives "10" and 2.5 gives
     * "2.5", because the int cast truncates and matches the float only when there is no fraction.
     */
    public String getDisplayReward() {
        if (registration_reward == (int) registration_reward) {
            return "" + (int) registration_reward;
        } else {
            return "" + registration_reward;
        }
    }

    public int getDaily_likes() {
        return daily_likes;
    }

    public float getDaily_likes_reward() {
        return daily_likes_reward;
    }

    public float getRegistrationReward() {
        return registration_reward;
    }

    public int getWatchAdReward() {
        return watch_ad_reward;
    }

    public void setDaily_likes(int daily_likes) {
        this.daily_likes = daily_likes;
    }

    public void setDaily_likes_reward(float daily_likes_reward) {
        this.daily_likes_reward = daily_likes_reward;
    }

    public void setRegistration_reward(float register) {
        this.registration_reward = register;
    }

    public void setWatchAdReward(int watchAdReward) {
        this.watch_ad_reward = watchAdReward;
    }
}
