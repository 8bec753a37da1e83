/*
 * Checks that a message from the watch, fed straight into WearListenerService.onMessageReceived,
 * reaches a connected module and changes its alarm state. WatchMessage builds each MessageEvent by
 * hand with a fixed path and source node.
 */
package com.sollatia.eclipsecontrole;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WearListenerServiceTest extends EclipseTestCase {

    // What Play services hands the listener for each message from the watch
    private static MessageEvent WatchMessage(final byte[] data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/message_path"; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "relogio"; }
        };
    }

    @Test
    public void WatchArmsAndDisarmsTheAlarm() {
        EclipseModuleStandIn module = StartConnected();
        WearListenerService service = Robolectric.setupService(WearListenerService.class);

        // The module answers through the main looper, so its state is read only after Idle.
        service.onMessageReceived(WatchMessage(new byte[] { 1 }));
        Idle(1);
        assertEquals(1, module.GetStateAlarm());
        assertEquals(0x0F, Last(module, 1)[1]);

        // The identical one-byte payload now takes the alarm from armed (1) to disarmed (2), so
        // the watch's byte works as a toggle.
        service.onMessageReceived(WatchMessage(new byte[] { 1 }));
        Idle(1);
        assertEquals(2, module.GetStateAlarm());
        assertEquals(0x0B, Last(module, 2)[1]);
    }
}
