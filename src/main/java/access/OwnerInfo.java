package access;

/** The purchase owner error from the server's error_owner answer (see OwnerErrorParser). */
public class OwnerInfo {
    public final boolean ownerMismatch;
    public final boolean purchaseDeleted;
    public final String ownerEmail;

    public OwnerInfo(boolean ownerMismatch, boolean purchaseDeleted, int ownerId, String ownerEmail) {
        this.ownerMismatch = ownerMismatch;
        this.purchaseDeleted = purchaseDeleted;
        this.ownerEmail = ownerEmail;
    }
}
