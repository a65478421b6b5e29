/*
 * Rebuilds a parcelled feature into a VersionedFeature from a name, an int version (field 2) and a
 * long version (field 3). Fields are read in any order up to the object's end, and unknown ids are
 * skipped.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class VersionedFeatureCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    int end = SafeParcelReader.validateObjectHeader(in);
    String name = null;
    int legacyVersion = 0;
    // Starts at -1, so a parcel without field 3 gives version -1, while a missing field 2 gives 0.
    long version = -1L;
    while (in.dataPosition() < end) {
      int position = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(position)) {
        case 1:
          name = SafeParcelReader.createString(in, position);
          break;
        case 2:
          legacyVersion = SafeParcelReader.readInt(in, position);
          break;
        case 3:
          version = SafeParcelReader.readLong(in, position);
          break;
        default:
          SafeParcelReader.skipUnknownField(in, position);
          break;
      }
    }
    // Throws unless reading stopped exactly at the object's end, so a truncated or overlong object
    // fails here.
    SafeParcelReader.ensureAtEnd(in, end);
    return new VersionedFeature(name, legacyVersion, version);
  }

  @Override
  public final Object[] newArray(int size) {
    return new VersionedFeature[size];
  }
}
