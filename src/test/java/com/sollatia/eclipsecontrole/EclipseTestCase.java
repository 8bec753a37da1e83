/*
 * Sets the default adapter's Bluetooth state, runs pending main-looper work, then sets up
 * MainActivity and keeps it and the application in fields for subclasses. StartConnected adds a
 * paired module in range first and gives auto-connect five seconds. Idle moves the main looper's
 * clock forward, so delayed work such as scans, replies and timeouts runs inside a test. Count and
 * Last search the module's received commands by their first byte.
 */
package com.sollatia.eclipsecontrole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a phone does (Bluetooth, then MainActivity) and reads its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EclipseTestCase {

    protected EclipseControleApplication mApplication;
    protected MainActivity mMainActivity;

    protected MainActivity Start(boolean bluetoothOn) {
        mApplication = (EclipseControleApplication) RuntimeEnvironment.getApplication();
        // Set before the activity starts, so the app sees this Bluetooth state when it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Drains work already queued, such as from application startup, before the activity is
        // created.
        shadowOf(Looper.getMainLooper()).idle();
        mMainActivity = Robolectric.setupActivity(MainActivity.class);
        Idle(1);
        return mMainActivity;
    }

    // A paired module in range, connected by auto-connect
    protected EclipseModuleStandIn StartConnected() {
        // An RSSI of -40 shows as 60% on screen.
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -40);
        module.Pair();
        Start(true);
        Idle(5);
        return module;
    }

    protected static void Idle(int seconds) {
        // idleFor runs every task that falls due within the given time, in order, advancing the
        // looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected RecyclerView DeviceList() {
        return (RecyclerView) mMainActivity.findViewById(R.id.listDevices);
    }

    // How many of this command reached the module
    protected static int Count(EclipseModuleStandIn module, int command) {
        int count = 0;
        for (byte[] received : module.mCommandsReceived)
            if (received[0] == command)
                count++;
        return count;
    }

    // The last of this command that reached the module
    protected static byte[] Last(EclipseModuleStandIn module, int command) {
        // Stays null when no command matches, and callers that index the result then throw.
        byte[] last = null;
        for (byte[] received : module.mCommandsReceived)
            if (received[0] == command)
                last = received;
        return last;
    }
}
