package app.flow.internal;

import i8.a_2;

public final class FlowBuilders extends BuilderBase {

    /**
     * Forwards the block to DrawerItem.create and returns its result unchanged.
     */
    public static DisplayUtil createFlow(a_2 block) {
        return DrawerItem.create(block);
    }
}
