/*
 * Static Android helpers that build, show, size and animate views, dialogs and popups, most of
 * them wrapping their work in try/catch and logging through AppLog rather than throwing. Dialog
 * state is shared through AppState: currentAlert holds the spinner from showLoadingDialog or
 * showLoadingOverlay until dismissDialog clears it, currentDialog holds the single ConfirmDialog
 * that each info, message or error call replaces, and findMenuItem needs optionsMenu set first.
 * Values also pass between screens as view tags and as a stored "subpage" string that handleBack
 * and onBackNavigate read. Popup menus go from showPopupMenu to a policy helper that measures the
 * rows, then to adjustPopupWidth.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.audiorec.ui.AudioRecControls;
import app.core.AppLog;
import app.core.DialogConfig;
import app.core.NavItem;
import app.core.PagePagerAdapter;
import app.core.StartupLoader;
import app.database.DatabaseHelper;
import app.oblebex.AppsPageLoader;
import app.oblebex.DeviceAppsActions;
import app.oblebex.DeviceAppsAdapter;
import app.dialog.ConfirmDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import app.history.HistoryAdapter;
import app.menu.adapter.MenuAdapter;
import app.menu.adapter.MenuItem2;
import app.pages.PageFragment2;
import app.popup.PopupPosition;
import app.state.AppState;
import app.timezones.TimeZoneAdapter;
import app.timezones.TimeZoneManager;
import app.ui.dialog.CodeDialogs;
import app.webblock.WebsitesAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.AppViewPager;
import net.zalrifen.games.customview.CustomListView;
import net.zalrifen.games.customview.CustomSwipeRefreshLayout;
import net.zalrifen.games.customview.ObleBexListView;
import net.zalrifen.games.customview.DeviceListView;
import net.zalrifen.games.customview.WebHistoryListView;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the nested Size class is the one type it declares, so the class is
 * used without creating instances.
 */
public class ViewUtils {

