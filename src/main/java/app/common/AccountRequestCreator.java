/*
 * Rebuilds an AccountRequest by reading safe-parcel fields until the end position recorded in the
 * object header. Ids 1 to 6 map to constructor arguments, and unknown ids are skipped rather than
 * rejected. Fields absent from the parcel keep their defaults of null or false.
 */
package app.common;

import android.os.IBinder;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    int end = SafeParcelReader.validateObjectHeader(in);
    String name = null;
    IBinder obj = null;
    boolean prompt = false;
    boolean requestForRfh = false;
    boolean baseAuth = false;
    boolean callerInfo = false;
    while (in.dataPosition() < end) {
      int position = SafeParcelReader.readHeader(in);
      switch (SafeParcelReader.getFieldId(position)) {
        case 1:
          name = SafeParcelReader.createString(in, position);
          break;
        case 2:
          prompt = SafeParcelReader.readBoolean(in, position);
          break;
        case 3:
          requestForRfh = SafeParcelReader.readBoolean(in, position);
          break;
        case 4:
          obj = SafeParcelReader.readIBinder(in, position);
          break;
        case 5:
          baseAuth = SafeParcelReader.readBoolean(in, position);
          break;
        case 6:
          callerInfo = SafeParcelReader.readBoolean(in, position);
          break;
        default:
          SafeParcelReader.skipUnknownField(in, position);
          break;
      }
    }
    // Throws if reading did not stop exactly at the end position from the header.
    SafeParcelReader.ensureAtEnd(in, end);
    // Arguments follow the constructor's order: field 3 becomes saveCredentials, 5 becomes
    // enabled, and 6 becomes debuggable.
    return new AccountRequest(name, prompt, requestForRfh, obj, baseAuth, callerInfo);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AccountRequest[size];
  }
}
