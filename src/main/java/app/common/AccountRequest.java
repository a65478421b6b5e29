package app.common;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountRequest extends v3.a_2 {
  public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
  private final String accountName;
  private final boolean allowPrompt;
  private final boolean saveCredentials;
  private final Context context;
  private final boolean enabled;
  private final boolean debuggable;

  AccountRequest(
      String accountName,
      boolean allowPrompt,
      boolean saveCredentials,
      IBinder binder,
      boolean enabled,
      boolean debuggable) {
    this.accountName = accountName;
    this.allowPrompt = allowPrompt;
    this.saveCredentials = saveCredentials;
    this.context = (Context) c4.b_2.h(c4.a_2.a_3.f(binder));
    this.enabled = enabled;
    this.debuggable = debuggable;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    String accountName = this.accountName;
    int header = v3.c_2.a(out);
    v3.c_2.n(out, 1, accountName, false);
    v3.c_2.c(out, 2, this.allowPrompt);
    v3.c_2.c(out, 3, this.saveCredentials);
    v3.c_2.h(out, 4, (IBinder) c4.b_2.J0(this.context), false);
    v3.c_2.c(out, 5, this.enabled);
    v3.c_2.c(out, 6, this.debuggable);
    v3.c_2.b(out, header);
  }
}
