/*
 * Immutable value holding five optional session settings, any of which may be null. equals,
 * hashCode and toString cover all five fields in the same order. Two instances compare equal
 * exactly when every field matches, with two nulls counting as a match.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {
    private final Boolean sessionEnabled;
    private final Double samplingRate;
    /**
     * Restart timeout is kept as a plain Integer, unlike the Duration that SessionConfigProvider
     * returns.
     */
    private final Integer restartTimeout;
    private final Integer cacheDuration;
    private final Long cacheUpdatedTime;

    public SessionConfigs(
            Boolean sessionEnabled,
            Double samplingRate,
            Integer restartTimeout,
            Integer cacheDuration,
            Long cacheUpdatedTime) {
        this.sessionEnabled = sessionEnabled;
        this.samplingRate = samplingRate;
        this.restartTimeout = restartTimeout;
        this.cacheDuration = cacheDuration;
        this.cacheUpdatedTime = cacheUpdatedTime;
    }

    public final Integer getCacheDuration() {
        return cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return sessionEnabled;
    }

    public final Integer getRestartTimeout() {
        return restartTimeout;
    }

    public final Double getSamplingRate() {
        return samplingRate;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs other = (SessionConfigs) object;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the Double
        // field follows Double.equals.
        if (!Intrinsics.areEqual(sessionEnabled, other.sessionEnabled)) {
            return false;
        }
        if (!Intrinsics.areEqual(samplingRate, other.samplingRate)) {
            return false;
        }
        if (!Intrinsics.areEqual(restartTimeout, other.restartTimeout)) {
            return false;
        }
        if (!Intrinsics.areEqual(cacheDuration, other.cacheDuration)) {
            return false;
        }
        return Intrinsics.areEqual(cacheUpdatedTime, other.cacheUpdatedTime);
    }

    @Override
    public int hashCode() {
        // Each field's hash, with null as 0, is folded in by multiplying the running total by 31.
        // For example, only cacheDuration = 2 set gives 2 × 31 = 62, and all nulls give 0.
        return ((((((((sessionEnabled == null ? 0 : sessionEnabled.hashCode()) * 31)
                + (samplingRate == null ? 0 : samplingRate.hashCode())) * 31)
                + (restartTimeout == null ? 0 : restartTimeout.hashCode())) * 31)
                + (cacheDuration == null ? 0 : cacheDuration.hashCode())) * 31)
                + (cacheUpdatedTime == null ? 0 : cacheUpdatedTime.hashCode());
    }

    @Override
    public String toString() {
        // The labels for samplingRate and restartTimeout carry a session prefix that the field
        // names lack.
        return "SessionConfigs(sessionEnabled=" + sessionEnabled
                + ", sessionSamplingRate=" + samplingRate
                + ", sessionRestartTimeout=" + restartTimeout
                + ", cacheDuration=" + cacheDuration
                + ", cacheUpdatedTime=" + cacheUpdatedTime + ")";
    }
}
