/*
 * Caches what a javax.inject provider returns, so that the provider runs at most once. wrap hands
 * back an existing ScopedProvider unchanged and puts a new wrapper around any other provider. get
 * calls the delegate under a lock on the first call and stores the result in a volatile field. A
 * private sentinel marks the "not yet computed" state, so a delegate that returns null is cached
 * just like any other value.
 */
package app.injection;

/**
 * Wraps a provider so that it is invoked at most once and its result is cached.
 */
public final class ScopedProvider<
    T>
        implements
            javax.inject.Provider<T> {
    /**
     * Sentinel that stands for "not computed"; it is needed because null is a valid cached result.
     */
    private static final Object UNSET =
            new Object();

    /**
     * Cleared after the first successful computation, so the wrapper stops referring to the
     * delegate once the value is cached.
     */
    private volatile javax.inject.Provider<T> delegate;
    private volatile Object value =
            UNSET;

    private ScopedProvider(javax.inject.Provider<T> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public static <
            P extends javax.inject.Provider<T>,
            T>
        javax.inject.Provider<T> wrap(P delegate) {
        com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(delegate);
        // An already-scoped provider is returned as is, so wrapping it twice does not add a second
        // layer of caching.
        return delegate instanceof ScopedProvider
                ? (javax.inject.Provider<T>) delegate
                : new ScopedProvider<>(delegate);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object result =
                this.value;
        // Double-checked locking: the fast path reads the volatile field without taking the lock,
        // and the lock is taken only while the value is still unset.
        if (result == UNSET)
            synchronized (this) {
                // The value is read again inside the lock because another thread may have stored
                // it while this thread was waiting.
                result = this.value;
                if (result == UNSET) {
                    result = this.delegate.get();
                    // If delegate.get() re-entered get() on the same thread (the lock is
                    // reentrant), the inner call has already stored a value, and the check accepts
                    // it only when it is the identical object.
                    this.value = checkRecursiveResult(this.value, result);
                    this.delegate = null;
                }
            }
        return (T) result;
    }

    /**
     * Result must be consistent.
     */
    public static Object checkRecursiveResult(Object existingInstance, Object result) {
        // Example: the inner call stores object A and the outer call then returns B, so A != B and
        // the check throws; if both calls return A, A is returned.
        if (existingInstance != UNSET && existingInstance != result)
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning "
                        + "different results: "
                        + existingInstance
                        + " & "
                        + result
                        + ". "
                        + "This is likely due to a circular dependency.");
        return result;
    }
}
