package signal;

import app.device.DeviceListAdapter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import base.MessageReceiver;

import app.core.AppLog;
import app.core.NavItem;
import app.html.HtmlUtils;
import app.menu.adapter.MenuItem2;

import java.util.HashMap;
import java.util.Map;


import net.zalrifen.games.app.R;
import net.zalrifen.games.customview.DeviceListView;

import app.sync.ServerCallTask;
import app.sync.ServerRequest;

import org.json.JSONObject;

import app.ui.AppUtils;
import app.ui.AppUtils2;
import app.ui.JsonUtils;
import app.ui.ViewUtils;

/**
 * Runs one "send signal" exchange with the selected kid device: the server request, a wait for the
 * server to confirm, then a wait for the kid's reaction, each with its own timeout. Only one
 * exchange is live at a time, and clear() ends it.
 */
public class SignalController {

    /**
     * Set while this controller's receiver is started and set back to null by onStopped and by
     * clear(), so signal messages reach only the live exchange.
     */
    public static Handler signalHandler;

    // Хранилище id для сессий Send signal
    private static HashMap<String, Integer> sessionIds;

    // device id ребенка, куда будет отправлен сигнал
    private String kidDeviceId;

    // имя устройства ребенка
    private String deviceName;

    // начальный текст TextView
    private String connectionText;

    // TextView статуса сигнала
    private TextView statusView;

    // 2й слой TextView
    private TextView secondStatusView;

    // контекст родительской формы
    private final AppCompatActivity activity;

    private final View rootView;

    // True если приложение может посылать запросы по signal
    private boolean canSendSignal;

    private String signalSentText;

    private String waitReactionText;

    private String reactionTimeoutText;

    private String noConnectionText;

    private String kidReactionText;

    private MessageReceiver receiver;

    /**
     * A single field for the dot animation, so only one loop runs at a time; starting the dots on
     * one view stops them on the other.
     */
    private Handler animationHandler;

    // id текущей signal сессии
    private String sessionId;

    // время ожидания ответа от сервера
    public long serverTimeout = 10000L;

    // время ожидания реакции ребенка
    public long reactionTimeout = 60000L;

    // таймер ожидания ответа от сервера
    private CountDownTimer serverTimer;

    // таймер ожидания подключения к ребенку
    private CountDownTimer reactionTimer;

    /**
     * init() runs here, so a missing device shows error 1 at once, and the send button never gets
     * its listener.
     */
    public SignalController(AppCompatActivity activity, View item) {
        this.activity = activity;
        rootView = item;
        kidDeviceId = null;
        deviceName = null;
        init();
    }

    // удаляет все возможные запущенные отложенные Messages
    private void stopAnimation() {
        if(animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
            animationHandler = null;
        }
    }

