/*
 * Immutable fetch settings built through the nested Builder. build copies the builder's current
 * values, so later setter calls don't change instances already built.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class RemoteConfigSettings {

  private final long fetchTimeoutInSeconds;
  private final long minimumFetchIntervalInSeconds;

  private RemoteConfigSettings(Builder paramBuilder) {
    this.fetchTimeoutInSeconds = paramBuilder.fetchTimeoutInSeconds;
    this.minimumFetchIntervalInSeconds = paramBuilder.minimumFetchIntervalInSeconds;
  }

  public long getFetchTimeoutInSeconds() {
    return this.fetchTimeoutInSeconds;
  }

  public long getMinimumFetchIntervalInSeconds() {
    return this.minimumFetchIntervalInSeconds;
  }

  public static class Builder {

    /**
     * The timeout has no setter here, so every built instance reports 60 seconds.
     */
    private long fetchTimeoutInSeconds = 60L;
    private long minimumFetchIntervalInSeconds = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

    public Builder setMinimumFetchIntervalInSeconds(long interval) {
      // Zero passes; a negative value throws before the field changes, so the builder keeps its
      // previous interval.
      if (interval < 0L) {
        throw new IllegalArgumentException("Minimum interval between fetches has to "
            + "be a non-negative number. " + interval + " is an invalid argument");
      }
      this.minimumFetchIntervalInSeconds = interval;
      return this;
    }

    public RemoteConfigSettings build() {
      return new RemoteConfigSettings(this);
    }
  }
}
