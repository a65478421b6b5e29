/*
 * A parcelable record holding a flag, a label and two integer levels. Each level passes through
 * StatusType.resolve or StatusMode.resolve in the constructor and again in its getter.
 */
package app.common;

import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import android.os.Parcelable;

public final class StatusRecord extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
  public static final Parcelable.Creator<StatusRecord> CREATOR = new StatusRecordCreator();

  private final boolean enabled;

  private final String label;

  private final int typeLevel;

  private final int modeLevel;

  StatusRecord(boolean enabled, String label, int type, int mode) {
    this.enabled = enabled;
    this.label = label;
    // Stores resolve(type) minus one, and writeToParcel writes this stored value rather than the
    // argument. The getters pass the stored value back through resolve without adding the one
    // back.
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
    int header = SafeParcelWriter.beginObjectHeader(out);
    SafeParcelWriter.writeBoolean(out, 1, this.enabled);
    SafeParcelWriter.writeString(out, 2, this.label, false);
    SafeParcelWriter.writeInt(out, 3, this.typeLevel);
    SafeParcelWriter.writeInt(out, 4, this.modeLevel);
    SafeParcelWriter.finishObjectHeader(out, header);
  }

  public final String getLabel() {
    return this.label;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }
}
