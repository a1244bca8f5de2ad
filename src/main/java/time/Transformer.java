/*
 * Declares one transform of a Request in Kotlin coroutine calling form, returning Object.
 */
package time;

import kotlin.coroutines.Continuation;

public interface Transformer {
  Object transform(Request request, Continuation continuation);
}