    /**
     * Parses both strings with Color.parseColor. An unparsable string throws
     * IllegalArgumentException, which is logged and turns the result into null, so callers must
     * check for null before applying the list.
     */
    public static ColorStateList createColorStateList(String normalColor, String pressedColor) {
        try {
            int normal = Color.parseColor(normalColor);
            int pressed = Color.parseColor(pressedColor);
            // ColorStateList uses the first state set the view matches, so pressed and selected
            // both give the pressed colour. The empty set matches any state, so it must stay last
            // as the fallback to the normal colour.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };
            int[] colors = new int[]{pressed, pressed, normal};
            return new ColorStateList(states, colors);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Returns 90% of the default display's width in pixels, or -1 if the system service or display
     * lookup throws; showHelpWebPopup turns that -1 into WRAP_CONTENT.
     */
    public static int getPopupWidth(Context context) {
        int width = -1;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            int maxWidth = size.x;
            // The integer division runs before the multiplication, so the result is a multiple of
            // 90: a 1080 px display gives 1080 / 100 = 10, times 90 = 900, and a 1099 px display
            // also gives 900.
            int globalWidth = maxWidth / 100 * 90;
            width = globalWidth;

        } catch (Exception e) {
            AppLog.saveErrorLog(context, "fview-1001", e);
        }
        return width;
    }

    /**
     * Grows the container from 0 to its measured height when visibility is VISIBLE, or shrinks it
     * to GONE otherwise, while moving textV's top padding between topPadding and a 5 dp value. The
     * optional duration takes effect only when exactly one value is passed; with none or several,
     * 100 ms is used.
     */
    public static void animateExpand(final View container, final View textV,
                                     final int topPadding,
                                     final int visibility,
                                     long... duration) {
        try {
            // Returns at once when the container already has the requested visibility. An expand
            // sets VISIBLE before animating, so a second expand call made during the animation
            // returns here.
            if (container.getVisibility() == visibility) {
                return;
            }

            int hViewTmp;
            if (visibility == View.VISIBLE) {
                // Measures at the parent's exact width with unbounded height to learn the full
                // content height. The parent width comes from its last layout pass, so the parent
                // must already be laid out for the height to match.
                container.measure(
                        View.MeasureSpec.makeMeasureSpec(((View) container.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                hViewTmp = container.getMeasuredHeight();
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // The height is forced to 0 before the container becomes visible, so the first
                // frame starts collapsed and the animation grows it from there.
                layoutParams.height = 0;
                container.setVisibility(visibility);
            } else {
                // Collapsing starts from the height of the container's last measure pass.
                hViewTmp = container.getMeasuredHeight();
            }

            // The padding the text settles at when fully expanded; both animation paths
            // interpolate linearly between this value and topPadding.
            int smallTopPadding = AppUtils.dipToPx(5);

            final int hView = hViewTmp;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (visibility == View.VISIBLE) {
                        // On the last frame the height goes back to WRAP_CONTENT, so later content
                        // changes can resize the container; before that it is a fixed fraction,
                        // e.g. hView 200 px at time 0.25 gives 50 px.
                        int heightDelta = (interpolatedTime == 1)
                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : (int) (hView * interpolatedTime);
                        int newTopPadding = topPadding;
                        if (interpolatedTime == 1) {
                            newTopPadding = smallTopPadding;
                        } else {
                            // Padding shrinks from topPadding toward the small value: with
                            // topPadding 40 px and a small padding of 10 px, time 0.5 gives 40 -
                            // 15 = 25 px.
                            newTopPadding = topPadding - (int) ((topPadding - smallTopPadding) * interpolatedTime);
                        }
                        container.getLayoutParams().height = heightDelta;
                        container.requestLayout();
                        textV.setPadding(textV.getPaddingLeft(),
                                newTopPadding,
                                textV.getPaddingRight(),
                                textV.getPaddingBottom());
                    } else {
                        // Collapsing runs the padding the other way, from the small value back up
                        // to topPadding. On the final frame the container goes GONE and its layout
                        // height keeps the last interpolated value; the next expand resets it to 0
                        // anyway.
                        int topPaddingNew = topPadding;
                        if (interpolatedTime == 1) {
                            topPaddingNew = topPadding;
                            container.setVisibility(View.GONE);
                        } else {
                            topPaddingNew = smallTopPadding + (int) ((topPadding - smallTopPadding) * interpolatedTime);
                            // Height left at a given time, e.g. hView 200 px at time 0.75 gives
                            // 200 - 150 = 50 px.
                            container.getLayoutParams().height = hView - (int) (hView * interpolatedTime);
                            container.requestLayout();
                        }
                        textV.setPadding(textV.getPaddingLeft(),
                                topPaddingNew,
                                textV.getPaddingRight(),
                                textV.getPaddingBottom());
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            long durationTmp = 100;
            if (duration.length == 1) durationTmp = duration[0];
            a.setDuration(durationTmp);

            // Start animation
            container.startAnimation(a);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * A touch on the popup's content view dismisses the popup and is consumed, and the back key
     * dismisses it too. The key listener only fires while the content view has focus, which
     * showPopupMenu arranges by making the popup focusable and its content focusable in touch
     * mode.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setupTouchDismiss(final PopupWindow popupWindow, View privacyView) {
        try {
            privacyView.setOnTouchListener((view, event) -> onPopupTouch(popupWindow, view, event));

            popupWindow.getContentView().setOnKeyListener((v, keyCode, event) -> onPopupKey(popupWindow, v, keyCode, event));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Width counterpart of animateExpand without the padding change: shows by growing from 0 to
     * the measured width, hides by shrinking to GONE. A duration of 0 skips the animation only
     * when showing, setting WRAP_CONTENT at once; hiding still runs through the animation.
     */
    public static void animateWidth(final View view, final int visibility, long duration) {
        if (view.getVisibility() == visibility) {
            return;
        }

        int wViewTmp;
        if (visibility == View.VISIBLE) {
            if (duration == 0) {
                view.setVisibility(visibility);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                return;
            }
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The width measured here is the target the expansion grows to before switching to
            // WRAP_CONTENT on the last frame.
            wViewTmp = view.getMeasuredWidth();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = 0;
            view.setVisibility(visibility);
        } else {
            wViewTmp = view.getMeasuredWidth();
        }

        final int wView = wViewTmp;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (visibility == View.VISIBLE) {
                    // Same rule as the height version: a fixed fraction while running, e.g. wView
                    // 300 px at time 0.4 gives 120 px, then WRAP_CONTENT at the end.
                    int widthDelta = (interpolatedTime == 1)
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (wView * interpolatedTime);

                    view.getLayoutParams().width = widthDelta;
                    view.requestLayout();
                } else {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        // Width left while hiding, e.g. wView 300 px at time 0.4 leaves 300 - 120
                        // = 180 px.
                        view.getLayoutParams().width = wView - (int) (wView * interpolatedTime);
                        view.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        // Start animation
        view.startAnimation(a);
    }

    /**
     * Gives the popup a fixed elevation of 30 px so it draws a shadow above the content below it.
     * PopupWindow.setElevation exists from API 21, and any failure is only logged.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void applyPopupElevation(PopupWindow window, View privacy) {
        try {
            window.setElevation(30f);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the view keeps its space in the layout. A missing
     * id makes findViewById return null, and the resulting exception is only logged.
     */
    public static void setViewVisible(final Activity activity, int visibleViewId, boolean visible){
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        try {
            activity.findViewById(visibleViewId).setVisibility(visibility);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Builds and shows a dialog holding only an accent-tinted spinner and returns it, or null if
     * building fails. Optional flags are positional: [0] false makes it non-cancelable, [1] true
     * moves it to the bottom of the screen, and [2] false selects ProgressBarThemeOpacityOff
     * instead of ProgressBarTheme. Missing flags keep the defaults: cancelable, centred,
     * ProgressBarTheme.
     */
    public static AlertDialog showProgressDialog(Context context, boolean... params){
        AlertDialog alertDialog = null;
        try {
            boolean isCancelable = true;
            if (params.length > 0 && !params[0]) isCancelable = false;

            boolean isAtBottom = false;
            if (params.length > 1 && params[1]) isAtBottom = true;

            boolean isOpacity = true;
            if (params.length > 2 && !params[2]) isOpacity = false;


            //Lets load loading icon
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //Layout that holds the progress bar
            LinearLayout linear = new LinearLayout(context);
            linear.setLayoutParams(params1);
            linear.setGravity(Gravity.CENTER);

            ProgressBar progressBar = new ProgressBar(context, null);
            int customColor = context.getResources().getColor(R.color.colorAccent);
            // MULTIPLY blends the accent colour into the spinner's own drawable rather than
            // replacing its pixels.
            progressBar.getIndeterminateDrawable().setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);

            linear.addView(progressBar);

            int idProgressBarTheme = isOpacity ? R.style.ProgressBarTheme : R.style.ProgressBarThemeOpacityOff;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, idProgressBarTheme);
            builder.setCancelable(true);
            builder.setView(linear);

            alertDialog = builder.create();
            if (isAtBottom) {
                alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            }
            // Outside touches are ignored in every mode, so with the default flags only the back
            // key can cancel the dialog; flag [0] false turns that off as well.
            alertDialog.setCanceledOnTouchOutside(false);
            if (!isCancelable) {
                alertDialog.setCancelable(false);
            }

            // show() has to run on the UI thread; showLoadingDialog reaches this method through
            // runOnUiThread.
            alertDialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return alertDialog;
    }

    /**
     * Adds a drawn "x" clear button at the end of the field that is present only while the field
     * has text, and clears the field when that area is tapped. startIconDrawable may be null.
     * isEntered tells the tap handler to reset the text to white and normal weight. If the icon
     * cannot be created, the method returns and leaves the field unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setupClearableEditText(Activity activity,
                                              final EditText editText,
                                              int clearButtonColorId,
                                              Drawable startIconDrawable,
                                              boolean isEntered) {
        try {
            Drawable clearIcon = createClearIcon(activity, clearButtonColorId);
            if (clearIcon == null) return;
            // setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the drawables'
            // own bounds, so both drawables get their intrinsic size here before they are
            // attached.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            if (startIconDrawable != null) {
                startIconDrawable.setBounds(0, 0, startIconDrawable.getIntrinsicWidth(), startIconDrawable.getIntrinsicHeight());
            }
            editText.setCompoundDrawables(startIconDrawable, null, null, null);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Resets all four drawables on each change and puts the clear icon in the end
                    // slot only for non-empty text. onClearTouch treats an empty end slot as "no
                    // clear button shown".
                    editText.setCompoundDrawables(startIconDrawable,
                            null,
                            editText.getText().toString().equals("") ? null : clearIcon,
                            null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            editText.setOnTouchListener((v, event) -> onClearTouch(editText,
                    clearIcon,
                    isEntered,
                    startIconDrawable,
                    activity,
                    v,
                    event));

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1026", e);
        }

    }

    /**
     * Same as showProgressDialog but with the ProgressBarThemeTransparent style in all cases, so
     * only flags [0] (false makes it non-cancelable) and [1] (true moves it to the bottom) are
     * read.
     */
    public static AlertDialog showTransparentProgressDialog(Context context, boolean... params){
        AlertDialog alertDialog = null;
        try {
            boolean isCancelable = true;
            if (params.length > 0 && !params[0]) isCancelable = false;

            boolean isAtBottom = false;
            if (params.length > 1 && params[1]) isAtBottom = true;


            //Lets load loading icon
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //Layout that holds the progress bar
            LinearLayout linear = new LinearLayout(context);
            linear.setLayoutParams(params1);
            linear.setGravity(Gravity.CENTER);

            ProgressBar progressBar = new ProgressBar(context, null);
            int customColor = context.getResources().getColor(R.color.colorAccent);
            progressBar.getIndeterminateDrawable().setColorFilter(customColor, PorterDuff.Mode.MULTIPLY);

            linear.addView(progressBar);


            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ProgressBarThemeTransparent);
            builder.setCancelable(true);
            builder.setView(linear);

            alertDialog = builder.create();
            if (isAtBottom) {
                alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            }
            alertDialog.setCanceledOnTouchOutside(false);
            if (!isCancelable) {
                alertDialog.setCancelable(false);
            }

            alertDialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return alertDialog;
    }

    /**
     * Returns a copy widened by margin pixels, with the source drawn at x = margin, which leaves a
     * transparent strip on the left: a 30x30 icon with margin 20 becomes 50x30. If creating the
     * bitmap throws, for instance for a total width of 0 or less, the source bitmap itself is
     * returned.
     */
    public static Bitmap extendBitmapWidth(Bitmap sourceBitmap, int margin) {

        try {
            Bitmap destBitmap = Bitmap.createBitmap(
                    sourceBitmap.getWidth() + margin,
                    sourceBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(destBitmap);
            canvas2.drawBitmap(sourceBitmap, margin, 0, null);
            return destBitmap;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return sourceBitmap;

    }

    /**
     * Waits one second on the main thread, then clears the named page's list search through
     * refreshPageList. Each call makes its own Handler, so the removeCallbacksAndMessages at the
     * end of refreshPageList only affects this call's posting.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static void refreshPageDelayed(Activity activity, String pageName) {
        // Executes the task in ui thread
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                refreshPageList(pageName,
                        activity,
                        handler
                        );
            }, 1000L);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Needs AppState.appContext to be set. Besides the lock-mode call, it animates the toolbar
     * icon toward the back arrow through animateActionBarArrow, which also sets the drawer tag
     * that isDrawerBusy reads.
     */
    @SuppressLint("WrongConstant")
    public static void openSideMenu(final AppCompatActivity activity) {
        AppState.appContext.getDrawer().setDrawerLockMode(8);
        animateActionBarArrow(activity, true);
    }

    /**
     * Parks an object in the tag of the tmp_obj_id view so other code in the same activity can
     * fetch it with getTmpObject; the object lives only as long as that view.
     */
    public static void setTmpObject(Activity activity, Object tmpObject) {
        try {
            activity.findViewById(R.id.tmp_obj_id).setTag(tmpObject);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1003", e);
        }

    }

    // return true, if closed
    public static boolean handleBack(AppCompatActivity activity) {
        // Handles back in two stages. First, a stored subpage among the three fragment names below
        // is dismissed. Otherwise, if the pager shows the terms page at a position above 0, it
        // steps back one page. Returns false when neither applies, when the pager or its adapter
        // is missing, or when anything throws.
        try {
            AppViewPager pager = activity.findViewById(R.id.pager);
            if (pager == null) {
                return false;
            }
            // The subpage is the string saved by setSubpage; names other than the three cases
            // below fall through to the pager check.
            String subpage = getSubpage(activity);
            if (subpage != null) {
                switch (subpage) {
                    case "fragment_vote":
                        new PageFragment2().dismissPage(activity, "fragment_vote");
                        return true;
                    case "fragment_fb_share":
                        new PageFragment2().dismissPage(activity, "fragment_fb_share");
                        return true;
                    case "fragment_location":
                        AppLog.logDebug("app22", "removeFragment flag 2");
                        new PageFragment2().dismissPage(activity, "fragment_location");
                        return true;
                }
            }
            int position = pager.getCurrentItem();
            AppLog.logDebug("app12", "position = " + position);
            if (position > 0 ) {
                PagePagerAdapter adapter = (PagePagerAdapter) pager.getAdapter();
                if (adapter == null) {
                    return false;
                }
                String pageName = FooterUtils.getPageName(adapter, position);
                // Terms of Service
                if (pageName != null && pageName.equals("page_terms")) {
                    // come back
                    pager.setCurrentItem(position - 1);
                    return true;
                }
            }

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1028", e);
        }
        return false;
    }

    /**
     * Blanks the action bar's built-in title and shows the HTML-converted text in the custom
     * toolbar_title view instead, also keeping the Spanned in that view's tag. textSize is in sp,
     * and 0 or less keeps the current size.
     */
    public static void setToolbarTitle(AppCompatActivity activity, String title, int textSize, boolean isBold) {
        try {
            ActionBar managerSupport = activity.getSupportActionBar();
            if (managerSupport == null){
                return;
            }
            managerSupport.setTitle("");
            Spanned spanned = AppUtils.htmlToSpannedNoContext(title);
            TextView tv = activity.findViewById(R.id.toolbar_title);
            tv.setText(spanned);
            tv.setTag(spanned);
            if (textSize > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
            }
            tv.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1012", e);
        }
    }

    /**
     * Converts the fixed 120 x 36 size with the given density factor, e.g. density 2.0 gives a 240
     * x 72 px button.
     */
    public static Button createOkButton(Context context, float density) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        Button btn = new Button(context);
        lp.width = (int) (120 * density);
        lp.height = (int) (36 * density);


        btn.setLayoutParams(lp);
        btn.setText("ОК");

        return  btn;
    }

    /**
     * Checks the options-menu item whose id is intValue. For the device-apps page only, it also
     * updates the title, stores intValue in the app_filter_id view's tag, where getPageFilterTag
     * reads it back, and re-runs the apps adapter's filter with an empty query. Other page names
     * only get the check mark, and a missing menu or unknown id does nothing.
     */
    public static void applyMenuFilter(AppCompatActivity activity, int intValue, String pageName) {
        try {
            MenuItem menuItem = findMenuItem(intValue);
            if (menuItem == null) {
                return;
            }
            menuItem.setChecked(true);
            int iPageName = -1;
            switch (pageName) {
                case "page_device_apps":
                    iPageName = 0;
                    break;
            }
            // according to the position
            switch (iPageName) {
                case 0:
                    // update main title
                    DeviceAppsActions.updateTitle(activity, intValue);

                    activity.findViewById(R.id.app_filter_id).setTag(intValue);
                    if (AppsPageLoader.adapter != null) {
                        AppsPageLoader.adapter.getFilter().filter("");
                    }
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Because runOnUiThread is called from a new background thread, the refocus is queued on the
     * UI thread and runs after the current touch handling has returned, not inside it.
     */
    private static void refocusEditText(Activity activity, EditText emailEdit) {
        new Thread() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(() -> {

                        refocus(emailEdit);
                    });
                } catch(Exception e){
                    AppLog.logException(e);
                }
            }

            private void refocus(EditText emailEdit) {
                // refocus to remove cursor
                emailEdit.setFocusableInTouchMode(false);
                emailEdit.setFocusable(false);
                emailEdit.setFocusableInTouchMode(true);
                emailEdit.setFocusable(true);
                emailEdit.requestFocus();
            }
        }.start();
    }

    /**
     * Stores raw text in the hidden_info TextView. getHiddenInfoValue parses that text as a JSON
     * object, so text that should be read back by key has to be a JSON object string.
     */
    public static void setHiddenInfo(Activity activity, String info){
        try {
            ((TextView) activity.findViewById(R.id.hidden_info)).setText(info);
        } catch(Exception e) {
            AppLog.saveErrorLog(activity, "fview-1036", e);
        }
    }

    /**
     * Only fields that currently have focus are changed. Turning focusability off clears their
     * focus, and unlike refocusEditText nothing requests focus again afterwards.
     */
    public static void refocusFields(EditText[] fields) {
        try {
            for(View field : fields) {
                if (field != null && field.hasFocus()) {
                    // refocus to remove cursor
                    field.setFocusableInTouchMode(false);
                    field.setFocusable(false);
                    field.setFocusableInTouchMode(true);
                    field.setFocusable(true);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }



    /**
     * Only records the flag in AppState.appContext.menuItemVisibility, keyed by item id, creating
     * the map on first use; the MenuItem's own checked state is not changed. isMenuItemChecked
     * reads the flag back. Nothing is stored when the context or item is null or the id lookup
     * gives 0.
     */
    public static void setMenuItemChecked(MenuItem menuItem, boolean isVisible) {
        if (AppState.appContext == null || menuItem == null) {
            return;
        }
        if (AppState.appContext.menuItemVisibility == null) {
            AppState.appContext.menuItemVisibility = new HashMap<>();
        }
        int itemId = getItemIdSafe(menuItem);
        if (itemId != 0) {
            AppState.appContext.menuItemVisibility.put(itemId, isVisible);
        }
    }

    /**
     * Closes the spinner held in AppState.currentAlert. The finally block clears the reference
     * even when dismiss throws, so a later showLoadingDialog, which only shows when the field is
     * null, is not blocked by the old dialog.
     */
    public static void dismissDialog() {
        if (AppState.currentAlert != null) {
            try {
                AppState.currentAlert.dismiss();
            } catch(Exception e) {
                AppLog.logException(e);
            } finally {
                // release the memory
                AppState.currentAlert = null;
            }
        }
    }

    /**
     * Startup could not set up the screen (StartupLoader): the loading dialog is closed and the
     * technical error shown.
     */
    public static void reportFatalError() {
        // The spinner is closed before the toast appears, and the toast is skipped when
        // MainActivity has no current activity.
        dismissDialog();
        Activity activity = net.zalrifen.games.app.MainActivity.currentActivity;
        if (activity != null)
            AppUtils2.showToast(activity, activity.getString(R.string.tech_error));
    }

    public static void setDevTitleName(Activity activity, String titleName) {
        try {
            ((TextView) activity.findViewById(R.id.devTitleName)).setText(titleName);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1036", e);
        }
    }
    
    /**
     * leftRight goes through AppUtils.dipToPx while topBottom is handed to setPadding as given, in
     * pixels. A null params or colorHex leaves that setting alone, isVertical false keeps
     * LinearLayout's default horizontal orientation, and an unparsable colour makes the method
     * return null without logging.
     */
    public static LinearLayout createLayout(Context context, boolean isVertical, LinearLayout.LayoutParams params, String colorHex, int leftRight, int topBottom) {
        try {
            LinearLayout linearLayout = new LinearLayout(context);
            if (isVertical) linearLayout.setOrientation(LinearLayout.VERTICAL);
            if (params != null) linearLayout.setLayoutParams(params);
            if (colorHex != null) linearLayout.setBackgroundColor(Color.parseColor(colorHex));

            int horizontalPadding = AppUtils.dipToPx(leftRight);

            linearLayout.setPadding(horizontalPadding, topBottom, horizontalPadding, topBottom);

            return linearLayout;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Tells the swipe-refresh layout which list view it watches for the given page, using the
     * passed layout or else the activity's swipe_refresh_id. A null page name calls setView(0) and
     * returns. An unknown name also ends in setView(0). get_kid_code gets setView(0) followed by
     * setEnabled(true).
     */
    public static void setupRefreshLayout(Activity activity,
                                          CustomSwipeRefreshLayout customSwipeRefreshLayout,
                                          String pageName) {
        CustomSwipeRefreshLayout swipeRefreshLayout = (customSwipeRefreshLayout != null)
                ? customSwipeRefreshLayout :
                (CustomSwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_id);
        if (swipeRefreshLayout == null) {
            return;
        }
        if (pageName == null) {
            AppLog.logVerbose("app25", "mRefreshLayout disable");
            swipeRefreshLayout.setView(0);
            return;
        }

        boolean viewIsEnabled = true;
        int listViewId = 0;

        int position = -1;
        // Names map to positions here and positions map to list ids below; a name missing from
        // this switch keeps position -1, so listViewId stays 0.
        switch (pageName) {
            case "block_static_domains":
                position = 0;
                break;
            case "page_device_apps":
                position = 1;
                break;
            case "page_history":
                position = 2;
                break;
            case "get_kid_code":
                position = 3;
                break;
            case "page_time_zones":
                position = 4;
                break;
            case "page_messages":
                position = 5;
                break;
            case "page_devices":
                position = 6;
                break;
        }

        switch (position) {
            case 0:
                listViewId = R.id.websites_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_block_static_domains");
                break;
            case 1:
                listViewId = R.id.device_apps_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_device_apps");
                break;
            case 2:
                listViewId = R.id.web_history_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_history");
                break;
            case 3:
                AppLog.logVerbose("app25", "set RefreshLayout page_get_kid_code");
                viewIsEnabled = false;
                break;
            case 4:
                listViewId = R.id.time_zones_edit_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_time_zones");
                break;
            case 5:
                listViewId = R.id.messages_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_messages");
                break;
            case 6:
                listViewId = R.id.device_list_id;
                AppLog.logVerbose("app25", "set RefreshLayout page_devices");
                break;
        }


        // A listViewId of 0 means no list is known for the page; it is still passed to setView
        // after the log line.
        if (viewIsEnabled) {
            if (listViewId == 0) {
                AppLog.logVerbose("app25", "mRefreshLayout disable");
            }
            swipeRefreshLayout.setView(listViewId);
        } else {
            swipeRefreshLayout.setView(0);
            swipeRefreshLayout.setEnabled(true);
            AppLog.logVerbose("app25", "mRefreshLayout enable, no list view");
        }


    }



    /**
     * Fills the app-policy popup with three radio rows (white list, black list, time-zone rules)
     * and marks the one equal to the policy value. When AppUtils2.getUserId is positive the value
     * is the selected device's app_default_list; otherwise it is 3, the time-zone row. Any value
     * other than 1, 2 or 3, including the -1 returned on lookup failure, dismisses the popup.
     */
    private static void showPolicyPopup(final AppCompatActivity activity, final PopupWindow popupWindow, View privacyView) {
        try {
            int time_zones_policy_id = 0;
            if (AppUtils2.getUserId(activity) > 0) {
                time_zones_policy_id = getAppDefaultListValue(activity);
            }
            else {
                time_zones_policy_id = 3;
            }
            boolean showWhiteList =
                    time_zones_policy_id == 1;
            boolean showBlackList =
                    time_zones_policy_id == 2;
            boolean showTimeZone =
                    time_zones_policy_id == 3;

            if (!showWhiteList && !showBlackList && !showTimeZone) {
                popupWindow.dismiss();
                return;
            }

            Resources resources = activity.getResources();
            List<MenuItem2> appPictureItems = new ArrayList<>();
            appPictureItems.add(new MenuItem2(R.drawable.ic_done_green2_24dp,
                    resources.getString(R.string.apps_white_list_menu),
                    1,
                    showWhiteList));
            appPictureItems.add(new MenuItem2(R.drawable.ic_do_not_disturb_darkred_24dp,
                    resources.getString(R.string.apps_black_list_menu),
                    2,
                    showBlackList));
            appPictureItems.add(new MenuItem2(R.drawable.ic_access_time_black_24dp,
                    resources.getString(R.string.apps_time_zone_ruls_menu),
                    3,
                    showTimeZone));

            MenuAdapter policyAdapter = new MenuAdapter(activity,
                    popupWindow,
                    R.layout.menu_row_pic_radio,
                    appPictureItems,
                    406);

            ListView listView = privacyView.findViewById(R.id.policy_listview_id);
            listView.setAdapter(policyAdapter);

            // measure the max width of the popup menu
            View visibleView = null;
            FrameLayout frameLayout = new FrameLayout(activity);
            int maxWidth = 0;
            int totalItems = policyAdapter.getCount();
            // Each row is built through the adapter, reusing the previous row as convertView with
            // a throwaway FrameLayout as parent, and measured against the screen width. The widest
            // row becomes the width passed to adjustPopupWidth.
            for (int i = 0; i < totalItems; i++) {
                visibleView = policyAdapter.getView(i, visibleView, frameLayout);
                int currentWidth = measureWidth(visibleView);
                if (currentWidth > maxWidth) maxWidth = currentWidth;
            }

            adjustPopupWidth(activity, privacyView, listView, R.id.policy_title_id, maxWidth);

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1006", e);
        }
    }

    /**
     * Saves the current subpage name under the key "subpage". handleBack and onBackNavigate read
     * it through getSubpage to decide which fragment to dismiss; a name they do not list leaves
     * back handling to the pager checks.
     */
    public static void setSubpage(Activity activity, String subpage){
        JsonUtils.putStoredValue(activity, "subpage", subpage);
    }

    /**
     * Same flow as showPolicyPopup but with two rows, allow and deny. The policy comes from
     * getTimeZonePolicy, and any value outside 1..2, including its -1 failure value, dismisses the
     * popup. The help icon in the layout opens showHelpWebPopup with the help string as its HTML.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void showTimeZonePolicyPopup(final AppCompatActivity activity, final PopupWindow popupWindow, View privacyView) {
        try {
            int time_zone_policy = getTimeZonePolicy(activity);

            if (time_zone_policy < 1 || time_zone_policy > 2) {
                popupWindow.dismiss();
                return;
            }
            boolean showAllowTimeZone = time_zone_policy == 1;
            boolean showDenyTimeZone = time_zone_policy == 2;

            Resources resources = activity.getResources();
            String helpMsg = resources.getString(R.string.help_use_time_zone_policy);
            privacyView.findViewById(R.id.help_policy_timezone_id).setOnClickListener(clicked -> showHelpPopup(activity, helpMsg, clicked));

            List<MenuItem2> appPictureItems = new ArrayList<>();
            appPictureItems.add(new MenuItem2(R.drawable.ic_done_green2_24dp,
                    resources.getString(R.string.apps_allow_time_zone),
                    1,
                    showAllowTimeZone));
            appPictureItems.add(new MenuItem2(R.drawable.ic_do_not_disturb_darkred_24dp,
                    resources.getString(R.string.apps_deny_time_zone),
                    2,
                    showDenyTimeZone));
            MenuAdapter timeZonesPolicyAdapter = new MenuAdapter(activity,
                    popupWindow,
                    R.layout.menu_row_pic_radio,
                    appPictureItems,
                    405);

            ListView listView = privacyView.findViewById(R.id.time_zones_policy_listview_id);
            listView.setAdapter(timeZonesPolicyAdapter);

            // measure the max width of the popup menu
            View visibleView = null;
            FrameLayout frameLayout = new FrameLayout(activity);
            int maxWidth = 0;
            int totalItems = timeZonesPolicyAdapter.getCount();
            for (int i = 0; i < totalItems; i++) {
                visibleView = timeZonesPolicyAdapter.getView(i, visibleView, frameLayout);
                int currentWidth = measureWidth(visibleView);
                if (currentWidth > maxWidth) maxWidth = currentWidth;
            }

            adjustPopupWidth(activity, privacyView, listView, R.id.time_zones_policy_title_id, maxWidth);

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1008", e);
        }
    }

    /**
     * The height is in pixels or a LayoutParams constant. requestLayout is needed because changing
     * the params object alone does not start a new layout pass.
     */
    public static void setViewHeight(View view, int height) {
        try {
            view.getLayoutParams().height = height;
            view.requestLayout();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Moves to the UI thread and shows a non-cancelable ConfirmDialog through showDialogWithArgs,
     * which reads params positionally: icon id, action, config, payload flag.
     */
    public static void showDialogOnUi(AppCompatActivity activity,
                                      boolean isPlainText,
                                      final String msg,
                                      final String title,
                                      final Object... params) {
        activity.runOnUiThread(() -> showDialogWithArgs(params, activity, msg, title, isPlainText));
    }

    /**
     * Closes the spinner first, then shows msg as a toast. When editSecretId is not 0, the shake
     * animation plays on that view. The flags go to AppUtils2.showToast unchanged.
     */
    public static void showShakeError(Activity activity,
                                      String msg,
                                      int editSecretId,
                                      boolean... params) {
        try {
            dismissDialog();
            AppUtils2.showToast(activity, msg, params);

            if (editSecretId != 0) {
                Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
                activity.findViewById(editSecretId).startAnimation(shake);
            }


        } catch (Exception e) {
            AppLog.saveErrorLog(activity,  "fview-1029", e);
        }
    }

    /**
     * Sets FLAG_DIM_BEHIND and the dim amount (0 none to 1 fully dark) on the popup window's own
     * layout params and pushes them with updateViewLayout. It has to run after the popup is shown,
     * because only then is the content's root view the popup window with
     * WindowManager.LayoutParams.
     */
    public static void dimBackground(final PopupWindow popupWindow, float dimAmount) {
        try {
            View container = popupWindow.getContentView().getRootView();
            Context context = popupWindow.getContentView().getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            p.dimAmount = dimAmount;
            wm.updateViewLayout(container, p);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Replaces any current dialog with a ConfirmDialog built from navItem, after setting its
     * attempts field to the warning icon id and its label to the error word. The item is changed
     * in place, so the caller's NavItem keeps these values afterwards.
     */
    public static void showErrorInfo(NavItem navItem) {
        try {
            AppLog.logDebug("app12", "Error: errId = " + navItem.tag);
            dismissDialog();
            if (AppState.currentDialog != null)
                AppState.currentDialog.dismiss();

            navItem.attempts = R.drawable.ic_baseline_warning_24;
            navItem.label = navItem.activity.getString(R.string.word_only_error);
            AppState.currentDialog = new ConfirmDialog(navItem) {
            };
            AppState.currentDialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Acts on StartupLoader.progressDialog, a different dialog from the AppState.currentAlert that
     * dismissDialog closes. cancel also runs the dialog's cancel listener before dismissing it,
     * and the field is nulled so a second call does nothing.
     */
    public static void dismissProgressDialog() {
        try {
            if (StartupLoader.progressDialog != null) {
                StartupLoader.progressDialog.cancel();
                StartupLoader.progressDialog = null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Applies the checkbox state to every non-null field: checked shows the text with
     * HideReturnsTransformationMethod, unchecked masks it with PasswordTransformationMethod. A
     * null array returns at once. Passing true as the single optional flag puts the cursor at the
     * end of any focused field.
     */
    public static void togglePasswordVisibility(EditText[] editTexts,
                                                CheckBox checkBox,
                                                boolean... params) {
        if (editTexts == null) return;
        try {

            boolean isChecked = checkBox.isChecked();
            // visible password or hidden password text input type
            int visibility = isChecked ? 145 : 129;
            for (EditText editText : editTexts) {
                if (editText != null) {
                    editText.setInputType(visibility);
                    if (isChecked) {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (editText.hasFocus() && params.length == 1 && params[0]) {
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Draws an "x" of two diagonal lines on a square of 10 times AppUtils2.getScreenScale pixels,
     * stroke width 1 times that scale, in the given colour resource. extendBitmapWidth then adds
     * 20 px of transparent space on its left: scale 3 gives a 30x30 cross in a 50x30 bitmap. That
     * padding also widens the tap zone onClearTouch measures. Returns null if anything throws.
     */
    private static Drawable createClearIcon(Activity activity, int clearButtonColorId) {
        try {
            float density = AppUtils2.getScreenScale(activity);

            int width = (int) (10 * density);
            int height = width;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // draw an "x" sign
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int color = ContextCompat.getColor(activity, clearButtonColorId);
            paint.setColor(color);
            int strokeWidth = (int) (1 * density);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawLine(0, 0, width, height, paint);
            canvas.drawLine(width, 0, 0, height, paint);

            Bitmap extendedBitmap = extendBitmapWidth(bitmap, 20);

            return new BitmapDrawable(activity.getResources(), extendedBitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Positional params: [0] icon resource id (blue info icon when params is empty), [1] value
     * stored in the dialog's htmlEnabled field, [2] centred text, [3] title string id. Without a
     * title id the title is the warning word for either warning icon and the information word for
     * any other icon. An argument of the wrong type throws ClassCastException, which is logged,
     * and no dialog appears.
     */
    public static void showInfoDialog(final AppCompatActivity activity, String msg, Object... params) {
        try {
            dismissDialog();

            int resId;
            int titleId = 0;
            boolean isPlainText = false;
            boolean centered = false;
            if (params.length > 0) {
                resId = (int) params[0];
                if (params.length > 1) {
                    isPlainText = (boolean) params[1];
                }
                if (params.length > 2) {
                    centered = (boolean) params[2];
                }
                if (params.length > 3) {
                    titleId = (int) params[3];
                }
            } else {
                // default icon id
                resId = R.drawable.ic_baseline_info_24_blue;
            }
            if (titleId == 0) {
                titleId = (resId == R.drawable.ic_baseline_warning_yellow_24 || resId == R.drawable.ic_baseline_warning_24)
                        ? R.string.word_warning2
                        : R.string.word_information;
            }
            String title = activity.getString(titleId);

            // The previous ConfirmDialog is dismissed before the new one takes its place in
            // AppState.currentDialog.
            if (AppState.currentDialog != null) AppState.currentDialog.dismiss();
            ConfirmDialog dialog = new ConfirmDialog(activity, msg, title, resId) {
            };
            AppState.currentDialog = dialog;
            dialog.htmlEnabled = isPlainText;
            dialog.centered = centered;
            dialog.cancelable = true;
            dialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * Gives the list and its title one shared width: maxWidth, widened to the title's measured
     * width when the title is wider, and capped at 90% of the screen when the title exceeds that
     * cap. With a 1000 px screen (cap 900): rows 400 and title 500 give 500, rows 400 and title
     * 950 give 900, rows 1200 and title 500 give 1200.
     */
    public static void adjustPopupWidth(final Activity activity,
                                        final View privacyView,
                                        final ListView listView,
                                        int titleViewId,
                                        int maxWidth) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        int n90PercentWidth = (int) (displayMetrics.widthPixels * 0.9);
        View titleView = privacyView.findViewById(titleViewId);
        int itemWidth = maxWidth;
        int width = measureWidth(titleView);

        if (width > (maxWidth > n90PercentWidth ? n90PercentWidth : maxWidth)){
            if (width > n90PercentWidth) {
                itemWidth = n90PercentWidth;
                titleView.getLayoutParams().width = itemWidth;
            } else {
                itemWidth = width;
            }
        }

        listView.getLayoutParams().width = itemWidth;
        titleView.getLayoutParams().width = itemWidth;
    }

    /**
     * Shows a ConfirmDialog built from a NavItem, using a single actionId as the icon id (blue
     * info icon by default). When model.label is null the title follows the icon: security, error,
     * yellow warning, else information. model.visible becomes htmlEnabled, model.loading becomes
     * cancelable, and model.attempts is overwritten with the icon id.
     */
    @SuppressLint("NonConstantResourceId")
    public static void showMessageDialog(final AppCompatActivity activity, final NavItem model, int... actionId) {
        try {
            dismissDialog();
            int iconId;
            if (actionId.length == 1) {
                iconId = actionId[0];
            } else {
                iconId = R.drawable.ic_baseline_info_24_blue;
            }
            String title = model.label;
            if (title == null) {
                if (iconId == R.drawable.ic_baseline_security_24) {
                    title = activity.getString(R.string.word_security);
                } else if (iconId == R.drawable.ic_baseline_warning_24) {
                    title = activity.getString(R.string.word_only_error);
                } else if (iconId == R.drawable.ic_baseline_warning_yellow_24) {
                    title = activity.getString(R.string.word_warning2);
                } else {
                    title = activity.getString(R.string.word_information);
                }
            }
            if (AppState.currentDialog != null) AppState.currentDialog.dismiss();
            model.attempts = iconId;
            ConfirmDialog dialog = new ConfirmDialog(model) {
            };
            AppState.currentDialog = dialog;
            dialog.title = title;
            dialog.htmlEnabled = model.visible;
            dialog.centered = false;
            dialog.cancelable = model.loading;
            dialog.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * From API 23 the theme-aware overload is used with a null theme; older versions use the
     * single-argument form.
     */
    public static int getColorCompat(Context context, int colorId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return  context.getResources().getColor(colorId, null);
        } else {
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * Inflates menuResource into a drop-down popup under anchor and then fills it for the two
     * known layouts; any other layout is shown as inflated. The popup is shown before it is
     * filled, so the fill helpers can dismiss it when there is no valid policy to display.
     */
    @SuppressLint({"InflateParams", "NonConstantResourceId"})
    public static void showPopupMenu(final AppCompatActivity activity,
                                     View anchor,
                                     int menuResource) {
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View privacyView = inflater.inflate(menuResource,
                    null);

            final PopupWindow popupWindow = new PopupWindow(privacyView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            // A focusable popup lets its content view receive the back key that setupTouchDismiss
            // listens for.
            popupWindow.setFocusable(true);
            applyPopupElevation(popupWindow, privacyView);

            popupWindow.showAsDropDown(anchor);
            setupTouchDismiss(popupWindow, privacyView);

            // detect back pressed
            popupWindow.getContentView().setFocusableInTouchMode(true);


            switch (menuResource) {
                case R.layout.app_policy_popup:
                    showPolicyPopup(activity, popupWindow, privacyView);
                    break;

                case R.layout.time_zones_policy_app_menu:
                    showTimeZonePolicyPopup(activity, popupWindow, privacyView);
                    break;


            }

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1009", e);
        }
    }

    /**
     * Crops the image to a circle: an opaque disc of radius width/2 is drawn on a transparent
     * bitmap, and the image is then drawn with SRC_IN so only pixels inside the disc remain. The
     * disc colour does not appear in the result; only its coverage counts. The radius follows the
     * width, so a 100x60 image keeps a band with rounded left and right ends. Returns null on
     * failure.
     */
    public static Bitmap toCircleBitmap(Bitmap img) {
        try {
            Bitmap output = Bitmap.createBitmap(img.getWidth(),
                    img.getHeight(), Bitmap.Config.ARGB_8888);

            // get the canvas for bitmap
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();

            Rect rect = new Rect(0, 0, img.getWidth(), img.getHeight());

            paint.setAntiAlias(true);

            // clean the canvas
            canvas.drawARGB(0, 0, 0, 0);


            paint.setColor(0xff424242);
            canvas.drawCircle(img.getWidth() / 2,
                    img.getHeight() / 2,
                    img.getWidth() / 2,
                    paint);

            // fill the canvas with bitmap
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(img, rect, rect, paint);

            return output;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;

    }

    /**
     * Swaps the toolbar between its title and the search field. Showing hides the title, swaps the
     * search item for the back item, focuses the field and, if asked, toggles the keyboard. Hiding
     * restores the title and search item, optionally clears the query, then hides the keyboard and
     * the field. The menu items change only when both exist in the current options menu.
     */
    public static void toggleSearchBar(final AppCompatActivity activity,
                                       boolean isSearchVisible,
                                       boolean isClearQuery,
                                       boolean hasKeyboard) {
        try {
            TextView titleView = activity.findViewById(R.id.toolbar_title);
            MenuItem searchItem = findMenuItem(R.id.search_app_id);

            MenuItem locateBackItem = findMenuItem(R.id.search_back_id);

            EditText barSearchView = activity.findViewById(R.id.bar_search_edit_id);

            if (isSearchVisible) {
                titleView.setVisibility(View.GONE);
                if (searchItem != null && locateBackItem != null) {
                    searchItem.setVisible(false);
                    locateBackItem.setVisible(true);
                }

                barSearchView.setVisibility(View.VISIBLE);
                barSearchView.requestFocus();
                if (hasKeyboard) {
                    AppUtils2.toggleKeyboard(activity);
                }
            } else {
                titleView.setVisibility(View.VISIBLE);
                if (searchItem != null && locateBackItem != null) {
                    searchItem.setVisible(true);
                    locateBackItem.setVisible(false);
                }
                if (isClearQuery) {
                    barSearchView.setText("");
                }
                AppUtils2.hideKeyboardFor(activity, barSearchView);
                barSearchView.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            AppLog.saveErrorLog(activity, "fview-1019", e);
        }
    }

    /**
     * Returns the name of the page at the pager's current position through
     * FooterUtils.getPageName; null when the pager or its adapter is missing or the lookup throws.
     */
    public static String getCurrentPageName(Activity activity) {
        try {
            androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
            if (pager == null) {
                return null;
            }
            PagePagerAdapter adapter = (PagePagerAdapter) pager.getAdapter();
            if (adapter == null) {
                return null;
            }
            return FooterUtils.getPageName(adapter,
                    pager.getCurrentItem());
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1027", e);
        }
        return null;
    }

    /**
     * Runs toggleSearchBar after delay ms on a Handler bound to the calling thread's Looper, so it
     * must be called from a thread that has one; without a Looper the Handler constructor throws
     * and the exception is only logged. applySearchToggle clears that handler afterwards.
     */
    public static void postSearchToggle(AppCompatActivity activity,
                                        boolean isSearchableBarVisible,
                                        boolean isQueryClear,
                                        boolean showKeyboard,
                                        long delay) {
        try {
            final Handler handler = new Handler();
            handler.postDelayed(() -> applySearchToggle(activity,
                    isSearchableBarVisible,
                    isQueryClear,
                    showKeyboard,
                    handler), delay);
        } catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Reads app_default_list for the device whose MenuItem2 is stored in the pager's tag, using
     * the item's token as device_id, quoted and escaped with sqlEscapeString before it goes into
     * the selection. Returns -1 when no item is stored, when the query returns null, or when
     * anything throws.
     */
    public static int getAppDefaultListValue(final Activity activity) {
        try {

            Object tmpObject = ((AppViewPager) activity.findViewById(R.id.pager)).getTag();
            if (tmpObject == null) {
                return -1;
            }

            MenuItem2 appPictureItem = (MenuItem2) tmpObject;
            String selection = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(appPictureItem.token));

            JSONArray devArray =
                    DatabaseHelper.queryJson(activity,
                            DataBaseProvider.devicesUri,
                            selection,
                            null,
                            new String[]{
                                    "app_default_list"});

            if (devArray != null) {
                JSONObject devObject = JsonUtils.getObjectAt(devArray, 0);
                return JsonUtils.getInt(devObject, "app_default_list");
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1005", e);
        }
        return -1;
    }

    /**
     * errId is only logged. The toast flag defaults to true and is replaced only when exactly one
     * flag is passed.
     */
    public static void showVolleyError(AppCompatActivity activity, String msg, String errId, boolean... params) {
        try {
            AppLog.logDebug("app12", "errorUrlVolley: errId = " + errId);
            dismissDialog();
            boolean isLastToast = true;
            if (params.length == 1) isLastToast = params[0];
            AppUtils2.showToast(activity, msg, isLastToast);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1000", e);
        }
    }

    /**
     * Returns 0 when the lookup throws, unlike getPopupWidth, which returns -1.
     */
    public static int getScreenWidth(Context context) {
        int width = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            width = size.x;
        } catch (Exception e) {
            AppLog.saveErrorLog(context, "fview-1034", e);
        }
        return width;
    }

    /**
     * Hides the keyboard, then shows the spinner on the UI thread unless one is already recorded
     * in AppState.currentAlert. The flags go unchanged to showProgressDialog, and dismissDialog
     * closes the result.
     */
    public static void showLoadingDialog(Activity activity, boolean... params) {
        AppUtils2.hideKeyboard(activity);
        if (AppState.currentAlert == null){
            activity.runOnUiThread(() -> {
                showLoadingInner(activity, params);
            });
        }

    }

    /**
     * Parses the hidden_info text as a JSON object and returns the value under tag as a string, or
     * null when the key is absent, the text is not a JSON object, or the view is missing.
     */
    public static String getHiddenInfoValue(Activity activity, String tag) {
        try {
            String hiddeValue = ((TextView) activity.findViewById(R.id.hidden_info)).getText().toString();
            JSONObject jsonObject = new JSONObject(hiddeValue);
            if (!jsonObject.has(tag)) {
                return null;
            }
            return jsonObject.getString(tag);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1036", e);
        }
        return null;
    }

    /**
     * Shows the spinner and closes it through dismissDialog after the given milliseconds. The tick
     * interval equals the total time and onTick is empty, so only onFinish does anything.
     * CountDownTimer schedules its callbacks on a Handler, so it has to be started on a thread
     * with a Looper.
     */
    public static void showTimedLoading(final Activity activity, long milliseconds,
                                        boolean... params){
        try {
            showLoadingDialog(activity, params);
            new CountDownTimer(milliseconds, milliseconds) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    dismissDialog();
                }

            }.start();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * 0 doubles as the failure value, so callers treat an item whose id lookup gives 0 as unknown.
     */
    private static int getItemIdSafe(MenuItem item) {
        try {
            return item.getItemId();
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Like showLoadingDialog but uses the transparent-theme spinner. Both share
     * AppState.currentAlert, so whichever is open blocks the other until dismissDialog clears it.
     */
    public static void showLoadingOverlay(Activity activity, boolean... params) {
        AppUtils2.hideKeyboard(activity);
        if (AppState.currentAlert == null){
            activity.runOnUiThread(() -> {
                showLoadingInnerNoBlock(activity, params);
            });
        }

    }

    /**
     * Returns the int stored in the page's filter view tag: app_filter_id for device apps, set by
     * applyMenuFilter, and history_filter_id for history. Other pages, an empty tag, or a tag that
     * is not an Integer, which throws and is logged, give 0.
     */
    public static int getPageFilterTag(Activity activity, String pageName) {
        View searchView = null;
        int tag = 0;
        try {
            int numericPageName = -1;
            switch (pageName) {
                case "page_device_apps":
                    numericPageName = 0;
                    break;
                case "page_history":
                    numericPageName = 1;
                    break;
            }

            switch (numericPageName) {

                case 0:
                    searchView = activity.findViewById(R.id.app_filter_id);
                    break;

                case 1:
                    searchView = activity.findViewById(R.id.history_filter_id);
                    break;
            }

            if (searchView != null) {
                Object tmpObject = searchView.getTag();
                if (tmpObject != null) {
                    return (int) tmpObject;
                }
            }

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1016", e);
        }
        return tag;
    }

    /**
     * Below Android 10 the list's private fling runnable is read by reflection and its endFling is
     * called to stop the fling. From Android 10, or when any reflection step throws, it falls back
     * to smoothScrollBy(0, 0).
     */
    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    public static void stopListFling(AbsListView listView){

        try
        {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                // Get private mFlingRunnable field
                Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
                f.setAccessible(true);
                Object flingRunnable = f.get(listView);

                // If no animation is currently running, skip the rest.
                if (flingRunnable == null)
                    return;

                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
            } else {
                listView.smoothScrollBy(0, 0);
            }

        }
        catch(Exception ex)
        {

            listView.smoothScrollBy(0, 0);

        }

    }

    /**
     * Returns null until AppState.optionsMenu has been set, and null for ids that are not in that
     * menu.
     */
    public static MenuItem findMenuItem(int itemId) {
        try {
            if (AppState.optionsMenu != null) {
                return AppState.optionsMenu.findItem(itemId);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Shows one page root in the shared layout and hides the others. page_history has no break
     * after showing the date picker, so it runs into the shared branch for the four list pages,
     * which picks the matching root by name. Unknown names only hide the date picker. A missing
     * view throws, and the remaining visibility updates are skipped.
     */
    public static void showPageView(final AppCompatActivity activity, String pageName) {
        try {
            View dateIntervalView = activity.findViewById(R.id.date_picker_view_id);
            View titleView = activity.findViewById(R.id.app_page_title_view_id);
            View helpView = activity.findViewById(R.id.help_add_computer);
            View deviceAppsView = activity.findViewById(R.id.apps_root_page);
            View timeZoneView = activity.findViewById(R.id.timezones_root_page);
            View paymentView = activity.findViewById(R.id.page_payment_id);
            View webBlockView = activity.findViewById(R.id.webblock_root_id);
            View locateView = activity.findViewById(R.id.page_location_id);
            View historyView = activity.findViewById(R.id.web_history_root_page);

            dateIntervalView.setVisibility(View.GONE);

            switch (pageName) {
                case "page_history":
                    dateIntervalView.setVisibility(View.VISIBLE);
                case "page_websites":
                case "page_device_apps":
                case "page_time_zones":
                    titleView.setVisibility(View.VISIBLE);
                    helpView.setVisibility(View.GONE);
                    deviceAppsView.setVisibility(pageName.equals("page_device_apps") ? View.VISIBLE : View.GONE);
                    timeZoneView.setVisibility(pageName.equals("page_time_zones") ? View.VISIBLE : View.GONE);
                    paymentView.setVisibility(View.GONE);
                    webBlockView.setVisibility(pageName.equals("page_websites") ? View.VISIBLE : View.GONE);
                    locateView.setVisibility(View.GONE);
                    historyView.setVisibility(pageName.equals("page_history") ? View.VISIBLE : View.GONE);
                    break;
                case "page_checkout":
                    titleView.setVisibility(View.GONE);
                    helpView.setVisibility(View.GONE);
                    deviceAppsView.setVisibility(View.GONE);
                    timeZoneView.setVisibility(View.GONE);
                    paymentView.setVisibility(View.VISIBLE);
                    webBlockView.setVisibility(View.GONE);
                    locateView.setVisibility(View.GONE);
                    historyView.setVisibility(View.GONE);
                    break;
                case "page_help_install_pc":
                    titleView.setVisibility(View.GONE);
                    helpView.setVisibility(View.VISIBLE);
                    deviceAppsView.setVisibility(View.GONE);
                    timeZoneView.setVisibility(View.GONE);
                    paymentView.setVisibility(View.GONE);
                    webBlockView.setVisibility(View.GONE);
                    locateView.setVisibility(View.GONE);
                    historyView.setVisibility(View.GONE);
                    break;
                case "page_location":
                    titleView.setVisibility(View.GONE);
                    helpView.setVisibility(View.GONE);
                    deviceAppsView.setVisibility(View.GONE);
                    timeZoneView.setVisibility(View.GONE);
                    paymentView.setVisibility(View.GONE);
                    webBlockView.setVisibility(View.GONE);
                    locateView.setVisibility(View.VISIBLE);
                    historyView.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Looks the item's id up in the map filled by setMenuItemChecked and returns false for a null
     * item, a missing map or an id never stored. AppState.appContext must be set, since it is read
     * before any of these checks.
     */
    public static boolean isMenuItemChecked(MenuItem menuItem) {
        int itemId = getItemIdSafe(menuItem);
        HashMap<Integer, Boolean> menuItemVisibility = AppState.appContext.menuItemVisibility;
        return menuItemVisibility != null && menuItem != null && menuItemVisibility.containsKey(itemId) ? AppState.appContext.menuItemVisibility.get(itemId) : false;
    }

    /**
     * Measures the popup content with 0 specs, which mean UNSPECIFIED, and places it against the
     * anchor's screen position. showAtTop is true when twice the anchor height plus the anchor's y
     * plus the popup height exceeds the display height. Example: display 1920, anchor at y 1500
     * and 100 tall, popup 300 tall, so 200 + 1500 + 300 = 2000 > 1920 and showAtTop is true.
     */
    public static PopupPosition computePopupPosition(AppCompatActivity activity, PopupWindow popup, View anchor) {
        try {
            // measure the popup view
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            int windowHeight = displayMetrics.heightPixels;

            View itemView = popup.getContentView();
            itemView .measure(0, 0);
            int popupViewHeight = itemView.getMeasuredHeight();
            int popupViewWidth = itemView.getMeasuredWidth();

            int location[] = new int[2];
            // Initialize the location with the coordinates of the view
            anchor.getLocationOnScreen(location);

            int heightButton = anchor.getHeight();
            int widthButton = anchor.getWidth();

            // Getting x and y
            int popupX = location[0];
            int popupY = location[1];

            boolean showAtTop = false;
            if (windowHeight < heightButton * 2 + popupY + popupViewHeight) {
                showAtTop = true;
            }

            // x is the anchor's x minus its width and the popup width, e.g. 800 - (100 + 300) =
            // 400. y is the anchor's y minus twice its height and the popup height.
            PopupPosition count = new PopupPosition(showAtTop,
                    popupX - (widthButton + popupViewWidth),
                    popupY - (heightButton * 2 + popupViewHeight));

            return count;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Display height in pixels minus the support action bar height (0 when there is no action
     * bar); returns 0 if anything throws.
     */
    public static int getAvailableHeight(AppCompatActivity activity) {
        try {
            int actionBarHeight = 0;
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                actionBarHeight = supportActionBar.getHeight();
            }

            // Height (in pixels)
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            int height = metrics.heightPixels;

            return height - actionBarHeight;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    public static String getSubpage(Activity activity) {
        return JsonUtils.getStoredValue(activity, "subpage");
    }

    /**
     * Uses the live value from the time-zone edit adapter when it is in standalone mode, returning
     * its timeFormat field. Otherwise it reads time_zone_policy_id from the devices table for the
     * device_id stored under page_timezones_data. Returns -1 when the query gives null or anything
     * throws, which showTimeZonePolicyPopup treats as no policy.
     */
    public static int getTimeZonePolicy(Activity activity) {
        try {
            TimeZoneAdapter timeZoneAdapter = TimeZoneManager.getZoneEditAdapter(activity);
            if (timeZoneAdapter != null && timeZoneAdapter.standalone) {
                return timeZoneAdapter.timeFormat;
            }

            // by device-id
            String selection = "device_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(JsonUtils.getStoredString(activity, "page_timezones_data", "device_id")));

            JSONArray devArray =
                    DatabaseHelper.queryJson(activity,
                            DataBaseProvider.devicesUri,
                            selection,
                            null,
                            new String[]{
                                    "time_zone_policy_id"});

            if (devArray != null) {
                JSONObject devObject = JsonUtils.getObjectAt(devArray, 0);
                return JsonUtils.getInt(devObject, "time_zone_policy_id");
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1007", e);
        }
        return -1;
    }


    /**
     * Counterpart of setTmpObject; returns null when nothing was stored or the view is missing.
     */
    public static Object getTmpObject(Activity activity) {
        try {
            return activity.findViewById(R.id.tmp_obj_id).getTag();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1004", e);
        }
        return null;
    }

    /**
     * Measures with the width capped at the display width and unlimited height, so wrapping
     * content reports the height it would take on a full-width screen. The view's previous
     * measured size is overwritten.
     */
    public static int measureHeight(View view) {
        try {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int maxWidth = size.x;
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            return view.getMeasuredHeight();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    /**
     * Same measure pass as measureHeight but returns the width, capped at the display width; the
     * popup helpers use it to size rows and titles.
     */
    public static int measureWidth(View view) {
        try {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int maxWidth = size.x;
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            return view.getMeasuredWidth();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return 0;
    }

    public static Bitmap decodeBase64Image(String src) {
        try {
            // strip header
            int dataIndex = src.indexOf(",");
            String dataSrc = src.substring(dataIndex + 1);

            byte[] decodedString = Base64.decode(dataSrc, Base64.DEFAULT);
            // BitmapFactory returns null for bytes that are not a decodable image, while invalid
            // Base64 throws and is logged; both cases return null.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            return decodedByte;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }


    /**
     * Returns the display's pixel width and height in a Size holder, or null if the metrics lookup
     * throws.
     */
    public static Size getScreenSize(Activity activity) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            Size size = new Size();
            size.width = displayMetrics.widthPixels;
            size.height = displayMetrics.heightPixels;
            return size;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }



    /**
     * Plain mutable pair of pixel dimensions, filled by getScreenSize.
     */
    public static class Size {
        public int width;
        public int height;
    }

    /**
     * Both margins go through AppUtils.dipToPx first. The source is drawn at (h, v) on a canvas
     * larger by (h, v), and that result is copied at (0, 0) onto one larger again by (h, v),
     * leaving margin h left and right and v top and bottom. With 10 px margins a 100x50 source
     * becomes 120x70 with the image at (10, 10).
     */
    public static Bitmap addBitmapBorder(Bitmap sourceBitmap, int horizontalMargin, int verticalMargin) {
        try {
            horizontalMargin = AppUtils.dipToPx(horizontalMargin);
            verticalMargin =  AppUtils.dipToPx(verticalMargin);

            Bitmap destBitmap = Bitmap.createBitmap(
                    sourceBitmap.getWidth() + horizontalMargin,
                    sourceBitmap.getHeight() + verticalMargin,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(destBitmap);
            canvas2.drawBitmap(sourceBitmap, horizontalMargin, verticalMargin, null);

            Bitmap destBitmap2 = Bitmap.createBitmap(
                    destBitmap.getWidth() + horizontalMargin,
                    destBitmap.getHeight() + verticalMargin,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas3 = new Canvas(destBitmap2);
            canvas3.drawBitmap(destBitmap, 0, 0, null);
            return destBitmap2;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Only hides the keyboard for the search field; focus itself is not moved.
     */
    public static void focusSearchEdit(Activity activity) {
        try {
            EditText editText = activity.findViewById(R.id.bar_search_edit_id);
            AppUtils2.hideKeyboardFor(activity, editText);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * PNG ignores the quality argument. The output has no data-URI header, and because Base64
     * never contains a comma, decodeBase64Image reads it back whole. Returns an empty string on
     * failure.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream .toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return "";

    }


    /**
     * Main-screen back handling that returns true when it used the press. An open drawer is
     * closed. With no drawer tag, back opens the drawer, or returns false when isClosePopup is
     * set. With a tag, the stored subpage decides what happens, and finally page_second_parents
     * resets the drawer and pager.
     */
    @SuppressLint("WrongConstant")
    public static boolean onBackNavigate(AppCompatActivity activity, boolean isClosePopup) {
        try {
            DrawerLayout mainDrawer = AppState.appContext.getDrawer();
            if (mainDrawer.isDrawerOpen(Gravity.START)) {
                mainDrawer.closeDrawer(Gravity.START);
                return true;
            }

            // animateActionBarArrow gives the drawer a non-null tag while the back arrow is shown;
            // with no tag the drawer is the back target instead of a subpage.
            if (!isDrawerBusy(mainDrawer)) {
                if (!isClosePopup) {
                    // go to the drawer
                    mainDrawer.openDrawer(Gravity.START);
                    return true;
                } else
                    return false;
            }
            // check the current subpage name
            String subPage = getSubpage(activity);
            if (subPage != null) {
                switch (subPage) {
                    case "fragment_vote":
                        new PageFragment2().dismissPage(activity, "fragment_vote");
                        return true;
                    case "fragment_fb_share":
                        new PageFragment2().dismissPage(activity, "fragment_fb_share");
                        return true;

                    case "page_history":
                        // The three list pages do not use up the press: their search is cleared a
                        // second later and control continues to the page checks below the switch.
                        refreshPageDelayed(activity, subPage);
                        break;
                    case "page_device_apps":
                        refreshPageDelayed(activity, subPage);
                        break;
                    case "page_websites":
                        refreshPageDelayed(activity, subPage);
                        break;
                    case "fragment_msg_settings":
                        new PageFragment2().dismissPage(activity, "fragment_msg_settings");
                        return true;
                    case "fragment_signal":
                        new PageFragment2().dismissPage(activity, "fragment_signal");
                        return true;
                    case "fragment_audiorec":
                        // While AudioRecControls.keepScreenOn is set, back is used up without
                        // dismissing the page.
                        if (AudioRecControls.keepScreenOn) {
                            return true;
                        }
                        new PageFragment2().dismissPage(activity, "fragment_audiorec");
                        return true;
                    case "fragment_demo_audiorec":
                        new PageFragment2().dismissPage(activity, "fragment_demo_audiorec");
                        return true;
                    case "fragment_demo_signal":
                        new PageFragment2().dismissPage(activity, "fragment_demo_signal");
                        return true;

                    case "fragment_location":
                        // findByTag returns null when the fragment is not found, and then false
                        // leaves the press to the caller.
                        PageFragment2 pageFragment = PageFragment2.findByTag(activity, subPage);
                        if (pageFragment != null) {
                            pageFragment.dismissPage(activity, subPage);
                            return true;
                        }
                        return false;
                }
            }

            String pageName = getCurrentPageName(activity);
            if (pageName == null) {
                return false;
            }
            // Only this page gets a final reset; any other page name returns false.
            if ("page_second_parents".equals(pageName)) {
                NavigationClicks.resetDrawerAndPager(activity, mainDrawer, isNoDevicesVisible(activity));
                return true;
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1032", e);
        }
        return false;
    }

    /**
     * Installs a new DrawerArrowDrawable and animates its progress from 0 to 1, menu icon to
     * arrow, when isBack, or plays it in reverse from 1 to 0 otherwise. The drawer tag records the
     * mode for isDrawerBusy: it is set on the back path and cleared on the other. After the
     * reverse run ends, the drawer toggle re-syncs its own indicator.
     */
    public static void animateActionBarArrow(AppCompatActivity activity, boolean isBack) {
        try {
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar == null) {
                return;
            }
            View drawerView = AppState.appContext.getDrawer();

            final DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable(activity);
            supportActionBar.setHomeAsUpIndicator(arrowDrawable);

            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(valueAnimator -> updateArrowProgress(arrowDrawable, valueAnimator));

            if (isBack) {
                // set the back action
                drawerView.setTag("");

                animator.start();
            } else {
                drawerView.setTag(null);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AppState.appContext.getToggle().syncState();
                    }
                });
                animator.reverse();
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1033", e);
        }
    }

    public static boolean isNoDevicesVisible(Activity activity) {
        View noDevices = activity.findViewById(R.id.no_devices_layout);
        return (noDevices != null && noDevices.getVisibility() == View.VISIBLE);
    }

    /**
     * Replaces any open dialog in AppState.codeDialog with a new one that wraps the layout from
     * CodeDialogs.createCodeDialog with 30 px padding. Back closes it but touches outside do not.
     * If that layout is null nothing is shown, though the earlier dialog has already been
     * dismissed.
     */
    public static void showCustomDialog(AppCompatActivity activity) {
        try {
            if (AppState.codeDialog != null) {
                AppState.codeDialog.dismiss();
            }
            LinearLayout linearLayout = (LinearLayout) CodeDialogs.createCodeDialog(activity);
            if (linearLayout == null) return;
            int pading = 30;
            linearLayout.setPadding(pading, pading, pading, pading);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(linearLayout);
            builder.setCancelable(true);
            AppState.codeDialog = builder.create();
            AppState.codeDialog.setCanceledOnTouchOutside(false);
            AppState.codeDialog.show();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1025", e);
        }

    }

    private static void updateArrowProgress(DrawerArrowDrawable drawable, ValueAnimator valueAnimator) {
        // The animator runs 0 to 1, and the value maps directly to the arrow progress.
        float f = (float) valueAnimator.getAnimatedValue();
        drawable.setProgress(f);
    }



    /**
     * White rectangle whose radii pairs run top-left, top-right, bottom-right, bottom-left, so
     * only the two top corners are rounded, by 8 px, with a stroke one screen-scale unit wide.
     */
    public static Drawable createRoundedBackground(Activity activity) {
        try {
            // rounded top corners with a yellow border
            GradientDrawable lineDrawable = new GradientDrawable();
            lineDrawable.setShape(GradientDrawable.RECTANGLE);
            lineDrawable.setCornerRadii(new float[] {8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f});
            lineDrawable.setColor(Color.WHITE);
            float density = AppUtils2.getScreenScale(activity);
            lineDrawable.setStroke((int) (1 * density), Color.parseColor("#ffd400"));

            return lineDrawable;
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1031", e);
        }
        return null;
    }

    private static void dismissPopup(PopupWindow popupWindow, View privacyView) {
        popupWindow.dismiss();
    }

    /**
     * True while the drawer carries a tag, which animateActionBarArrow sets on its back path and
     * clears on its forward path.
     */
    public static boolean isDrawerBusy(DrawerLayout mainDrawer) {
        return mainDrawer.getTag() != null;
    }

    /**
     * Reacts only to ACTION_UP while a clear icon is shown in the end slot. A release whose x lies
     * within the icon's intrinsic width of the right padding edge clears the text, removes the
     * icon and refocuses the field: a 600 px field with 20 px right padding and a 50 px icon
     * reacts above x 530. It returns false in every case, so the EditText still handles the touch.
     */
    private static boolean onClearTouch(final EditText editText, final  Drawable clearIcon, boolean isEntered,
                                        Drawable startIconDrawable,
                                        Activity activity,
                                        View view,
                                        MotionEvent event) {
        if (editText.getCompoundDrawables()[2] == null) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (event.getX() > editText.getWidth()
                - editText.getPaddingRight()
                - clearIcon.getIntrinsicWidth()) {
            if (isEntered) {
                editText.setTextColor(Color.parseColor("#ffffff"));
                editText.setTypeface(null, Typeface.NORMAL);
            }


            editText.setText("");
            editText.setCompoundDrawables(
                    startIconDrawable,
                    null,
                    null,
                    null);
            refocusEditText(activity, editText);
        }
        return false;
    }

    /**
     * Removes the scroll listeners of the device-apps and device lists. If the first view is
     * missing, the exception also skips the second.
     */
    public static void clearScrollListeners(AppCompatActivity activity) {
        try {
            ((ObleBexListView) activity.findViewById(R.id.device_apps_list_id)).setOnScrollListener(null);
            ((DeviceListView) activity.findViewById(R.id.device_list_id)).setOnScrollListener(null);
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1010", e);
        }
    }

    private static void showHelpPopup(AppCompatActivity activity, String message, View v) {
        showHelpWebPopup(activity,
                v,
                message);
    }

    /**
     * params[0] is read in up to three ways. When listViewId is not found it is taken as the list
     * itself. If it is an OnScrollListener it is installed and kept in the list's tag. Otherwise
     * it is treated as a Boolean: true reinstalls the listener saved in the tag and false removes
     * it. Empty params return at once.
     */
    public static void setScrollListener(Activity activity, int listViewId, Object... params) {
        try {
            if (params.length == 0) return;
            AbsListView listView = activity.findViewById(listViewId);
            if (listView == null) {
                listView = (AbsListView) params[0];
            }
            if (listView == null) {
                return;
            }

            AbsListView.OnScrollListener scrollListener = null;
            try {
                // This cast may fail quietly, since a Boolean or a list view can also arrive in
                // params[0].
                scrollListener = (AbsListView.OnScrollListener) params[0];
            } catch (Exception e) {}

            if (scrollListener != null) {
                listView.setOnScrollListener(scrollListener);
                listView.setTag(scrollListener);
            } else if (params[0] != null) {
                if ((boolean) params[0]) {
                    Object listenerTag = listView.getTag();
                    if (listenerTag != null) {
                        listView.setOnScrollListener((AbsListView.OnScrollListener) listenerTag);
                    }
                } else listView.setOnScrollListener(null);
            }

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1011", e);
        }
    }

    // should be in UI thread
    private static void showDialogWithArgs(Object[] params, AppCompatActivity activity, String msg, String title, boolean isPlainText) {
        // Positional params: [0] icon resource id, [1] action code, [2] DialogConfig, [3] payload
        // flag. Each length fills that prefix, and any other length, 0 or more than 4, keeps all
        // defaults. The dialog is non-cancelable, so back and outside touches do not close it.
        try {

            dismissDialog();
            if (AppState.currentDialog != null) AppState.currentDialog.dismiss();

            int resId = 0;
            boolean hasPayload = false;
            int action = 0;
            DialogConfig config = null;
            switch (params.length) {
                case 1:
                    resId = (int) params[0];
                    break;
                case 2:
                    resId = (int) params[0];
                    action = (int) params[1];
                    break;
                case 3:
                    resId = (int) params[0];
                    action = (int) params[1];
                    config = (DialogConfig) params[2];
                    break;
                case 4:
                    resId = (int) params[0];
                    action = (int) params[1];
                    config = (DialogConfig) params[2];
                    hasPayload = (boolean) params[3];
                    break;
            }

            ConfirmDialog dialog = new ConfirmDialog(activity, msg, title, resId) {};
            AppState.currentDialog = dialog;
            dialog.hasPayload = hasPayload;
            dialog.htmlEnabled = isPlainText;
            dialog.action = action;
            dialog.config = config;
            dialog.setCancelable(false);
            AppState.currentDialog.show();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1041", e);
        }
    }

    /**
     * Shows a single positive button labelled with the system yes string. With a positive actionId
     * the button runs the listener from AppUtils.createDialogClickListener and the dialog cannot
     * be cancelled. With no actionId, or a value of 0 or less, the button only closes it and back
     * cancels it. A null title shows no title.
     */
    public static void showYesNoDialog(final AppCompatActivity activity, final String msg, final String title, int... actionId) {

        try {
            dismissDialog();

            int targetId = -1;

            if (actionId.length > 0) targetId = actionId[0];
            String yesString = activity.getResources().getString(android.R.string.yes);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);

            if (targetId > 0) {
                DialogInterface.OnClickListener listener = AppUtils.createDialogClickListener(activity,
                        targetId);

                builder.setPositiveButton(yesString, listener);
                builder.setCancelable(false);
            } else {
                builder.setPositiveButton(yesString, null);
                builder.setCancelable(true);
            }

            if (title != null) {
                builder.setTitle(title);
            }

            builder.show();

        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1022", e);
        }
    }

    private static boolean onPopupTouch(PopupWindow popupWindow, View v, MotionEvent event) {
        popupWindow.dismiss();
        return true;
    }

    /**
     * Yes uses the app's R.string.yes and cancel uses the system string. The listener only
     * receives the positive click; the negative button just closes the dialog.
     */
    public static void showConfirmDialog(Activity activity,  String msg, DialogInterface.OnClickListener listener) {
        try {
            String yesString = activity.getResources().getString(R.string.yes);
            String cancelString = activity.getResources().getString(android.R.string.cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);

            builder.setPositiveButton(yesString, listener);

            builder.setNegativeButton(cancelString, null);

            builder.setCancelable(true);

            builder.show();

        } catch(Exception e) {
            AppLog.saveErrorLog(activity, "fview-1023", e);
        }
    }

    /**
     * Reacts to both the down and the up event of the back key; other keys return false and keep
     * their normal handling.
     */
    private static boolean onPopupKey(PopupWindow popupWindow, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }
    /**
     * params: [0] message, and with none it returns at once; [1] positive label; [2] negative
     * label. Missing labels fall back to the app's yes string and the system cancel string, and
     * the listener only receives the positive click.
     */
    public static void showOptionDialog(Activity activity,  DialogInterface.OnClickListener listener,  String... params) {
        try {
            if (params.length == 0) return;
            String msg = params[0];

            String yesString = activity.getString(R.string.yes);
            String cancelString = activity.getString(android.R.string.cancel);


            String yesStringArg = yesString;
            String cancelStringArg = cancelString;
            if (params.length > 1) {
                yesStringArg = params[1];
                if (params.length > 2) {
                    cancelStringArg = params[2];
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);

            builder.setPositiveButton(yesStringArg, listener);

            builder.setNegativeButton(cancelStringArg, null);

            builder.setCancelable(true);

            builder.show();
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1024", e);
        }
    }

    /**
     * Clears the search state of the history, device-apps or websites list named by pageName,
     * skipping quietly when the list or its adapter is missing; other names do nothing.
     */
    private static void refreshPageList(String pageName, Activity activity, final Handler handler) {
        try {

            int iPageName = -1;
            switch (pageName) {
                case "page_history":
                    iPageName = 0;
                    break;
                case "page_device_apps":
                    iPageName = 1;
                    break;
                case "page_websites":
                    iPageName = 2;
                    break;
            }

            CustomListView listView = null;
            switch (iPageName) {
                case 0:
                    WebHistoryListView historyListView =
                            (WebHistoryListView) activity.findViewById(R.id.web_history_list_id);
                    if (historyListView == null) {
                        break;
                    }
                    HistoryAdapter historyAdapter = (HistoryAdapter) historyListView.getAdapter();
                    if (historyAdapter != null) {
                        historyAdapter.clearSearch();
                    }
                    break;
                case 1:
                    ObleBexListView deviceAppsListView =
                            (ObleBexListView) activity.findViewById(R.id.device_apps_list_id);
                    if (deviceAppsListView == null) break;
                    DeviceAppsAdapter adapter =  (DeviceAppsAdapter) deviceAppsListView.getAdapter();
                    if (adapter != null) adapter.resetSearch();
                    break;
                case 2:
                    listView = activity.findViewById(R.id.websites_list_id);
                    if (listView == null) break;
                    WebsitesAdapter webBlockAdapter = (WebsitesAdapter) listView.getAdapter();
                    if (webBlockAdapter != null) webBlockAdapter.clearSearch();
                    break;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Outside the try, so the handler that posted this call is cleared even after a failure.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Falls back to the generic technical-error text when msg is null, shows it with
     * showYesNoDialog with actionId passed through, and then writes the error log under errId.
     */
    public static void showErrorDialog(AppCompatActivity activity, String msg, String errId, Throwable error, int... actionId) {
        if (msg == null) msg = activity.getString(R.string.tech_error);
        dismissDialog();
        showYesNoDialog(activity, msg, null, actionId);
        AppLog.saveErrorLog(activity, errId, error);
    }

    private static void applySearchToggle(AppCompatActivity activity,
                                          boolean isSearchableBarVisible,
                                          boolean isQueryClear,
                                          boolean showKeyboard,
                                          Handler handler) {
        try {
            toggleSearchBar(activity,
                    isSearchableBarVisible,
                    isQueryClear,
                    showKeyboard);
            // Clears whatever else is still queued on the handler that postSearchToggle created
            // for this call.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows the HTML in a WebView inside a focusable popup below anchorView, with relative asset
     * paths resolved against the app's www_web_view asset folder, and dims the screen behind it to
     * 0.5. The width is 90% of the screen, or WRAP_CONTENT if getPopupWidth returns -1.
     */
    @SuppressLint("InflateParams")
    public static void showHelpWebPopup(AppCompatActivity activity,
                                         View anchorView,
                                         String htmlString) {

        try {
            int width = 0;

            int globalWidth = getPopupWidth(activity);
            width = globalWidth;
            if (width < 0) width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Inflate the custom layout/view
            LayoutInflater inflater = activity.getLayoutInflater();
            View customView = inflater.inflate(R.layout.popup_help, null);

            final PopupWindow popupWindow = new PopupWindow(customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            WebView webView = customView.findViewById(R.id.popup_text_id);

            webView.loadDataWithBaseURL("file:///android_asset/www_web_view/",
                    htmlString,
                    "text/html",
                    "utf-8",
                    null);
            customView.findViewById(R.id.close_popup_id).setOnClickListener(v -> dismissPopup(popupWindow, v));

            // Clear the default translucent background
             popupWindow.setBackgroundDrawable(new ColorDrawable(
             Color.TRANSPARENT));

            popupWindow.setWidth(width);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // Displaying the popup at the specified location, + offsets.
            int xOffset = 0 - width;
            xOffset += 20;
            int yOffset = 0;
            popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
            // Runs after showAsDropDown because dimBackground works on the shown window's layout
            // params.
            dimBackground(popupWindow, 0.5f);
        }  catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1002", e);
        }

    }

    /**
     * Must run on the UI thread. It stores the dialog, or null if building failed, as the spinner
     * that dismissDialog later closes; a null result leaves later loading calls unblocked.
     */
    private static void showLoadingInner(Activity activity, boolean[] params) {
        AppState.currentAlert = showProgressDialog(activity, params);
    }

    /**
     * A resource id of 0 or less removes the logo.
     */
    public static void setToolbarLogo(Activity activity, int resourceId) {
        try {
            Toolbar toolbar = activity.findViewById(R.id.app_toolbar_id);
            if (resourceId > 0)
                toolbar.setLogo(resourceId);
            else {
                toolbar.setLogo(null);
            }
        } catch (Exception e) {
            AppLog.saveErrorLog(activity, "fview-1020", e);
        }
    }

    /**
     * UI-thread counterpart of showLoadingInner for the transparent spinner; it fills the same
     * AppState.currentAlert slot.
     */
    private static void showLoadingInnerNoBlock(Activity activity, boolean[] params) {
        AppState.currentAlert = showTransparentProgressDialog(activity, params);
    }

}
