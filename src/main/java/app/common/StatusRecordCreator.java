/*
 * Rebuilds a parcelled status record into a StatusRecord by walking the parcel's fields until the
 * object's end. Fields 1 to 4 are the enabled flag, label, type and mode. Unknown field ids are
 * skipped, so newer writers can add fields.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusRecordCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    // validateObjectHeader reads the object header and returns the position where this object
    // ends, which bounds the loop below.
    int end = SafeParcelReader.validateObjectHeader(in);
    // These are the values passed on when a field is absent: false, null, 0 and 0.
    boolean enabled = false;
    String label = null;
    int type = 0;
    int mode = 0;
    while (in.dataPosition() < end) {
      int position = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(position)) {
        case 1:
          enabled = SafeParcelReader.readBoolean(in, position);
          break;
        case 2:
          label = SafeParcelReader.createString(in, position);
          break;
        case 3:
          type = SafeParcelReader.readInt(in, position);
          break;
        case 4:
          mode = SafeParcelReader.readInt(in, position);
          break;
        default:
          // Skipping moves past the unknown field's declared size, so the next header read starts
          // at the right place.
          SafeParcelReader.skipUnknownField(in, position);
          break;
      }
    }
    // Throws if the reads did not stop exactly at the end position, so a malformed parcel fails
    // rather than giving a partial record.
    SafeParcelReader.ensureAtEnd(in, end);
    return new StatusRecord(enabled, label, type, mode);
  }

  @Override
  public final Object[] newArray(int size) {
    return new StatusRecord[size];
  }
}
