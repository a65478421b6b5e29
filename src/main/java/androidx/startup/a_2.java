/*
 * Runs every Initializer class listed in the InitializationProvider meta-data, creating each one
 * once and caching its result. e() returns one shared instance, built with double-checked locking
 * on lock e. a() reads the provider's meta-data and hands it to b(), which collects the matching
 * Initializer classes into set b and starts each through d(). d() initializes dependencies before
 * the class itself, tracks classes still in progress to detect cycles, and stores results in map
 * a. c() and f() initialize one class on demand under lock e, and g() reports whether a class came
 * from the meta-data.
 */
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



public final class a_2 {

    /**
     * Shared instance; volatile so the unlocked first check in e() sees a fully constructed
     * object.
     */
    private static volatile a_2 d;

    /**
     * Lock used both for creating the shared instance and for serializing on-demand initialization
     * in c().
     */
    private static final Object e = new Object();

    /**
     * Initializer classes found in meta-data by b(); classes created only as dependencies or
     * through f() are not added.
     */
    final Set<Class<? extends Initializer<?>>> b;

    /**
     * Application context handed to every Initializer.create call.
     */
    final Context c;

    /**
     * Cache from Initializer class to its create() result; an entry appears only after create
     * returned.
     */
    final Map<Class<?>, Object> a;

    /**
     * Depth-first walk: if A depends on B and B on C, d(A) marks A, recurses to B, then C, and
     * creates C, then B, then A. If C listed A, A would still be in initializing and the cycle
     * check would throw, wrapped in StartupException by the caller's catch.
     */
    @SuppressWarnings("unchecked")
    private <T> T d(Class<? extends Initializer<?>> component,
            Set<Class<?>> initializing) {
        Object result;
        boolean isTracingEnabled = androidx.tracing.Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                androidx.tracing.Trace.beginSection(component.getSimpleName());
            }
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName());
                throw new IllegalStateException(message);
            }
            if (!a.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor; reflection failures and exceptions from
                    // create() are wrapped in StartupException.
                    Object instance =
                            component.getDeclaredConstructor().newInstance();
                    Initializer<?> initializer = (Initializer<?>) instance;
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            // Already-cached dependencies are skipped, so a shared dependency is
                            // created only once.
                            if (!a.containsKey(clazz)) {
                                d(clazz, initializing);
                            }
                        }
                    }
                    result = initializer.create(c);
                    // Removal happens only after create(), so the cycle check covers this class's
                    // whole dependency walk.
                    initializing.remove(component);
                    a.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = a.get(component);
            }
        } finally {
            // Trace.endSection() runs even when Trace.isEnabled() was false and no beginSection call was made.
            androidx.tracing.Trace.endSection();
        }
        return (T) result;
    }

    /**
     * Only the first caller's context is used, reduced to its application context; later contexts
     * are ignored.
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
            androidx.tracing.Trace.beginSection(name);
            // Looks up this package's own InitializationProvider entry to read its meta-data.
            ComponentName provider =
                    new ComponentName(c.getPackageName(), InitializationProvider.class.getName());
            // A missing provider entry ends startup with StartupException.
            ProviderInfo providerInfo = c.getPackageManager().getProviderInfo(provider,
                    PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            // Null meta-data makes b() do nothing.
            b(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            androidx.tracing.Trace.endSection();
        }
    }

    void b(Bundle metadata) {
        String startup = c.getString(net.zalrifen.games.app.R.string.androidx_startup);
        if (metadata != null) {
            try {
                // One in-progress set is shared across all discovered classes, because d() removes
                // each class once it has been created.
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    // Only entries whose value equals the string resource androidx_startup are taken.
                    // Classes not assignable to Initializer are skipped.
                    if (startup.equals(value)) {
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            @SuppressWarnings("unchecked")
                            Class<? extends Initializer<?>> component =
                                    (Class<? extends Initializer<?>>) clazz;
                            b.add(component);
                        }
                    }
                }
                // Classes already created as another's dependency are returned from the cache here
                // rather than created again.
                for (Class<? extends Initializer<?>> component: b) {
                    d(component, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * Holding lock e keeps two threads from both missing the cache and creating the same class;
     * each call starts a fresh in-progress set.
     */
    @SuppressWarnings("unchecked")
    <T> T c(Class<? extends Initializer<?>> n) {
        synchronized (e) {
            Object result = a.get(n);
            if (result == null) {
                result = d(n, new HashSet<>());
            }
            return (T) result;
        }
    }

    public <T> T f(Class<? extends Initializer<T>> n) {
        return c(n);
    }

    /**
     * True only for classes collected from meta-data by b().
     */
    public boolean g(Class<? extends Initializer<?>> n) {
        return b.contains(n);
    }

    a_2(Context context) {
        Context appContext = context.getApplicationContext();
        this.c = appContext;
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

}
