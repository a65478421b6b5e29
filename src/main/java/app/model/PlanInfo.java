package app.model;

/** The plans the server offers (get_payment_plans: purchase_plan, subscribe_plan, payment_method). */
public class PlanInfo {
    public final int inappPlanId;
    public final int subsPlanId;
    public final int siteId;

    public PlanInfo(int inappPlanId, int subsPlanId, int siteId) {
        this.inappPlanId = inappPlanId;
        this.subsPlanId = subsPlanId;
        this.siteId = siteId;
    }
}
