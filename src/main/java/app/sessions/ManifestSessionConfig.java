/*
 * Reads session settings from this app's manifest meta-data for SessionConfigProvider. The Bundle
 * is fetched once in the constructor. Each getter checks its key and returns null when it is
 * absent, so an unset value is distinct from false or zero. fetchRemote does no fetching and
 * defers to the interface default, which returns Unit.
 */
package app.sessions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class ManifestSessionConfig implements SessionConfigProvider {
    private final Bundle metaData;
    private static final Companion companion = new Companion(null);

    public ManifestSessionConfig(Context applicationContext) {
        try {
            ApplicationInfo applicationInfo = applicationContext.getPackageManager()
                    .getApplicationInfo(
                            applicationContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A manifest without meta-data gives null; Bundle.EMPTY lets every getter call
            // containsKey without a null check.
            this.metaData = applicationInfo.metaData == null ? Bundle.EMPTY : applicationInfo.metaData;
        } catch (Throwable throwable) {
            // A failed package lookup propagates as the original exception, not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Boolean getSessionEnabled() {
        Bundle bundle = this.metaData;
        return bundle.containsKey("firebase_sessions_enabled")
                ? Boolean.valueOf(bundle.getBoolean("firebase_sessions_enabled"))
                : null;
    }

    @Override
    public Duration getRestartTimeout() {
        Bundle bundle = this.metaData;
        if (bundle.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The value is whole seconds: 1800 becomes a 30-minute Duration, boxed for the
            // nullable return.
            return boxDuration(DurationKt.toDuration(
                    bundle.getInt("firebase_sessions_sessions_restart_timeout"),
                    DurationUnit.SECONDS));
        }
        return null;
    }

    @Override
    public Double getSamplingRate() {
        Bundle bundle = this.metaData;
        return bundle.containsKey("firebase_sessions_sampling_rate")
                ? Double.valueOf(bundle.getDouble("firebase_sessions_sampling_rate"))
                : null;
    }

    @Override
    public Object fetchRemote(Continuation sessionConfigRemoteFetch) {
        return SessionConfigProvider.DefaultImpls.fetchRemoteDefault(this, sessionConfigRemoteFetch);
    }

    // Rethrows checked exceptions (e.g. NameNotFoundException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // Wraps a raw Duration value in its boxed form; the boxing method's name is not legal in Java.
    private static Duration boxDuration(long rawValue) {
        try {
            // box-impl is static, so invoke gets a null receiver; reflection failures are rethrown
            // unchanged.
            return (Duration) Duration.class.getMethod("box-impl", long.class).invoke(null, rawValue);
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
