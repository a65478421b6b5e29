package net.zalrifen.games.page_payment;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The checkout page's list of plans (payment_page_list_id). */
public class PaymentListView extends RecyclerView {

    public PaymentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
