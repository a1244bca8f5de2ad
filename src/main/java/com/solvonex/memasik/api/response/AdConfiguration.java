/*
 * Holds a single showShareBanner flag, false until set, with a getter and setter.
 */
package com.solvonex.memasik.api.response;

public class AdConfiguration {
    private boolean showShareBanner;

    public boolean isShowShareBanner() {
        return showShareBanner;
    }

    public void setShowShareBanner(boolean showShareBanner) {
        this.showShareBanner = showShareBanner;
    }
}
