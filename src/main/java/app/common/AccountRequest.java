/*
 * A safe-parcelable value holding an account name, four flags and a Context that crosses Binder as
 * an object wrapper. writeToParcel writes field ids 1 to 6 in a fixed order. AccountRequestCreator
 * reads the same ids and calls the package-private constructor, so the ids on both sides must stay
 * matched.
 */
package app.common;

import android.content.Context;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountRequest extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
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
    // Unwraps the Binder back into the object it carries; the cast throws ClassCastException if
    // that object is not a Context.
    this.context = (Context) com.google.android.gms.dynamic.ObjectWrapper.unwrap(com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(binder));
    this.enabled = enabled;
    this.debuggable = debuggable;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    String accountName = this.accountName;
    int header = SafeParcelWriter.beginObjectHeader(out);
    SafeParcelWriter.writeString(out, 1, accountName, false);
    SafeParcelWriter.writeBoolean(out, 2, this.allowPrompt);
    SafeParcelWriter.writeBoolean(out, 3, this.saveCredentials);
    // Wraps the context again, mirroring the constructor's unwrap. The wrapper is cast to IBinder
    // so it can be written as field 4.
    SafeParcelWriter.writeIBinder(out, 4, (IBinder) com.google.android.gms.dynamic.ObjectWrapper.wrap(this.context), false);
    SafeParcelWriter.writeBoolean(out, 5, this.enabled);
    SafeParcelWriter.writeBoolean(out, 6, this.debuggable);
    SafeParcelWriter.finishObjectHeader(out, header);
  }
}
