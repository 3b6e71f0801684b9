// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.common.share.event;

import com.wellebex.t2sdk.interfaces.share.event.IEvent;

public class EventFactory {
    /** A new event with function number alias ("5") and packet type ("3"). */
    public IEvent getEventByAlias(String alias, int type) {
        IEvent event = new CommonEvent_1();
        event.setStringAttributeValue("5", alias);
        event.setEventType(type);
        return event;
    }
}
