/*
 * Builds the checkout page for one set of products. The constructor stores its inputs and calls
 * initView, which loads the price strings, checks the inputs and runs loadItems. loadItems calls
 * buildItems, which picks in-app or subscription products by pageConfig.siteId and plan id, writes
 * discount percents into them, validates each chosen product and wraps it in a PaymentItem. A
 * non-empty list goes to a new PaymentAdapter and a PaymentLayoutAdjuster, and only then does
 * initView switch to the checkout subpage, set the title and enable the purchase button; each
 * failing stage shows its own error code.
 */
package app.payment;

import app.ui.AppUtils;
import app.ui.ViewUtils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppLog;
import app.core.NavItem;

import java.util.ArrayList;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.page_payment.PaymentListView;

import app.billing2.ProductInfo;
import app.state.GlobalConfig;
import app.model.PlanInfo;
import app.model.ProductCatalog;

public class PaymentPage {
    private final AppCompatActivity activity;
    private final String pageType;
    private final PlanInfo pageConfig;
    private final ProductCatalog plans;
    private final PaymentListView paymentListView;
    /**
     * Set by buildItems from the site id, and applied to the toolbar only after the items are
     * shown.
     */
    private String pageTitle = null;
    /**
     * Loaded from resources in initView and read by priceFor, so they must be loaded before
     * buildItems runs.
     */
    private String priceOneMonth;
    private String priceThreeMonth;
    private String priceSixMonth;
    private String priceYear;
    private String priceMonthlySubscription;
    private String priceAnnualSubscription;

    public PaymentPage(AppCompatActivity activity, String pageType, ProductCatalog plans, PlanInfo pageConfig) {
        this.activity = activity;
        this.pageType = pageType;
        this.plans = plans;
        this.pageConfig = pageConfig;
        this.paymentListView = activity.findViewById(R.id.payment_page_list_id);
        GlobalConfig.label = "page_subscribe";
        // initView runs last, after paymentListView has been looked up, because it disables and
        // then fills that list.
        initView();
    }

