package d0;

import androidx.datastore.core.CorruptionException;

import kh.d_2;

public final class a_2 implements c0.a_2 {
    @Override
    public Object a(CorruptionException corruptionException, d_2 continuation) {
        // No replacement data is produced. The CorruptionException propagates unchanged and the
        // continuation is never resumed.
        throw sneakyThrow(corruptionException);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
