package adapter.sql;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import x6.e_2;
import x6.s_2;
import x6.x_2;
import x6.y_2;

/**
 * Adapter for java.sql.Date. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives
 * this class state. DateFormat isn't thread safe either, so this class has
 * to synchronize its read and write methods.
 */
final class SqlDateTypeAdapter extends x_2<Date> {
    /**
     * Returns an adapter only when typeToken.c() is exactly java.sql.Date and null for every other
     * type. Each match builds a new adapter with its own formatter.
     */
    static final y_2 factory = new y_2() {
        @Override public <T> x_2<T> a(e_2 gson, e7.a_2<T> typeToken) {
            return typeToken.c() == Date.class ? (x_2<T>) new SqlDateTypeAdapter() : null;
        }
    };

    /**
     * The pattern has no time fields, so parsing yields midnight of that day in this formatter's
     * time zone.
     */
    private final DateFormat format = 
        new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override public Date b(f7.a_2 in) {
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
                return new Date(date.getTime());
            }
        } catch (ParseException e) {
            // The ParseException is kept as the cause, and the message quotes the raw text.
            throw new s_2("Failed parsing '" + s + "' as SQL Date; at path " + in.I(), e);
        }
    }

    @Override public void d(f7.c_2 out, Date value) {
        if (value == null) {
            out.U();
            return;
        }

        String dateFormatAsString;
        synchronized (this) {
            dateFormatAsString = format.format(value);
        }
        out.A0(dateFormatAsString);
    }
}
