/*
 * Immutable value listing the remote config keys that changed; equality and hash depend only on
 * that set.
 */
package app.remoteconfig;

import java.util.Set;

final class ConfigUpdate extends ConfigUpdateInfo {

  private final Set updatedKeys;

  ConfigUpdate(Set paramSet) {
    this.updatedKeys = paramSet;
    // Null is rejected at construction, so the getters, equals and hashCode can use the set
    // without checks.
    if (paramSet == null) throw new NullPointerException("Null updatedKeys");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    // Equal to any ConfigUpdateInfo with an equal key set, not only to instances of this class.
    if (obj instanceof ConfigUpdateInfo) {
      return this.updatedKeys.equals(
          ((ConfigUpdateInfo) obj).getUpdatedKeys());
    }
    return false;
  }

  @Override
  public Set getUpdatedKeys() {
    return this.updatedKeys;
  }

  @Override
  public int hashCode() {
    return 1000003 ^ this.updatedKeys.hashCode();
  }

  @Override
  public String toString() {
    return "ConfigUpdate{updatedKeys=" + this.updatedKeys + "}";
  }
}
