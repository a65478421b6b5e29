package adapter.sql;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import x6.e_2;
import x6.s_2;
import x6.x_2;
import x6.y_2;

/**
 * Adapter for java.sql.Time. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives
 * this class state. DateFormat isn't thread safe either, so this class has
 * to synchronize its read and write methods.
 */
final class SqlTimeTypeAdapter extends x_2<Time> {
    /**
     * Returns an adapter only when typeToken.c() is exactly java.sql.Time and null otherwise.
     * Every match gets a new adapter and a new formatter.
     */
    static final y_2 factory = new y_2() {
        @Override public <T> x_2<T> a(e_2 gson, e7.a_2<T> typeToken) {
            return typeToken.c() == Time.class ? (x_2<T>) new SqlTimeTypeAdapter() : null;
        }
    };

    /**
     * Uses a 12-hour clock with an AM/PM marker. Parsing sets no date fields, so only the time of
     * day in this formatter's zone survives.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeTypeAdapter() {
    }

    @Override public Time b(f7.a_2 in) {
        if (in.x0() == f7.b_2.NULL) {
            in.p0();
            return null;
        }
        String s = in.v0();
        try {
            // The formatter is shared by every call on this instance. Only the parse is locked, so
            // reading the token stays outside the lock.
            synchronized (this) {
                java.util.Date date = format.parse(s);
                return new Time(date.getTime());
            }
        } catch (ParseException e) {
            throw new s_2("Failed parsing '" + s + "' as SQL Time; at path " + in.I(), e);
        }
    }

    @Override public void d(f7.c_2 out, Time value) {
        if (value == null) {
            out.U();
            return;
        }

        String timeFormatString;
        synchronized (this) {
            timeFormatString = format.format(value);
        }
        out.A0(timeFormatString);
    }
}
