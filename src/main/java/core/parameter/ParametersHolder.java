package core.parameter;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

public class ParametersHolder {
  private final List _values;

  public static final Companion Companion = new Companion(null);

  public ParametersHolder(List _values) {
    Intrinsics.checkNotNullParameter(_values, "_values");
    // The list is kept by reference, not copied, so later changes to it show through.
    this._values = _values;
  }

  // Returns the first non-null value that is an instance of the given class, or null.
  public Object findByClass(KClass clazz) {
    Intrinsics.checkNotNullParameter(clazz, "clazz");
    Iterator it = ((Iterable) _values).iterator();
    Object obj;
    do {
      // obj is reset on each pass, so a skipped element keeps the loop going.
      obj = null;
      if (!it.hasNext()) {
        return null;
      }
      Object next = it.next();
      // Null elements are never returned.
      if (clazz.isInstance(next) && next != null) {
        obj = next;
      }
    } while (obj == null);
    return obj;
  }

  // Bit 0 of mask set means the list was omitted and an empty one is used.
  public ParametersHolder(List list, int mask, DefaultConstructorMarker marker) {
    this((mask & 1) != 0 ? new ArrayList() : list);
  }

  @Override
  public String toString() {
    return "DefinitionParameters" + CollectionsKt.toList((Iterable) _values);
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {
    }
  }
}
