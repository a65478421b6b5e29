package app.flow;

import i8.p_2;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import u8.r_2;

import u8.t_2;

/**
 * Each method hands its arguments unchanged to one helper and returns that helper's result, with
 * no checks of its own.
 */
public final class FlowBuildersKt {

    public static final <T> Flow<T> channelFlow(p_2<? super r_2<? super T>, ? super Continuation<? super Unit>, ?> block) {
        return ChannelFlows.create(block);
    }

    public static final <T> Flow<T> wrapFlow(Flow<? extends T> flow) {
        return PostLoginTracker.wrap(flow);
    }

    /**
     * Returns Object because a suspending call can return the coroutine suspension marker instead
     * of a result.
     */
    public static final <T> Object emitAllInto(SendChannel<? super T> channel, t_2<? extends T> flow, Continuation<? super Unit> continuation) {
        return ChannelEmitter.emitAll(channel, flow, continuation);
    }

    public static final void closeChannel(SendChannel<?> channel) {
        CollectorChecks.close(channel);
    }
}
