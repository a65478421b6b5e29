package app.flow.internal;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class FlowBuilders {

    /**
     * Forwards the block to LazyKt.lazy and returns its result unchanged.
     */
    public static <T> Lazy<T> createFlow(Function0<? extends T> block) {
        return LazyKt.lazy(block);
    }
}
