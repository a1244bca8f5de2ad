/*
 * Attaches one exception to another as suppressed through Throwable.addSuppressed, which is looked
 * up by reflection once when ThrowableMethods initializes. When that lookup finds nothing, the
 * call does nothing. Any throwable raised inside, including a failed null check or an
 * InvocationTargetException from the reflective call, propagates unwrapped through sneakyThrow.
 * newRandom returns a new FallbackThreadLocalRandom.
 */
package app.util.exceptions;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressionHelper {
  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method method = ThrowableMethods.addSuppressedMethod;
      if (method != null) {
        method.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // sneakyThrow always throws, so this throw statement only satisfies the compiler; T is
      // inferred as RuntimeException, which means no throws clause is needed.
      throw sneakyThrow(thrown);
    }
  }

  public Random newRandom() {
    return new FallbackThreadLocalRandom();
  }

  // Rethrows any throwable as is, without wrapping checked exceptions.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Looks up Throwable's addSuppressed(Throwable) and getSuppressed() reflectively; either may be missing.
  private static final class ThrowableMethods {
    public static final Method addSuppressedMethod;
    public static final ThrowableMethods INSTANCE = new ThrowableMethods();
    public static final Method getSuppressedMethod;
    static {
      Method candidate;
      boolean matches;
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
      Method method = null;
      int length = throwableMethods.length;
      int index = 0;
      while (true) {
        if (index >= length) {
          // The scan ran out without a match, so addSuppressedMethod ends up null.
          candidate = null;
          break;
        }
        candidate = throwableMethods[index];
        if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
          Class<?>[] parameterTypes = candidate.getParameterTypes();
          Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          // singleOrNull yields null unless there is exactly one parameter, so only the
          // one-argument overload taking Throwable matches.
          if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
            matches = true;
          } else {
            matches = false;
          }
        } else {
          matches = false;
        }
        if (matches) {
          break;
        }
        index++;
      }
      addSuppressedMethod = candidate;
      int length2 = throwableMethods.length;
      int index2 = 0;
      while (true) {
        if (index2 >= length2) {
          break;
        }
        Method candidate2 = throwableMethods[index2];
        if (Intrinsics.areEqual(candidate2.getName(), "getSuppressed")) {
          // getSuppressed is matched by name alone, and the first such method is taken.
          method = candidate2;
          break;
        }
        index2++;
      }
      getSuppressedMethod = method;
    }
  }
}
