/*
 * Checks once, when the class loads, whether java.sql.Date can be loaded, and stores the answer in
 * sqlAvailable. If it can, the other public fields get two date-type helpers that turn a parsed
 * java.util.Date into java.sql.Date or Timestamp, plus the factories of the three sibling
 * adapters. If it cannot, all five are set to null, so callers must test sqlAvailable or the field
 * before using one.
 */
package adapter.sql;

import java.sql.Timestamp;

import com.google.gson.TypeAdapterFactory;

public final class SqlTypeAdapters {

    public static final boolean sqlAvailable;
    public static com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlDateHelper;
    public static com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlTimestampHelper;
    public static TypeAdapterFactory sqlDateAdapterFactory;
    public static TypeAdapterFactory sqlTimeAdapterFactory;
    public static TypeAdapterFactory sqlTimestampAdapterFactory;

    static {
        // A local holds the result because the final field sqlAvailable may be assigned only once,
        // after the try/catch has settled.
        boolean tempAvailable;
        try {
            Class.forName("java.sql.Date");
            tempAvailable = true;
        } catch (ClassNotFoundException e) {
            tempAvailable = false;
        }
        sqlAvailable = tempAvailable;

        if (sqlAvailable) {
            sqlDateHelper = new com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<java.sql.Date>(java.sql.Date.class) {
                @Override
                protected java.sql.Date deserialize(java.util.Date date) {
                    // Only the millisecond value of the parsed date is copied across.
                    return new java.sql.Date(date.getTime());
                }
            };

            sqlTimestampHelper = new com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp deserialize(java.util.Date date) {
                    return new Timestamp(date.getTime());
                }
            };

            sqlDateAdapterFactory = SqlDateTypeAdapter.factory;
            sqlTimeAdapterFactory = SqlTimeTypeAdapter.factory;
            sqlTimestampAdapterFactory = SqlTimestampTypeAdapter.factory;

        } else {
            sqlDateHelper = null;
            sqlTimestampHelper = null;

            sqlDateAdapterFactory = null;
            sqlTimeAdapterFactory = null;
            sqlTimestampAdapterFactory = null;
        }
    }
}
