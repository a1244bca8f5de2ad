// Stand-in for Google Mobile Ads (play-services-ads): the served versions are either too old for this API
// (19.0.1) or need androidx.core >= 1.10 (25.5.0), and no ad service can be reached here. Called members only;
// the banner size.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
