package app.sessions;

import java.util.Map;

import kh.d_2;
import rh.p_2;

/**
 * Returns a bare Object, so callers must know and cast the concrete result type.
 */
public interface RemoteConfigFetcher {

    Object fetch(
            Map data_collection_arguments,
            p_2 fireRemoteConfig,
            p_2 sessionConfigs,
            d_2 sessionConfigRemoteFetch);
}
