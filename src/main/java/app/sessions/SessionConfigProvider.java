package app.sessions;

import gh.s_2;
import kh.d_2;

/**
 * Getters are nullable; null means this provider does not set the value.
 */
public interface SessionConfigProvider {
    Boolean getSessionEnabled();

    bi.a_2 getRestartTimeout();

    Double getSamplingRate();

    Object fetchRemote(d_2 sessionConfigRemoteFetch);

    public static abstract class DefaultImpls {
        public static Object fetchRemoteDefault(SessionConfigProvider provider, d_2 sessionConfigRemoteFetch) {
            return s_2.a;
        }
    }
}
