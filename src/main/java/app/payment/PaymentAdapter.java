/*
 * Shows a list of tariff rows in a RecyclerView and keeps one selection, which drives the caption
 * above the purchase button and what a purchase click buys. Row taps reach onClick/onLongClick, go
 * through the installed listeners and end in selectItem. selectItem records the new selectedId,
 * queues the previous id in pendingDeselectIds and starts a task that clears those flags on the UI
 * thread. The constructor also wires views that belong to the activity rather than to rows: the
 * caption, the cancel-subscription link, the privacy text and the purchase button. A purchase
 * click takes the flagged item's ProductInfo to PurchaseManager, and failures show a numbered
 * technical error.
 */
package app.payment;

import app.ui.AppUtils;
import app.ui.ViewUtils;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.NavItem;
import app.html.ActivityHtmlFormatter;
import app.html.HtmlSpanBuilder;
import app.html.LinkColorMovementMethod;
import app.widget.PeriodicTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalrifen.games.app.R;

import app.billing.PurchaseManager;
import app.billing2.ProductInfo;

/**
 * The adapter itself is the click and long-click listener of every row view, and it finds the
 * row's position through the parent RecyclerView.
 */
public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private final AppCompatActivity activity;
    /**
     * A copy of the constructor's list, so indexes here are adapter positions; with stable ids on,
     * each item's id must be unique within it.
     */
    public List<PaymentItem> items;
    private final String pageType;
    private final String discountWord;
    private final View purchaseButton;
    private final TextView purchaseText;
    private final String activateOneYear;
    private final String activateOneMonth;
    private final String activateThreeMonth;
    private final String activateSixMonth;
    private final String purchaseOneYear;
    private final String purchaseOneMonth;
    private final String purchaseThreeMonth;
    private final String purchaseSixMonth;
    private final String abbrOneMonth;
    private final String abbrThreeMonth;
    private final String abbrSixMonth;
    private final String abbrYear;
    /**
     * Id of the item that owns the selection; -1 means nothing is selected yet, which lets bind
     * adopt an item that arrived already flagged.
     */
    private long selectedId = -1;
    /**
     * Ids of items that lost the selection but keep selected=true until the task started by
     * clearPendingDeselect resets them.
     */
    private final Set<Long> pendingDeselectIds = new HashSet<>();
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Height of a row's second price part, measured on the first bind and then shared by every
     * holder; 0 means not measured yet.
     */
    private int bodyHeight = 0;

    public PaymentAdapter(AppCompatActivity activity, List<PaymentItem> items, String pageType) {
        this.activity = activity;
        this.pageType = pageType;
        discountWord = activity.getString(R.string.word_discount);
        setHasStableIds(true);
        this.items = new ArrayList<>(items);
        // The installed listeners only route taps to selectItem; a listener passed to the public
        // setters replaces what a row tap does.
        initClickListener();
        initLongClickListener();
        purchaseText = activity.findViewById(R.id.purchase_text_id);
        activateOneYear = activity.getString(R.string.activate_one_year);
        activateOneMonth = activity.getString(R.string.activate_one_month);
        activateThreeMonth = activity.getString(R.string.activate_three_month);
        activateSixMonth = activity.getString(R.string.activate_six_month);
        purchaseOneYear = activity.getString(R.string.purchase_one_year);
        purchaseOneMonth = activity.getString(R.string.purchase_one_month);
        purchaseThreeMonth = activity.getString(R.string.purchase_three_month);
        purchaseSixMonth = activity.getString(R.string.purchase_six_month);
        abbrOneMonth = activity.getString(R.string.abc_abbr_one_month);
        abbrThreeMonth = activity.getString(R.string.abc_abbr_three_month);
        abbrSixMonth = activity.getString(R.string.abc_abbr_six_month);
        abbrYear = activity.getString(R.string.abc_abbr_year);
        // The button is looked up before initCancelLink, because that method enables it and
        // attaches onPurchaseClick; in the other order it would still be null there and the
        // failure would only be logged.
        purchaseButton = activity.findViewById(R.id.purchase_button_id);
        initCancelLink();
        initPrivacyLink();
    }

    /**
     * Re-enables the button when one is given so the user can try again, then shows the technical
     * error with the code and one retry.
     */
    private void showError(String errorCode, View button) {
        if (button != null) button.setEnabled(true);
        NavItem navItem = new NavItem(activity, activity.getString(R.string.tech_error), 0, errorCode);
        navItem.retries = 1;
        ViewUtils.showErrorInfo(navItem);
    }

    /**
     * Возвращает выбранный пользователем тариф.
     */
    private PaymentItem getSelectedItem() {
        // Returns the first flagged item in list order, or null when no item is flagged or the
        // scan throws.
        try {
            for (int i = 0; i < items.size(); i++) {
                PaymentItem item = items.get(i);
                if (item.selected) return item;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Инициация ссылки для отмены подписки.
     */
    private void initCancelLink() {
        try {
            TextView linkView = activity.findViewById(R.id.cancel_subscribe_link);
            String html = activity.getString(R.string.abc_subscribe_cancel_link);
            Spanned fromHtml = new HtmlSpanBuilder(activity, html, true, true).build();
            // Underlines the whole view and makes the tap highlight transparent; a tap opens the
            // Google Play subscription management page through openUrl.
            linkView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            linkView.setText(fromHtml);
            linkView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
            linkView.setOnClickListener((View view) -> openUrl("https://play.google.com/store/account/subscriptions", view));
            purchaseButton.setEnabled(true);
            purchaseButton.setOnClickListener(this::onPurchaseClick);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void openUrl(String url, View button) {
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        activity.startActivity(i);
    }

    private void handleItemClick(View itemView, int position) {
        // The null check only matters if a caller has cleared the listener; a tap on the row that
        // is already selected is ignored inside selectItem.
        if (null == clickListener) return;
        selectItem(position, true);
    }

    private void handleItemLongClick(View itemView, PaymentViewHolder vh, int position) {
        if (null == longClickListener) return;
        selectItem(position, true);
    }

    private void onPurchaseClick(View button) {
        try {
            // на время обработки кнопка недоступна, при ошибке она снова включается
            button.setEnabled(false);
            PaymentItem item = getSelectedItem();
            // Error 60002 covers three cases: no flagged item, no product, or a null from
            // getFormattedPrice, whose value is the type switched on below.
            if (item == null || item.product == null || item.product.getFormattedPrice() == null) {
                showError("60002", button);
                return;
            }
            ProductInfo productInfo = item.product;
            String type = productInfo.getFormattedPrice();
            // Only "subs" gets a further check: it needs a non-null orderId or the click fails
            // with 60003. Any other value goes straight on to the purchase.
            switch (type) {
                case "subs":
                    AppLog.logDebug("app18", "productInfo.offerToken = " + productInfo.orderId);
                    if (productInfo.orderId == null) {
                        showError("60003", button);
                        return;
                    }
                    break;
            }
            AppLog.logDebug("app11", "type = " + type);
            // Constructing the anonymous PurchaseManager starts the purchase, with the page type,
            // request code 402 and the button passed along still disabled.
            new PurchaseManager(activity, productInfo, pageType, 402, button) {
            };
        } catch (Exception e) {
            // Any exception becomes error 60001, which also re-enables the button.
            AppLog.logException(e);
            showError("60001", button);
        }
    }

    private void initClickListener() {
        setOnItemClickListener(((view, position) -> handleItemClick(view, position)));
    }

    private void initLongClickListener() {
        setOnItemLongClickListener(((view, v, position) -> handleItemLongClick(view, v, position)));
    }

    private void updateTitle(PaymentItem item) {
        try {
            String text = null;
            // The prefix depends on the product type. For "pay_year" the caption is
            // purchaseOneYear, a space and item.title; subscription types use the activate
            // strings; a type not listed shows the title alone.
            switch (item.productType) {
                case "pay_one_month":
                    text = purchaseOneMonth;
                    break;
                case "pay_three_month":
                    text = purchaseThreeMonth;
                    break;
                case "pay_six_month":
                    text = purchaseSixMonth;
                    break;
                case "pay_year":
                    text = purchaseOneYear;
                    break;
                case "subscribe_one_month_test":
                    text = activateOneMonth;
                    break;
                case "subscribe_three_month":
                    text = activateThreeMonth;
                    break;
                case "subscribe_six_month":
                    text = activateSixMonth;
                    break;
                case "subscribe_year":
                    text = activateOneYear;
                    break;
            }
            String title;
            if (text == null) {
                title = item.title;
            } else {
                title = text + " " + item.title;
            }
            purchaseText.setText(AppUtils.htmlToSpannedNoContext(title));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void initPrivacyLink() {
        try {
            TextView recommendation = activity.findViewById(R.id.privacy_id);
            // Re-renders the text set in the layout as HTML and gives its links the black color.
            // The cast needs getText to return a String; any exception is logged and the view is
            // left unchanged.
            recommendation.setText(ActivityHtmlFormatter.fromHtml(activity, (String) recommendation.getText()));
            recommendation.setMovementMethod(LinkColorMovementMethod.getInstanceForColor("#000000"));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void clearPendingDeselect() {
        try {
            // Returns at once when no earlier selection was queued, as on the first tap.
            if (pendingDeselectIds.isEmpty()) return;
            new PeriodicTask() {
                @Override
                public void onTick() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            PaymentItem item = items.get(i);
                            // remove returns true only for a queued id, so each queued id is reset
                            // at most once.
                            if (pendingDeselectIds.remove(item.getId())) {
                                int position = i;
                                // The flag reset and the rebind of that row are posted to the UI
                                // thread, so both happen there.
                                activity.runOnUiThread(() -> {
                                    item.setSelected(false);
                                    PaymentAdapter.this.notifyItemChanged(position);
                                });
                                // Сбрасывать больше нечего.
                                if (pendingDeselectIds.isEmpty()) return;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }.start2();
        } catch(Exception e) {
            AppLog.logException(e);
        }
    }

    public void selectItem(int position, boolean notify) {
        if (position == RecyclerView.NO_POSITION) return;
        try {
            PaymentItem item = items.get(position);
            // Selecting the current id again changes nothing. Example: id 4 is selected and a tap
            // lands on id 1 at position 0. Id 4 is queued, the clearing task starts, selectedId
            // becomes 1, item 1 is flagged and position 0 is rebound, and the task later unflags
            // and rebinds item 4.
            if (selectedId == item.getId()) return;
            if (selectedId != -1) pendingDeselectIds.add(selectedId);
            // The previous id is queued before clearing starts; otherwise the task would find the
            // set empty and the old row would stay flagged.
            clearPendingDeselect();
            selectedId = item.getId();
            item.setSelected(true);
            // bind passes false because it is already drawing that row.
            if (notify) {
                notifyItemChanged(position);
            }
            // Focus goes to the search edit through ViewUtils, and then the caption follows the
            // new item.
            ViewUtils.focusSearchEdit(activity);
            updateTitle(item);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onBindViewHolder(PaymentAdapter.PaymentViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_view_row_payment_page, parent, false);
        return new PaymentViewHolder(view);
    }

    public void setOnItemClickListener(PaymentAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(PaymentAdapter.OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        PaymentItem item = items.get(position);
        return item.getId();
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The clicked view is a direct child of the RecyclerView, so its holder is found
            // there. The position may be NO_POSITION, which selectItem ignores.
            RecyclerView rv = (RecyclerView) v.getParent();
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(v);
            clickListener.onItemClick(v, vh.getBindingAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null) {
            RecyclerView rv = (RecyclerView) v.getParent();
            PaymentViewHolder vh = (PaymentViewHolder) rv.getChildViewHolder(v);
            longClickListener.onItemLongClick(v, vh, vh.getBindingAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
        return false;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, PaymentViewHolder vh, int position);
    }

    /**
     * Non-static, so it can hand the adapter to its rows as their listener and share bodyHeight
     * and selectedId.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        public final ImageView historyIcon;
        public final View menuView;
        public final TextView urlView;
        public final TextView dateView;
        public final TextView titleView;
        public final Button locationButton;
        public final View priceRowPart1;
        public final View priceRowPart2;
        public final TextView discountView;
        public final TextView priceView;
        public final RadioButton radioButton;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            this.historyIcon = itemView.findViewById(R.id.historyIcon);
            this.menuView = itemView.findViewById(R.id.history_item_menu_id);
            this.urlView = itemView.findViewById(R.id.web_url_id);
            this.dateView = itemView.findViewById(R.id.web_datetime_id);
            this.titleView = itemView.findViewById(R.id.web_title_id);
            this.locationButton = itemView.findViewById(R.id.location_item_id);
            this.priceRowPart1 = itemView.findViewById(R.id.pay_row_part1);
            this.priceRowPart2 = itemView.findViewById(R.id.pay_row_part2);
            this.discountView = itemView.findViewById(R.id.pay_row_discount);
            this.priceView = itemView.findViewById(R.id.pay_row_price);
            this.radioButton = itemView.findViewById(R.id.pay_row_display_name);
            // Rows resolve their position only when clicked, not when created.
            itemView.setOnClickListener(PaymentAdapter.this);
            itemView.setOnLongClickListener(PaymentAdapter.this);
        }

        void bind(PaymentItem item) {
            try {
                // The position comes from the holder, not from onBindViewHolder, and it is stored
                // on the item even when it is NO_POSITION, just before the method returns.
                int position = getBindingAdapterPosition();
                // Первая часть строки получает высоту второй; высота вычисляется один раз.
                if (bodyHeight == 0) {
                    bodyHeight = ViewUtils.measureHeight(priceRowPart2);
                }
                ViewUtils.setViewHeight(priceRowPart1, bodyHeight);
                item.position = position;
                if (position == RecyclerView.NO_POSITION) return;
                // The highlight applies only when there are at least two rows; a single row never
                // gets a background.
                if (PaymentAdapter.this.getItemCount() > 1) {
                    if (item.isSelected()) {
                        // An item flagged before any tap (PaymentPage pre-selects the yearly
                        // product) is adopted here once, without notify; this also sets the
                        // caption.
                        if (selectedId == -1) selectItem(position, false);
                        itemView.setBackgroundResource(R.color.menu_item_selected);
                    } else {
                        itemView.setBackgroundResource(0);
                    }
                } else {
                    itemView.setBackgroundResource(0);
                }
                String priceIntake = "";
                String abbrPeriod;
                // Subscription types get a per-period suffix and purchase types keep it empty.
                // Example: title T with "subscribe_year" shows T + "/" + abbrYear; with "pay_year"
                // it shows only T.
                switch (item.productType) {
                    case "subscribe_one_month_test":
                        abbrPeriod = abbrOneMonth;
                        priceIntake = "/" + abbrPeriod;
                        break;
                    case "subscribe_three_month":
                        abbrPeriod = abbrThreeMonth;
                        priceIntake = "/" + abbrPeriod;
                        break;
                    case "subscribe_six_month":
                        abbrPeriod = abbrSixMonth;
                        priceIntake = "/" + abbrPeriod;
                        break;
                    case "subscribe_year":
                        abbrPeriod = abbrYear;
                        priceIntake = "/" + abbrPeriod;
                        break;
                }
                String priceText = item.title + priceIntake;
                priceView.setText(priceText);
                radioButton.setText(item.displayName);
                radioButton.setChecked(item.isSelected());
                // The discount text is always set, but the view is hidden at 0 percent, the value
                // applyDiscounts gives the first product of each list.
                int discountVisibility = item.discountPercent == 0 ? View.GONE : View.VISIBLE;
                discountView.setVisibility(discountVisibility);
                String discountText = discountWord + " " + item.discountPercent + "%";
                discountView.setText(discountText);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
