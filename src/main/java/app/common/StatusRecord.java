package app.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusRecord extends v3.a_2 {
  public static final Parcelable.Creator<StatusRecord> CREATOR = new StatusRecordCreator();

  private final boolean enabled;

  private final String label;

  private final int typeLevel;

  private final int modeLevel;

  StatusRecord(boolean enabled, String label, int type, int mode) {
    this.enabled = enabled;
    this.label = label;
    this.typeLevel = StatusType.resolve(type) - 1;
    this.modeLevel = StatusMode.resolve(mode) - 1;
  }

  public final int getMode() {
    return StatusMode.resolve(this.modeLevel);
  }

  public final int getType() {
    return StatusType.resolve(this.typeLevel);
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    int header = v3.c_2.a(out);
    v3.c_2.c(out, 1, this.enabled);
    v3.c_2.n(out, 2, this.label, false);
    v3.c_2.i(out, 3, this.typeLevel);
    v3.c_2.i(out, 4, this.modeLevel);
    v3.c_2.b(out, header);
  }

  public final String getLabel() {
    return this.label;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }
}
