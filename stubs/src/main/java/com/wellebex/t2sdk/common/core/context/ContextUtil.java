// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.core.context;

import com.wellebex.t2sdk.common.share.event.EventFactory;

public class ContextUtil {
    private static final ContextUtil CONTEXT = new ContextUtil();
    private final EventFactory eventFactory = new EventFactory();

    public static ContextUtil getServiceContext() {
        return CONTEXT;
    }

    public EventFactory getEventFactory() {
        return eventFactory;
    }
}
