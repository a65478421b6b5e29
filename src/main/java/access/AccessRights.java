package access;

/**
 * The account's access rights, as the server last reported them (app.billing.PaymentSync fills
 * AppState.cacheStore with one of these). Defaults are an unpaid account.
 */
public class AccessRights {
    public boolean hasSubscription;
    public boolean active;
    public boolean paymentPaused;
    public boolean subscribeOff;
    public boolean paymentsEnabled;
    public boolean paid;
    public boolean testMode;
    public int planType;
}