    /**
     * Calling this again does nothing, because the field is nulled after cancel.
     */
    private void cancelServerTimer() {
        try {
            if (serverTimer != null) {
                serverTimer.cancel();
                serverTimer = null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void cancelReactionTimer() {
        try {
            if (reactionTimer != null) {
                reactionTimer.cancel();
                reactionTimer = null;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    // выводит сообщение об ошибке со стороны приложения
    private void showError(int error_num) {

        try {

            stopAnimation();
            if (statusView != null) statusView.setVisibility(View.GONE);

            NavItem dlg = new NavItem(activity, null, 0, "cf-1003");
            dlg.loading = false;
            dlg.enabled = false;

            // показывает диалог с ошибкой
            AppUtils.applyErrorMessage(error_num, dlg);
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    // 2й фон с текстом подключения - сигнал принят сервером
    @SuppressLint("RtlHardcoded")
    private void showSignalReceived() {

        try {

            // активирует экран
            ViewUtils.dismissDialog();

            // останавливает анимацию 1-го фона
            stopAnimation();
            cancelServerTimer();

            // если отсутствует основной TextView
            if (statusView == null) {
                // With no status view there is nothing to update, so the exchange is ended here.
                clear();
                return;
            }

            // выравнивание 2-го фона по центру
            statusView.setGravity(Gravity.CENTER);
            // Removes the left padding that alignCenter set for the first layer's text.
            statusView.setPadding(0, 0, 0, 0);

            // выводит 1й TextView
            statusView.setText(HtmlUtils.fromHtml(signalSentText));

            // выводит анимацию 2-го фона
            startAnimation(secondStatusView, waitReactionText);
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    // 3й фон - ребенок дошел до устройства родителя
    @SuppressLint("RtlHardcoded")
    private void showKidReaction() {

        try {

            // активирует экран
            ViewUtils.dismissDialog();

            // удаляет фоновое сообщение
            clear();

            // clear() above has already cancelled the reaction timeout, so its text cannot
            // overwrite this result.
            if (statusView == null) return;

            // делает невидимым 2й слой TexView
            secondStatusView.setVisibility(View.GONE);

            // выравнивание 3го фона по центру
            statusView.setGravity(Gravity.CENTER);
            statusView.setPadding(0, 0, 0, 0);

            // выводит 3й фон
            statusView.setText(HtmlUtils.fromHtml("<font color=#009900>" + kidReactionText + "</font>"));
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    // удаляет все лишние данные
    private void clear() {

        // Ends the current exchange: receiver, animation, both timeouts and the stored ids.
        // sessionId keeps its value until the next sendSignal replaces it.
        try {

            if (receiver != null) {
                receiver.release();
                receiver = null;
            }

            // Nulled here as well as in onStopped, so the static handler is dropped even if
            // release() does not call onStopped.
            signalHandler = null;
            stopAnimation();
            cancelServerTimer();
            cancelReactionTimer();

            // The map is only emptied, not nulled, so the next generateSessionId reuses it.
            if(sessionIds != null) sessionIds.clear();
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * A view's width is 0 until it is laid out, so the centering is posted. INVISIBLE, unlike
     * GONE, keeps the view in the layout so it still gets a width.
     */
    @SuppressLint("RtlHardcoded")
    private void centerText(TextView txt) {

        // скрывает TextView
        txt.setVisibility(View.INVISIBLE);

        // задержывает выполнение кода (чтобы значения стали доступны после отображения на экране)
        txt.post(() -> alignCenter(txt));
    }

    /**
     * Takes the target device from the current selection of the device list. If the list or its
     * adapter is missing, kidDeviceId stays null and init() reports error 1.
     */
    private void loadDevice() {

        try {

            DeviceListView listView = activity.findViewById(R.id.device_list_id);
            if (listView == null) return;

            DeviceListAdapter adapter = (DeviceListAdapter) listView.getAdapter();
            if (adapter == null) return;

            // если приложение имеет право посылать signal
            canSendSignal = adapter.signalAllowed;

            // A null item throws on the next line; the catch leaves kidDeviceId null, so init()
            // reports error 1.
            MenuItem2 item = adapter.getItem(adapter.getSelectedPosition());
            // id ребенка
            kidDeviceId = item.deviceId;

            // имя устройства
            deviceName = item.title;
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Codes are 1 for signal delivered, 2 for kid reacted and 3 for cancel. Only 1 and 2 are
     * checked against sessionId; 3 ends whatever exchange is live.
     */
    private void handleMessage(Message msg) {

        try {

            switch (msg.what) {
                // ребенок получил signal
                case 1:
                    AppLog.logInfo("app11", "MSG_SIGNAL_CONNECT_TO_KID ...");

                    // извлекает текущую сессия
                    String session = getSessionId(msg);

                    // если сессия отсутствует или не актуальна
                    if (session == null || !session.equals(sessionId)) return;

                    // фон подключения к ребенку
                    showSignalReceived();

                    // ждет подключения к ребенку
                    startReactionTimer();
                    // A repeated code 1 restarts the reaction timeout, because startReactionTimer
                    // cancels the one already running.
                    break;

                // получен ответ от ребенка
                case 2:
                    AppLog.logInfo("app11", "MSG_SIGNAL_KID_REACTION ...");
                    // извлекает текущую сессию
                    session = getSessionId(msg);

                    // если сессия отсутствует или не актуальна
                    if (session == null || !session.equals(sessionId)) return;

                    // фоновое сообщение о подключении к ребенку
                    showKidReaction();
                    break;

                // signal отменен
                case 3:
                    AppLog.logInfo("app11", "MSG_SIGNAL_CANCEL ...");
                    clear();
            }
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    // генерирует session id
    public static String generateSessionId() {

        try {

            int count = 0;

            // создает HashMap для id сессий, если он не был создан
            if(sessionIds == null) sessionIds = new HashMap<>();

            // генерирует session
            String code = null;
            while (code == null && count < 1000) {
                code = AppUtils.randomAlphanumeric(32, 32);
                // Only the presence of the key matters; the stored value 1 is never read.
                if (code != null && !sessionIds.containsKey(code)) {
                    // добавляет сгенерированный id в HashMap
                    sessionIds.put(code, 1);
                }
                count++;
            }
            return code;
        }
        catch(Exception ex)
        {
            AppLog.logException(ex);
            return null;
        }
    }

    // извлекает session id из Message
    private String getSessionId(Message msg) {

        try {
            Bundle bundle = msg.getData();
            return bundle.getString("signal_session_id");
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
        return null;
    }

    /**
     * Example: a view 600 px wide with text measuring 200 px gives a left padding of 200, so the
     * text spans 200 to 400. LEFT gravity with this fixed padding lets the dots added later grow
     * to the right without moving the words.
     */
    private static void alignCenter(TextView txt) {

        try {

            // левое выравнивание
            txt.setGravity(Gravity.LEFT);

            // распологает TextView посередине
            float txt_width = txt.getPaint().measureText(txt.getText().toString());

            // отнимаем половину места
            int padding = (int) ((txt.getWidth() - txt_width) / 2.0F);
            txt.setPadding(padding, txt.getPaddingTop(), 0, txt.getPaddingBottom());

            // показывает 1 фон
            txt.setVisibility(View.VISIBLE);
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The button listener is set last, so any failure above leaves the button without a listener.
     */
    private void init() {

        try {

            loadDevice();

            // проверяет ошибки
            if (kidDeviceId == null || deviceName == null) {
                showError(1);
                return;
            }

            signalSentText = "<font color=#009900>" + activity.getString(R.string.abc_signal_sended) + "</font>";
            kidReactionText = activity.getString(R.string.abc_signal_kid_reaction);
            reactionTimeoutText = "<font color=#009900>" + activity.getString(R.string.abc_reaction_timeout) + "</font>";
            noConnectionText = activity.getString(R.string.abc_no_connection_to_kid);
            waitReactionText = activity.getString(R.string.abc_wait_reaction);

            statusView = rootView.findViewById(R.id.signal_connect_id);

            // 2й слой text view
            secondStatusView = rootView.findViewById(R.id.signal_connect_id2);
            // Stays hidden until the server confirms the signal; showSignalReceived fills it.
            secondStatusView.setVisibility(View.GONE);

            TextView txt = rootView.findViewById(R.id.custom_button_text_id);
            TextView title = rootView.findViewById(R.id.signal_title_id);

            String html = activity.getString(R.string.title_signal_page, deviceName);
            connectionText = activity.getString(R.string.abc_connection);
            title.setText(Html.fromHtml(html));
            txt.setTypeface(null, Typeface.BOLD);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            txt.setText(activity.getString(R.string.abc_send_signal));

            rootView.findViewById(R.id.signal_btn_id).setOnClickListener(this::sendSignal);
        }
        catch(Exception ex) {
            AppLog.logException(ex);
            showError(1);
        }
    }

    /**
     * A new receiver is made for each exchange. onStarted publishes its handler through
     * signalHandler, and onStopped withdraws it.
     */
    private void createReceiver() {

        try {

            receiver = new MessageReceiver(false) {

                @Override
                public void onStopped() {
                    SignalController.signalHandler = null;
                }

                @Override
                public void onStarted() {
                    SignalController.signalHandler = getHandler();
                }

                @Override
                public void onMessage(Message msg) {
                    SignalController.this.handleMessage(msg);
                }
            };
        }
        catch(Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * clear() runs first, so the timers, animation and receiver of the previous exchange cannot
     * act on the new one.
     */
    private void sendSignal(View view) {

        try {

            clear();

            // если приложение не имеет прав
            if (!canSendSignal) {
                String msg = activity.getString(R.string.abc_need_subscribe);
                AppUtils2.showToast(activity, msg);
                return;
            }

            // генерирует уникальную сессию, для возможности в дальнейшем реагировать только на текущий запрос
            sessionId = generateSessionId();
            if (sessionId == null) {
                showError(1);
                return;
            }

            createReceiver();

            // скрывает 2й фоновый слой text view
            secondStatusView.setVisibility(View.GONE);

            // класс, который выполняется после получения ответа из скрипта
            SignalController controller = this;
            // onSuccess only handles failure. Success is reported later by message code 1, which
            // cancels the server timeout in showSignalReceived.
            ServerCallTask async = new ServerCallTask(false) {
                @Override
                public void onError(int code) {

                    // активирует кнопку
                    view.setEnabled(true);

                    // активирует экран
                    ViewUtils.dismissDialog();

                    controller.showError(code);
                }

                @Override
                public void onSuccess(JSONObject resp) {

                    // активирует кнопку
                    view.setEnabled(true);

                    // если данные не обновлены, очищает сессию и выводит ошибку
                    if (resp == null || !JsonUtils.getBoolean(resp, "update_ok")) {
                        controller.clear();
                        controller.showError(1);
                    }
                }
            };

            // Started before the request, so if code 1 has not arrived within serverTimeout (10000
            // ms) the no-connection text is shown.
            startServerTimer();

            // параметры запроса
            Map<String, String> params = new HashMap<>();
            params.put("type", "send_signal_to_kid");
            params.put("kid_device_id", kidDeviceId);
            params.put("signal_session_id", sessionId);

            // активирует экран
            ViewUtils.showLoadingDialog(activity);

            // выводит 1 слой фона
            startAnimation(statusView, connectionText);

            new ServerRequest(activity, "/app_php/getdata_clientapp.php", params, async);
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    // показывает нижний фон текста и задает анимацию для него
    private void startAnimation(TextView textView, String mess) {

        // A one-element array, so the Runnable can change the counter.
        final int[] point = {0};
        textView.setVisibility(View.VISIBLE);

        // задает TextView соответствующим текст
        textView.setText(HtmlUtils.fromHtml(mess));

        // выводит анимацию
        centerText(textView);

        // Removes any loop still running, so only the new text gets dots.
        stopAnimation();

        // c помощью Handler последовательно добавляет к тексту от одной до трех точек
        animationHandler = new Handler();
        // Shows 1, 2, 3, 1, ... dots, one step every 500 ms. The first step runs at once, and the
        // loop keeps going until stopAnimation removes it.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // добавляет точку для анимации
                point[0]++;

                // сбрасывает, если превышен лимит
                if (point[0] > 3) point[0] = 1;

                // вызывается для последовательного появления
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<point[0]; i++) {
                    sb.append("<b>.</b>");
                }

                // текст с точками
                String edited_text = mess + " " + sb;

                // выводит текст
                textView.setText(HtmlUtils.fromHtml(edited_text));

                // повторяет каждые 500 мс
                animationHandler.postDelayed(this, 500);
            }
        };
        animationHandler.post(r);
    }

    @SuppressLint("RtlHardcoded")
    private void startServerTimer() {

        // удаляет предыдущий отложенный запуск
        if(serverTimer != null) serverTimer.cancel();

        // таймер, который отсчитывает время ожидания от получения подтверждения от сервере с момента активации signal при нажатии на кнопку
        serverTimer = new CountDownTimer(serverTimeout, serverTimeout) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                cancel();
                serverTimer = null;

                stopAnimation();

                // возвращает экран в активное состояние
                ViewUtils.dismissDialog();

                if(statusView != null) {
                    statusView.setGravity(Gravity.CENTER);
                    statusView.setPadding(0, 0, 0, 0);

                    // выводит сообщение об ошибке
                    statusView.setText(HtmlUtils.fromHtml("<font color=#cc0000>" + noConnectionText + "</font>"));
                }

                // clear() comes after the error text, so the text stays on screen while the
                // receiver and stored ids are dropped.
                clear();
            }
        }.start();
    }

    @SuppressLint("RtlHardcoded")
    private void startReactionTimer() {

        // удаляет предыдущий отложенный запуск
        if (reactionTimer != null) reactionTimer.cancel();

        // таймер, который отсчитывает время ожидания подключения родителя к ребенку
        reactionTimer = new CountDownTimer(reactionTimeout, reactionTimeout) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                cancel();
                reactionTimer = null;

                stopAnimation();

                // возвращает экран в активное состояние
                ViewUtils.dismissDialog();

                // убирает 2й фоновый слой
                if(statusView != null) {
                    secondStatusView.setVisibility(View.GONE);

                    statusView.setGravity(Gravity.CENTER);
                    statusView.setPadding(0, 0, 0, 0);

                    // выводит сообщение об ошибке
                    statusView.setText(HtmlUtils.fromHtml(reactionTimeoutText));
                }

                clear();
            }
        }.start();
    }
}
