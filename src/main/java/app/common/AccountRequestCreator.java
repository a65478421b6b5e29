package app.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    int end = v3.b_2.u(in);
    String name = null;
    IBinder obj = null;
    boolean prompt = false;
    boolean requestForRfh = false;
    boolean baseAuth = false;
    boolean callerInfo = false;
    while (in.dataPosition() < end) {
      int position = v3.b_2.n(in);
      switch (v3.b_2.i(position)) {
        case 1:
          name = v3.b_2.d(in, position);
          break;
        case 2:
          prompt = v3.b_2.j(in, position);
          break;
        case 3:
          requestForRfh = v3.b_2.j(in, position);
          break;
        case 4:
          obj = v3.b_2.o(in, position);
          break;
        case 5:
          baseAuth = v3.b_2.j(in, position);
          break;
        case 6:
          callerInfo = v3.b_2.j(in, position);
          break;
        default:
          v3.b_2.t(in, position);
          break;
      }
    }
    v3.b_2.h(in, end);
    return new AccountRequest(name, prompt, requestForRfh, obj, baseAuth, callerInfo);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AccountRequest[size];
  }
}
