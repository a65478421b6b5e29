package app.common;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionedFeature extends v3.a_2 {
  public static final Parcelable.Creator<VersionedFeature> CREATOR = new VersionedFeatureCreator();
  private final String name;

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof VersionedFeature) {
      VersionedFeature other = (VersionedFeature) obj;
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
    return u3.o_2.c(this.getName(), getVersion());
  }

  @Override
  public final String toString() {
    u3.o_2.a_2 helper = u3.o_2.d(this);
    helper.a("name", this.getName());
    helper.a("version", getVersion());
    return helper.toString();
  }

  @Deprecated
  private final int legacyVersion;

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int header = v3.c_2.a(dest);
    v3.c_2.n(dest, 1, this.getName(), false);
    v3.c_2.i(dest, 2, this.legacyVersion);
    v3.c_2.k(dest, 3, this.getVersion());
    v3.c_2.b(dest, header);
  }

  public VersionedFeature(String name, int legacyVersion, long version) {
    this.name = name;
    this.legacyVersion = legacyVersion;
    this.versionCode = version;
  }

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
