/*
 * Contract for fetching remote settings from an argument map and two two-argument Kotlin
 * callbacks, with a Continuation for the result.
 */
package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface RemoteConfigFetcher {

    Object fetch(
            Map data_collection_arguments,
            Function2 fireRemoteConfig,
            Function2 sessionConfigs,
            Continuation sessionConfigRemoteFetch);
}
