/*
 * A parcelable name and version pair with value equality. equals and hashCode both use the name
 * and the effective version from getVersion(). So a feature built with legacyVersion 5 and version
 * -1 equals one built with version 5. The parcel carries the name, the legacy int and the long
 * version as fields 1 to 3.
 */
package app.common;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import android.os.Parcelable;

public class VersionedFeature extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
  public static final Parcelable.Creator<VersionedFeature> CREATOR = new VersionedFeatureCreator();
  private final String name;

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof VersionedFeature) {
      VersionedFeature other = (VersionedFeature) obj;
      // Names are compared null-safely, and versions are compared after the legacy fallback.
      if (((this.getName() != null && this.getName().equals(other.getName()))
          || (this.getName() == null && other.getName() == null))
          && this.getVersion() == other.getVersion()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Hashes the same two values equals compares, so equal features produce equal hashes.
    return com.google.android.gms.common.internal.Objects.hashCode(this.getName(), getVersion());
  }

  @Override
  public final String toString() {
    com.google.android.gms.common.internal.Objects.ToStringHelper helper = com.google.android.gms.common.internal.Objects.toStringHelper(this);
    helper.add("name", this.getName());
    helper.add("version", getVersion());
    return helper.toString();
  }

  @Deprecated
  private final int legacyVersion;

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int header = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, this.getName(), false);
    SafeParcelWriter.writeInt(dest, 2, this.legacyVersion);
    SafeParcelWriter.writeLong(dest, 3, this.getVersion());
    SafeParcelWriter.finishObjectHeader(dest, header);
  }

  /**
   * Both versions are kept as given; getVersion() uses the long version unless it is -1.
   */
  public VersionedFeature(String name, int legacyVersion, long version) {
    this.name = name;
    this.legacyVersion = legacyVersion;
    this.versionCode = version;
  }

  /**
   * Sets legacyVersion to -1, so parcel field 2 carries -1. If version is also -1, getVersion()
   * returns -1.
   */
  public VersionedFeature(String name, long version) {
    this.name = name;
    this.versionCode = version;
    this.legacyVersion = -1;
  }

  public String getName() {
    return this.name;
  }

  // Falls back to the legacy version when no long version was set.
  public long getVersion() {
    return this.versionCode == -1L ? (long) this.legacyVersion : this.versionCode;
  }

  private final long versionCode;
}
