/*
 * Checks that an object put into a PreferenceStore is read back from its stored JSON after the
 * in-memory cache is cleared.
 */
package storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solvonex.memasik.data.IntSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void storedObjectIsReadBackFromItsJsonOnceTheCacheIsGone() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferenceStore(context) { }.putObject("my_following2", new IntSet(new HashSet<>(Arrays.asList(3, 7))));

        // Clearing the cache leaves getObject only the JSON written above to rebuild the IntSet
        // from.
        PreferenceStore fresh = new PreferenceStore(context) {
            { getCache().clear(); }
        };
        IntSet read = (IntSet) fresh.getObject("my_following2", IntSet.class);

        assertEquals(new HashSet<>(Arrays.asList(3, 7)), read.set);
    }
}
