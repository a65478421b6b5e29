package app.messages;

import app.core.AppLog;
import app.core.AppState;
import app.database.DatabaseHelper;
import app.ui.AppUtils2;
import app.ui.JsonUtils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.zalrifen.games.app.R;
import net.zalrifen.games.db.DataBaseProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Формирует уведомления по детям из JSON-данных и сохраняет уведомления в БД
 */
public class KidNotificationBuilder {
	private String noPayMessage;
	private String payNoBlockMessage;
	private String blockMessage;

	private final JSONObject data;
	private final Context context;

	// Сводка по детям (заполняется в collectKidNames)
	public String kidSummary;
	public int kidCount;

	/**
	 * Visit texts are not loaded here, so with this constructor buildVisitMessage returns null.
	 */
	public KidNotificationBuilder(Context context, JSONObject data) {
		this.data = data;
		this.context = context;

		// Служебные поля
		this.kidSummary = null;
		this.kidCount = 0;
	}

	public KidNotificationBuilder(Context context, String jsonString) {
		// kidSummary and kidCount keep their defaults, null and 0.
		this.data = JsonUtils.parseObject(jsonString);
		this.context = context;

		// Only this constructor loads the visit message texts.
		loadMessages();
	}

	/**
	 * Возвращает дату следующего дня
	 * @param currDate string - Дата в формате yyyy-MM-dd
	 * @return next_date - Дата в формате yyyy-MM-dd
	 */
	private String nextDay(String currDate) {
		try {
			// Формат даты с локалью устройства
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar c = Calendar.getInstance();

			// parse reads only the leading date and ignores trailing text, so a "date time" string
			// also works; the 31st of a month rolls to the 1st of the next.
			Date dd = f.parse(currDate);
			if (dd == null) {
				return currDate;
			}

			c.setTime(dd);

			// Добавляем 1 день к дате
			c.add(Calendar.DATE, 1);

			return f.format(c.getTime());

		} catch (Exception e) {
			AppLog.logException(e);
			// Unparseable input comes back unchanged.
			return currDate;
		}
	}

