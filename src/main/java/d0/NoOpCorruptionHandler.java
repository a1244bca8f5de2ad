/*
 * DataStore corruption handler that rethrows the received CorruptionException unchanged instead of
 * recovering, so the DataStore operation fails with it.
 */
package d0;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;

public final class NoOpCorruptionHandler implements androidx.datastore.core.CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException corruptionException, Continuation continuation) {
        // sneakyThrow always throws, so this outer throw never runs.
        throw sneakyThrow(corruptionException);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
