package adapter.sql;

import java.sql.Timestamp;
import java.util.Date;

import x6.e_2;
import x6.x_2;
import x6.y_2;

class SqlTimestampTypeAdapter extends x_2<Timestamp> {
    static final y_2 factory = new y_2() {
        @Override public <T> x_2<T> a(e_2 gson, e7.a_2<T> typeToken) {
            if (typeToken.c() != Timestamp.class) {
                return null;
            }

            // The java.util.Date adapter obtained here decides the text form of Timestamp in both
            // directions.
            x_2<Date> dateTypeAdapter = gson.l(Date.class);
            return (x_2<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
        }
    };

    private final x_2<Date> dateAdapter;

    private SqlTimestampTypeAdapter(x_2<Date> dateAdapter) {
        this.dateAdapter = dateAdapter;
    }

    @Override public Timestamp b(f7.a_2 in) {
        Date date = dateAdapter.b(in);
        // Only the millisecond value carries over, so precision below a millisecond is never read
        // back.
        return date != null ? new Timestamp(date.getTime()) : null;
    }

    @Override public void d(f7.c_2 out, Timestamp value) {
        // The Timestamp is written as a plain Date, so its nanoseconds beyond milliseconds are
        // dropped.
        dateAdapter.d(out, value);
    }
}
