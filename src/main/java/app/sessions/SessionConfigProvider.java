/*
 * Contract for session settings; boxed return types let implementations return null, as
 * ManifestSessionConfig does for missing keys. DefaultImpls gives a fetchRemote that returns Unit
 * at once.
 */
package app.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public interface SessionConfigProvider {
    Boolean getSessionEnabled();

    Duration getRestartTimeout();

    Double getSamplingRate();

    Object fetchRemote(Continuation sessionConfigRemoteFetch);

    public static abstract class DefaultImpls {
        public static Object fetchRemoteDefault(SessionConfigProvider provider, Continuation sessionConfigRemoteFetch) {
            return Unit.INSTANCE;
        }
    }
}
