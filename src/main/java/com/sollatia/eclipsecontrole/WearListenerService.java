package com.sollatia.eclipsecontrole;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Phone's end of the watch link: Play services calls it with each message from the watch,
 * and it hands the message on to EclipseControleApplication.MessageReceiver.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Sent as a local ACTION_SEND broadcast, with the raw bytes under "message", so only
        // receivers registered with LocalBroadcastManager get it.
        Intent messageIntent = new Intent(Intent.ACTION_SEND);
        messageIntent.putExtra("message", messageEvent.getData());
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }
}