	/**
	 * Форматирует время использования<br/>
	 * ex: 4200000 = 1 час и 10 минут.
	 * @param mls long - кол-во милисекунд
	 * @return time_string string в формате '1 час и 10 минут'\'2 часа и 10 минут'\ null
	 */
	private String formatUsedTime(long mls) {
		// Under 31 ms gives null, which callers treat as unformattable; exactly 31 ms gives zero
		// minutes.
		if (mls < 31) {
			return null;
		}

		try {
			// Преобразуем миллисекунды в: часы, минуты
			long secondsInMilli = 1000;
			// period - кол-во секунд для преобразования
			long period = mls / secondsInMilli;

			String minute = context.getString(R.string.abc_minute);
			String minutes = context.getString(R.string.abc_minutes);
			String hour = context.getString(R.string.abc_hour);
			String hours = context.getString(R.string.abc_hours);
			String and_ = context.getString(R.string.abc_and);

			long hh = TimeUnit.SECONDS.toHours(period);
			long mm = TimeUnit.SECONDS.toMinutes(period - TimeUnit.HOURS.toSeconds(hh));
			long ss = period - TimeUnit.HOURS.toSeconds(hh) - TimeUnit.MINUTES.toSeconds(mm);

			// Функция всегда округляет в меньшую сторону
			// Кол-во минут округляем до целого, если кол-во секунд больше 30 сек.
			if (ss > 30) {
				mm = mm + 1;
				if (mm == 60) {
					hh = hh + 1;
					mm = 0;
				}
			}

			// Only exactly 1 takes the singular; 0 and 2 or more use the plural.
			hour = hh != 1 ? hours : hour;
			minute = mm != 1 ? minutes:minute;

			if (hh == 0) {
				// Если часов = 0 -> выводим только минуты
				return String.format("%d " + minute, mm);

			} else if (mm == 0) {
				// Если минут = 0 -> выводим только часы
				return String.format("%d " + hour, hh);
			}

			return String.format("%d " + hour + " " + and_ + " %d " + minute, hh, mm);

		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Склеиваем все сообщения
	 * @param visitMessage e.g. Сайт посещался / посещался с блоком
	 * @param appMessage e.g. Самый часто запускаемый
	 * @param payMessage e.g. Оплаченные дни закончились
	 * @return one_message e.g. Сайт посещался&lt;br_div&gt;Оплаченные дни закончились&lt;br_div&gt;Самый часто запускаемый
	 */
	private String joinMessages(String visitMessage,String appMessage,String payMessage) {
		// Разделитель
		String divider = "<br_div>";

		// Если сообщение пустое, то пропускаем его
		String msg1 = visitMessage != null ? divider + visitMessage : "";
		String msg2 = appMessage != null ? divider + appMessage : "";
		String msg3 = payMessage != null ? divider + payMessage : "";

		// Убираем разделитель перед первым сообщением
		return (msg1 + msg3 + msg2).substring(divider.length());
	}

	/**
	 * Формирует сообщение "Самый часто запускаемый"
	 * @param data JSONObject - данные о самом часто запускаемом приложении
	 * @param kid_name string - Имя ребёнка, по которому приходит отчет
	 * @return string / null - Сообщение о самом часто запускаемом приложении
	 */
	private String buildAppUsage( JSONObject data, String kid_name ) {
		if (data == null) {
			return null;
		}

		try {
			String name_key = "app_name";
			String use_key = "app_time";
			String total_key = "total_time";

			// Имя приложения
			String app_name = JsonUtils.getString(data, name_key);
			// -1 marks a missing field, so a real value of -1 is also treated as missing.
			long app_time = JsonUtils.getLongOr(data, use_key, -1);
			long total = JsonUtils.getLongOr(data, total_key, -1);

			// Проверяем, что поля существуют app_name, app_time, total_time
			if (app_name == null || app_time == -1 || total == -1) {
				return null;
			}

			String usedTime = formatUsedTime(app_time);
			String allTime = formatUsedTime(total);

			// Время не удалось отформатировать
			if (usedTime == null || allTime == null) {
				return null;
			}

			// Сообщение 'Самый часто запускаемый'
			String payMessage = context.getString(R.string.abc_statistic)
					.replace("%kid_name%", kid_name)
					.replace("%kid_app%", "<font color=#0033ff>" + app_name + "</font>")
					.replace("%used_time%", usedTime)
					.replace("%total_time%", allTime);

			return payMessage;

		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Сообщение об оплаченных днях
	 * @param data JSONObject - данные приходят с сервера
	 * @param kid_name string - Имя ребёнка, по которому приходит отчет
	 * @return msg string / null - Сообщение об оплаченных днях
	 */
	private String buildSubscription(JSONObject data, String kid_name, String platform) {
		if (data == null) {
			return null;
		}

		try {
			String message = null;
			String will_expire = null;

			// Статус подписки
			int subscribed = JsonUtils.getIntOr(data, "subscribe", -1);

			// Дата окончания подписки (yyyy-MM-dd)
			String payoff_date = getPayDate(data);

			// Without a pay date no message is built, whatever the status.
			if (payoff_date == null) {
				return null;
			}

			switch (subscribed) {
				// Время подписки закончилось
				case 0: {
					// The phone text is used only when AppState.paused is set and the platform is
					// "android" or "iphone"; otherwise the PC text.
					if (!AppState.paused || (!platform.equals("android") && !platform.equals("iphone"))) {
						message = context.getString(R.string.abc_pay_off_pc);
					} else {
						message = context.getString(R.string.abc_pay_off_phone);
					}
					break;
				}

				// Подписка еще действует, но скоро закончится
				case 1: {
					// Кол-во дней оставшихся до закрытия подписки
					int will_expire_day = JsonUtils.getIntOr(data, "will_expire", -1);

					if (will_expire_day == -1) {
						return null;
					}

					// В день окончания
					if (will_expire_day == 0) {
						message = context.getString(R.string.abc_will_expire_today);
						break;
					}

					String d = context.getString(R.string.abc_days);
					// Only exactly 1 takes the singular form; e.g. 3 gives "3 " plus the plural
					// text.
					if (will_expire_day == 1) {
						d = context.getString(R.string.abc_day);
					}

					// e.g. 1 день
					will_expire = will_expire_day + " " + d;
					message = context.getString(R.string.abc_will_expire_day);
					break;
				}

				// Вышел за границы 0/1
				default: {
					return null;
				}
			}

			// Добавляем имя ребёнка к сообщению
			message = message.replace("%kid_name%", "<b>" + kid_name + "</b>");
			// Дата окончания оплаты
			message = message.replace("%payoff_date%", payoff_date);

			// Кол-во дней до окончания оплаты
			if (will_expire != null) {
				message = message.replace("%will_expire_day%", will_expire);
			}

			return message;

		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Возвращает дату окончания подписки.<br/>
	 * Если время указано как 23:59:59, то прибавляем 1 день<br/>
	 * Формат ex:<br/>
	 *   yyyy-MM-dd 23:59:59 (дата + 1 день) <br/>
	 *   yyyy-MM-dd (Указали только дату)
	 * @param data (Данные с сервера)
	 * @return (data - в формате yyyy-MM-dd) string/null
	 */
	private String getPayDate(JSONObject data) {
		try {
			// Дата окончания подписки (yyyy-MM-dd HH:mm:ss)
			String payoff_date = JsonUtils.getString(data, "pay_date");

			if (payoff_date == null) {
				return null;
			}

			// Разрываем строку на день + время
			String[] ar_data = payoff_date.split(" ");

			// Если строка не делится на дату и время, возвращаем ее как есть
			if (ar_data.length != 2) {
				return payoff_date;
			}

			// Время указано как 23:59:59, значит нужно добавить 1 день к дате
			if (ar_data[1].equals("23:59:59")) {
				// Получаем дату следующего дня
				payoff_date = nextDay(payoff_date);

			} else {
				// Возвращаем только дату (время указали, но оно не 23:59:59)
				payoff_date = ar_data[0];
			}

			return payoff_date;

		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Структура данных приходящая на устройство следующая<br/>
	 * is_block - Блокировать вход на сайт<br/>
	 * block_type - Тип блокировки (сообщение формируется только для 2)<br/>
	 * is_pay - Оплачена услуга или нет (используем когда block_type = 2)<br/>
	 * @param data json Объект
	 * @return msg (Возвращаем 1 значение которое попадет в текущую запись)
	 */
	private String buildVisitMessage(JSONObject data,String kid_name) {
		if (data == null) {
			return null;
		}

		try {
			int is_block = JsonUtils.getIntOr(data, "is_block", -1);
			int block_type = JsonUtils.getIntOr(data, "block_type", -1);
			int is_pay = JsonUtils.getIntOr(data, "is_pay", -1);

			// All three fields are required; any one missing gives no message.
			if (is_block == -1 || block_type == -1 || is_pay == -1) {
				return null;
			}

			String msg = null;

			// Сайт блокируется
			if (is_block == 1) {
				if (block_type == 2) {
					msg = blockMessage;
				}

			} else if (block_type == 2) {
				if (is_pay == 1) {
					// Оплачено, но сайт не блокируется
					msg = payNoBlockMessage;

				} else {
					// Не оплачено
					msg = noPayMessage;
				}
			}

			// Сообщение не сформировано
			if (msg == null) {
				return null;
			}

			return msg.replace("%kid_name%", "<b>"+kid_name+"</b>");

		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/**
	 * Загружаем тексты сообщений о посещении сайтов
	 */
	private void loadMessages() {
		try {
			noPayMessage = context.getString(R.string.abc_visit_pornate_no_pay_site);
			blockMessage = context.getString(R.string.abc_visit_pornate_block_site);
			payNoBlockMessage = context.getString(R.string.abc_visit_pornate_pay_no_block_site);

		} catch (Exception e) {
			// On failure the texts stay null and no visit messages are produced.
			AppLog.logException(e);
		}
	}

	// Собираем имена детей, по которым есть данные в отчете
	public KidNotificationBuilder collectKidNames() {
		// Returns this when at least one kid has data, else null; counts add to kidCount without
		// resetting it.
		try {
			JSONArray kids = JsonUtils.getJsonArray(data, "kid_data");

			if (kids == null || kids.length() == 0) {
				return null;
			}

			StringBuilder stringBuilder = new StringBuilder();

			for (int i = 0; i < kids.length(); i++) {
				JSONObject kid = JsonUtils.getObjectAt(kids, i);

				if (kid == null) {
					continue;
				}

				String kid_name = JsonUtils.getString(kid, "kid_name");
				String date = JsonUtils.getString(kid, "date");
				String platform = JsonUtils.getString(kid, "platform");

				// Unlike buildNotifications, kid_device_id is not required and message content is
				// not checked, so the count can exceed the notifications built.
				if (kid_name == null || date == null || platform == null) {
					continue;
				}

				JSONObject max_app = JsonUtils.getJsonObject(kid, "max_app");
				JSONObject pornate_visit = JsonUtils.getJsonObject(kid, "pornate_visit");
				JSONObject pay_data = JsonUtils.getJsonObject(kid, "pay_data");

				if (max_app == null && pornate_visit == null && pay_data == null) {
					// Нет данных по ребёнку
					continue;
				}

				// Увеличиваем число детей, по которым есть данные
				kidCount++;

				// Every name gets a leading separator, stripped once after the loop.
				stringBuilder.append(", ");
				stringBuilder.append(kid_name);
			}

			if (stringBuilder.length() > 0) {
				kidSummary = stringBuilder.toString();
				// Drops the first ", ", e.g. ", A, B" becomes "A, B".
				kidSummary = kidSummary.substring(2);
				return this;
			}

		} catch (Exception e) {
			AppLog.logException(e);
		}

		return null;
	}

	// Готовим массив уведомлений для отправки в список уведомлений
	public List<KidNotification> buildNotifications() {
		try {
			// Null data, an empty kid list, or no usable kid all give null, never an empty list.
			if (data == null) {
				return null;
			}

			JSONArray kids = JsonUtils.getJsonArray(data, "kid_data");

			if (kids == null || kids.length() == 0) {
				return null;
			}

			List<KidNotification> notifications = new ArrayList<>();

			for (int i = 0; i < kids.length(); i++) {
				JSONObject kid = JsonUtils.getObjectAt(kids, i);

				if (kid == null) {
					continue;
				}

				String kid_device_id = JsonUtils.getString(kid, "kid_device_id");
				String kid_name = JsonUtils.getString(kid, "kid_name");
				String date = JsonUtils.getString(kid, "date");
				String platform = JsonUtils.getString(kid, "platform");

				// All four fields are required; a kid missing any of them is skipped.
				if (kid_name == null || date == null || platform == null || kid_device_id == null) {
					continue;
				}
				// The name goes into HTML text, so its markup characters are escaped.
				kid_name = TextUtils.htmlEncode(kid_name);

				JSONObject max_app = JsonUtils.getJsonObject(kid, "max_app");
				JSONObject pornate_visit = JsonUtils.getJsonObject(kid, "pornate_visit");
				JSONObject pay_data = JsonUtils.getJsonObject(kid, "pay_data");

				if (max_app == null && pornate_visit == null && pay_data == null) {
					// Нет данных по ребёнку
					continue;
				}

				// Формируем сообщение ("Сайт посещался / Сайт посещался с блокировкой")
				String visitMessage = buildVisitMessage(pornate_visit, kid_name);

				// Формируем сообщение о самом часто запускаемом приложении
				String appMessage = buildAppUsage(max_app, kid_name);

				// Формируем сообщение о подписке
				String payMessage = buildSubscription(pay_data, kid_name, platform);

				// Skipping here guarantees joinMessages gets at least one non-null message.
				if (visitMessage == null && appMessage == null && payMessage == null) {
					// Ни одно сообщение не сформировано
					continue;
				}

				String message = joinMessages(visitMessage, appMessage, payMessage);

				// Добавляем уведомление в массив уведомлений
				KidNotification notification = new KidNotification(kid_name, message, date);

				notifications.add(notification);
			}

			if (notifications.size() > 0 ) {
				return notifications;
			}

		} catch (Exception e) {
			AppLog.logException(e);
		}

		return null;
	}

	// Сохраняем уведомления
	public boolean saveNotification(int type, long timestamp, String text) {
		try {
			// Идентификатор уведомления - хэш от типа, текста и времени отправки
			String make_id = AppUtils2.md5Hex(type + text + timestamp);

			// Сохраняем сообщение в БД
			ContentValues values = new ContentValues();
			values.put("notif_id", make_id);
			values.put("notif_type", type);
			values.put("notif_send_timestamp", timestamp);
			values.put("notif_text", text);

			boolean status = DatabaseHelper.insertRow(context, DataBaseProvider.notificationsUri, values);

			// Ставим флаг (edit_msg_table: 1) - получено новое сообщение
			if (status) {
				// The flag is set only after a successful insert.
				DatabaseHelper.upsertConfig(context, "edit_msg_table", "1");

				return true;
			}

		} catch (Exception e) {
			AppLog.logException(e);
		}

		// False on a failed insert or any exception.
		return false;
	}
}
