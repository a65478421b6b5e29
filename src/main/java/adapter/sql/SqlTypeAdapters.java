package adapter.sql;

import java.sql.Timestamp;

import x6.y_2;

public final class SqlTypeAdapters {

    public static final boolean sqlAvailable;
    public static a7.d_2.b_2<? extends java.util.Date> sqlDateHelper;
    public static a7.d_2.b_2<? extends java.util.Date> sqlTimestampHelper;
    public static y_2 sqlDateAdapterFactory;
    public static y_2 sqlTimeAdapterFactory;
    public static y_2 sqlTimestampAdapterFactory;

    static {
        boolean tempAvailable;
        try {
            // This probes for java.sql.Date. When the class is absent, every helper and factory
            // below stays null, so callers must check for null before using them.
            Class.forName("java.sql.Date");
            tempAvailable = true;
        } catch (ClassNotFoundException e) {
            tempAvailable = false;
        }
        // This is the only final field here; it is fixed once when the class loads.
        sqlAvailable = tempAvailable;

        if (sqlAvailable) {
            // Each helper builds the SQL type from a java.util.Date by copying its millisecond
            // value.
            sqlDateHelper = new a7.d_2.b_2<java.sql.Date>(java.sql.Date.class) {
                @Override
                protected java.sql.Date d(java.util.Date date) {
                    return new java.sql.Date(date.getTime());
                }
            };

            sqlTimestampHelper = new a7.d_2.b_2<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp d(java.util.Date date) {
                    return new Timestamp(date.getTime());
                }
            };

            // These are assigned only when the probe succeeds, so the nested adapter classes are
            // never touched without java.sql.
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
