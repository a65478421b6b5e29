/*
 * Thin static wrappers that let Java call kotlinx.coroutines flow operators. channelFlow builds a
 * flow from a producer block, and wrapFlow drops consecutive duplicate values, so 1,1,2,1 becomes
 * 1,2,1.
 */
package app.flow;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.channels.ProducerScope;

import kotlinx.coroutines.channels.ReceiveChannel;

import kotlinx.coroutines.flow.Flow;

import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.flow.FlowKt;

public final class FlowBuildersKt {

    public static final <T> Flow<T> channelFlow(Function2<? super ProducerScope<? super T>, ? super Continuation<? super Unit>, ?> block) {
        return FlowKt.channelFlow(block);
    }

    public static final <T> Flow<T> wrapFlow(Flow<? extends T> flow) {
        return FlowKt.distinctUntilChanged(flow);
    }

    /**
     * Suspend-style call: the returned Object is either the result or the coroutine-suspended
     * marker, and each element received from the channel is emitted into the collector.
     */
    public static final <T> Object emitAllInto(FlowCollector<? super T> channel, ReceiveChannel<? extends T> flow, Continuation<? super Unit> continuation) {
        return FlowKt.emitAll(channel, flow, continuation);
    }

    public static final void closeChannel(FlowCollector<?> channel) {
        FlowKt.ensureActive(channel);
    }
}