    /**
     * Включает или отключает кнопку оплаты.
     */
    public static void setPurchaseButtonEnabled(AppCompatActivity activity, boolean enabled) {
        try {
            // A missing button throws here and the exception is only logged.
            activity.findViewById(R.id.purchase_button_id).setEnabled(enabled);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows the technical error with the given code and one retry; unlike the adapter's version,
     * there is no button to re-enable.
     */
    private void showError(String errorCode) {
        NavItem navItem = new NavItem(activity, activity.getString(R.string.tech_error), 0, errorCode);
        navItem.retries = 1;
        ViewUtils.showErrorInfo(navItem);
    }

    /**
     * Строит список тарифов для текущей страницы.
     */
    @SuppressLint("Range")
    private List<PaymentItem> buildItems() {
        try {
            int siteId = pageConfig.siteId;
            int planId;
            String type; // тип (inapp или subs)
            // siteId 1 builds a one-off purchase page from inappPlanId and 2 a subscription page
            // from subsPlanId. Any other value returns null, which initView reports as 40003.
            switch (siteId) {
                // payment page
                case 1:
                    pageTitle = activity.getString(R.string.paypage_title);
                    planId = pageConfig.inappPlanId;
                    type = "inapp";
                    break;
                // subscribe
                case 2:
                    pageTitle = activity.getString(R.string.subscribe_page_title);
                    planId = pageConfig.subsPlanId;
                    type = "subs";
                    break;
                default:
                    return null;
            }
            // Контейнер для покупок.
            List<ProductInfo> productInfoList = new ArrayList<>();
            ProductInfo businessDataOneMonth;
            ProductInfo businessDataThreeMonth;
            ProductInfo businessDataSixMonth;
            ProductInfo businessDataYear;
            switch (type) {
                case "subs":
                    // Discounts are computed over the whole product list of this type before any
                    // lookup, so every product found below already carries its percent in
                    // quantity.
                    applyDiscounts(plans.subsProducts);
                    // Subscription plan 1 offers the monthly product and plan 2 monthly plus
                    // yearly; one missing product voids the whole page. Any other plan id leaves
                    // the list empty, and null is returned further down.
                    switch (planId) {
                        case 1:
                            businessDataOneMonth = findProduct("subscribe_one_month_test", type);
                            if (businessDataOneMonth == null) return null;
                            productInfoList.add(businessDataOneMonth);
                            break;
                        case 2:
                            businessDataOneMonth = findProduct("subscribe_one_month_test", type);
                            businessDataYear = findProduct("subscribe_year", type);
                            if (businessDataOneMonth == null || businessDataYear == null) return null;
                            productInfoList.add(businessDataOneMonth);
                            productInfoList.add(businessDataYear);
                            break;
                    }
                    break;
                case "inapp":
                    applyDiscounts(plans.inappProducts);
                    // In-app plans add products in a fixed order, which is also the row order: 1
                    // monthly; 2 monthly and yearly; 3 adds six months between them; 4 adds three
                    // and six months.
                    switch (planId) {
                        case 1:
                            businessDataOneMonth = findProduct("pay_one_month", type);
                            if (businessDataOneMonth == null) return null;
                            productInfoList.add(businessDataOneMonth);
                            break;
                        case 2:
                            businessDataOneMonth = findProduct("pay_one_month", type);
                            businessDataYear = findProduct("pay_year", type);
                            if (businessDataOneMonth == null || businessDataYear == null) return null;
                            productInfoList.add(businessDataOneMonth);
                            productInfoList.add(businessDataYear);
                            break;
                        case 3:
                            businessDataOneMonth = findProduct("pay_one_month", type);
                            businessDataSixMonth = findProduct("pay_six_month", type);
                            businessDataYear = findProduct("pay_year", type);
                            if (businessDataOneMonth == null || businessDataSixMonth == null || businessDataYear == null)
                                return null;
                            productInfoList.add(businessDataOneMonth);
                            productInfoList.add(businessDataSixMonth);
                            productInfoList.add(businessDataYear);
                            break;
                        case 4:
                            businessDataOneMonth = findProduct("pay_one_month", type);
                            businessDataThreeMonth = findProduct("pay_three_month", type);
                            businessDataSixMonth = findProduct("pay_six_month", type);
                            businessDataYear = findProduct("pay_year", type);
                            if (businessDataOneMonth == null || businessDataThreeMonth == null || businessDataSixMonth == null || businessDataYear == null)
                                return null;
                            productInfoList.add(businessDataOneMonth);
                            productInfoList.add(businessDataThreeMonth);
                            productInfoList.add(businessDataSixMonth);
                            productInfoList.add(businessDataYear);
                            break;
                    }
                    break;
            }
            // Годовой тариф выбран по умолчанию.
            List<PaymentItem> items = new ArrayList<>();
            for (int i = 0; i < productInfoList.size(); i++) {
                ProductInfo product = productInfoList.get(i);
                String productType = product.getTitle();
                boolean selected = false;
                // Each plan holds at most one yearly product, so at most one row starts selected;
                // plan 1 starts with none.
                switch (productType) {
                    case "pay_year":
                    case "subscribe_year":
                        selected = true;
                        break;
                }
                String formattedPrice = priceFor(product);
                String offerId = product.currency;
                String orderId = product.offerToken;
                long priceAmount = product.priceMicros;
                // One invalid product rejects the whole list: a null price string, a null currency
                // or offerToken, or a price under one micro.
                if (formattedPrice == null || offerId == null || orderId == null || priceAmount < 1)
                    return null;
                // Ids start at 1 and follow list order, so they are unique and never equal the
                // adapter's -1 marker. Example: plan 2 gives the monthly product id 1 and the
                // yearly one id 2.
                PaymentItem item = new PaymentItem(i + 1, product, formattedPrice);
                item.setSelected(selected);
                items.add(item);
            }
            // The list is empty here only for an unknown plan id.
            if (items.isEmpty()) return null;
            return items;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Returns the first product in the list for this type whose title equals productType. A
     * product with a null title ends the scan with null even if a match follows it; an unknown
     * type or an empty list also gives null.
     */
    private ProductInfo findProduct(String productType, String type) {
        try {
            List<ProductInfo> skuDetailsList;
            switch (type) {
                case "inapp":
                    skuDetailsList = plans.inappProducts;
                    break;
                case "subs":
                    skuDetailsList = plans.subsProducts;
                    break;
                default:
                    return null;
            }
            if (skuDetailsList == null || skuDetailsList.isEmpty()) return null;
            for (int i = 0; i < skuDetailsList.size(); i++) {
                ProductInfo product = skuDetailsList.get(i);
                if (product.getTitle() == null) return null;
                if (productType.equals(product.getTitle())) {
                    return product;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Maps the product's title to a price string loaded in initView; titles outside the six listed
     * cases give null, which makes buildItems reject the page.
     */
    private String priceFor(ProductInfo product) {
        String price = null;
        try {
            String productType = product.getTitle();
            switch (productType) {
                case "pay_one_month":
                    price = priceOneMonth;
                    break;
                case "pay_three_month":
                    price = priceThreeMonth;
                    break;
                case "pay_six_month":
                    price = priceSixMonth;
                    break;
                case "pay_year":
                    price = priceYear;
                    break;
                case "subscribe_one_month_test":
                    price = priceMonthlySubscription;
                    break;
                case "subscribe_year":
                    price = priceAnnualSubscription;
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return price;
    }

    private void initView() {
        try {
            priceOneMonth = activity.getString(R.string.price_plan1);
            priceThreeMonth = activity.getString(R.string.price_plan2);
            priceSixMonth = activity.getString(R.string.price_plan3);
            priceYear = activity.getString(R.string.price_plan4);
            priceMonthlySubscription = activity.getString(R.string.abc_monthly_subscribe);
            priceAnnualSubscription = activity.getString(R.string.abc_annual_subscribe);
            // The list starts disabled; loadItems enables it only when there are items to show.
            paymentListView.setEnabled(false);
            paymentListView.setNestedScrollingEnabled(false);

            // A missing catalog or page config is reported as 40002 before any items are built.
            if (plans == null || pageConfig == null) {
                showError("40002");
                return;
            }
            // Error 40003 covers every way buildItems returns null: an unknown site or plan id, a
            // missing product, or an invalid one.
            if (!loadItems()) {
                showError("40003");
                return;
            }
            showPayFuncInfo();
            ViewUtils.showPageView(activity,"page_checkout");
            ViewUtils.setSubpage(activity, "page_checkout");
            AppViewPager pager = activity.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            if (pageTitle != null) {
                ViewUtils.setToolbarTitle(activity, pageTitle, 20, true);
            }
            ViewUtils.dismissDialog();
            // The button is enabled last, after the adapter has attached its click handler.
            setPurchaseButtonEnabled(activity, true);

        } catch (Exception e) {
            AppLog.logException(e);
            // Any exception while building the page shows 40004.
            showError("40004");
        }
    }

    /**
     * Показать список.
     *
     * @param items список тарифов.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showItems(List<PaymentItem> items) {
        PaymentAdapter adapter = new PaymentAdapter(activity, items, pageType);
        // With no item animator, selection changes redraw rows without the default change
        // animation.
        paymentListView.setItemAnimator(null);
        paymentListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The body is adjusted only after the adapter is attached; the adjuster does all its work
        // in its constructor.
        new PaymentLayoutAdjuster(activity);
    }

    private void showPayFuncInfo() {
        Drawable checkIcon = AppUtils.loadDrawable(activity, R.drawable.ic_baseline_check_green);
        TextView payInfo = activity.findViewById(R.id.pay_func_info_id);
        // Renders the HTML resource with the check icon inserted at size 18.
        payInfo.setText(AppUtils.htmlToSpannedWithImage(activity.getString(R.string.payment_func_info_phone),
                checkIcon, 18));
    }

    private void applyDiscounts(List<ProductInfo> skuDetailsList) {
        try {
            // The product at index 0, whatever its type, is the baseline and gets 0 percent.
            long firstPriceMicros = 0;
            for (int i = 0; i < skuDetailsList.size(); i++) {
                ProductInfo product = skuDetailsList.get(i);
                // The three- and six-month purchase types and both yearly types get their month
                // counts; every other title counts as one month.
                int addMonths = 1;
                switch (product.getTitle()) {
                    case "pay_three_month":
                        addMonths = 3;
                        break;
                    case "pay_six_month":
                        addMonths = 6;
                        break;
                    case "pay_year":
                    case "subscribe_year":
                        addMonths = 12;
                        break;
                }
                if (i == 0) {
                    firstPriceMicros = product.priceMicros;
                    product.quantity = 0;
                } else {
                    // скидка относительно месячной цены первого тарифа
                    float productPricePerMonth = (float) (product.priceMicros / addMonths);
                    product.quantity = (int) (100.0F - productPricePerMonth / firstPriceMicros * 100.0F);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns true only when a non-empty list was shown; the list is enabled and made visible
     * before the adapter is attached.
     */
    private boolean loadItems() {
        try {
            List<PaymentItem> items = buildItems();
            if (items != null && !items.isEmpty()) {
                paymentListView.setEnabled(true);
                paymentListView.setVisibility(View.VISIBLE);
                showItems(items);
                return true;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
