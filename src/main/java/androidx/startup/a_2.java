package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import x0.c_2;

/**
 * Lazily builds components declared in the InitializationProvider metadata and caches each result
 * in a, so it is created only once.
 */
public final class a_2 {

    private static volatile a_2 d;

    private static final Object e = new Object();

    final Set<Class<? extends x0.a_2<?>>> b;

    final Context c;

    final Map<Class<?>, Object> a;

    /**
     * Creates a component after its dependencies, depth-first. The initializing set detects a
     * cycle among components still being built.
     */
    @SuppressWarnings("unchecked")
    private <T> T d(Class<? extends x0.a_2<?>> component,
            Set<Class<?>> initializing) {
        Object result;
        boolean isTracingEnabled = z0.b_2.d();
        try {
            if (isTracingEnabled) {
                z0.b_2.a(component.getSimpleName());
            }
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName());
                throw new IllegalStateException(message);
            }
            if (!a.containsKey(component)) {
                initializing.add(component);
                try {
                    // Each component class needs a no-argument constructor.
                    Object instance =
                            component.getDeclaredConstructor().newInstance();
                    x0.a_2<?> initializer = (x0.a_2<?>) instance;
                    List<Class<? extends x0.a_2<?>>> dependencies = initializer.a();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends x0.a_2<?>> clazz : dependencies) {
                            if (!a.containsKey(clazz)) {
                                d(clazz, initializing);
                            }
                        }
                    }
                    result = initializer.create(c);
                    initializing.remove(component);
                    a.put(component, result);
                } catch (Throwable throwable) {
                    throw new c_2(throwable);
                }
            } else {
                result = a.get(component);
            }
        } finally {
            // z0.b_2.b runs even when z0.b_2.d() was false and no z0.b_2.a call was made.
            z0.b_2.b();
        }
        return (T) result;
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's context is used.
     */
    public static a_2 e(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    void a() {
        try {
            final String name = "Startup";
            z0.b_2.a(name);
            ComponentName provider =
                    new ComponentName(c.getPackageName(), InitializationProvider.class.getName());
            // A missing provider entry ends startup with c_2.
            ProviderInfo providerInfo = c.getPackageManager().getProviderInfo(provider,
                    PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            b(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new c_2(exception);
        } finally {
            z0.b_2.b();
        }
    }

    void b(Bundle metadata) {
        String startup = c.getString(x0.b_2.a);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    // Only entries whose value equals the string resource x0.b_2.a are taken.
                    // Classes not assignable to x0.a_2 are skipped.
                    if (startup.equals(value)) {
                        Class<?> clazz = Class.forName(key);
                        if (x0.a_2.class.isAssignableFrom(clazz)) {
                            @SuppressWarnings("unchecked")
                            Class<? extends x0.a_2<?>> component =
                                    (Class<? extends x0.a_2<?>>) clazz;
                            b.add(component);
                        }
                    }
                }
                // All components are collected into b before any of them is created.
                for (Class<? extends x0.a_2<?>> component: b) {
                    d(component, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new c_2(exception);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> T c(Class<? extends x0.a_2<?>> n) {
        // Shares lock e with e(), so concurrent requests create a component only once.
        synchronized (e) {
            Object result = a.get(n);
            if (result == null) {
                result = d(n, new HashSet<>());
            }
            return (T) result;
        }
    }

    public <T> T f(Class<? extends x0.a_2<T>> n) {
        return c(n);
    }

    public boolean g(Class<? extends x0.a_2<?>> n) {
        // Covers only components found in the metadata, not those first created through f.
        return b.contains(n);
    }

    a_2(Context context) {
        // Keeps the application context, so no activity is held by the singleton.
        Context appContext = context.getApplicationContext();
        this.c = appContext;
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

}
