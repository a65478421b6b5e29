/*
 * Maps java.sql.Timestamp to JSON by reusing the Gson instance's own java.util.Date adapter, so
 * timestamps take whatever date form that adapter uses. The factory matches only the exact
 * Timestamp class and looks up a fresh delegate for each match.
 */
package adapter.sql;

import java.sql.Timestamp;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
    static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @Override public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> typeToken) {
            if (typeToken.getRawType() != Timestamp.class) {
                return null;
            }

            TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
            return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
        }
    };

    private final TypeAdapter<Date> dateAdapter;

    private SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
        this.dateAdapter = dateAdapter;
    }

    @Override public Timestamp read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
        Date date = dateAdapter.read(in);
        // A null from the delegate stays null; otherwise only the Date's millisecond value is
        // carried into the new Timestamp.
        return date != null ? new Timestamp(date.getTime()) : null;
    }

    @Override public void write(com.google.gson.stream.JsonWriter out, Timestamp value) throws java.io.IOException {
        // Timestamp is a java.util.Date, so it is handed to the delegate unchanged.
        dateAdapter.write(out, value);
    }
}
