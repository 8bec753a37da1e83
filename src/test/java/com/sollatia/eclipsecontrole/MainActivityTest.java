/*
 * Runs the main screen end to end: each test starts the app through EclipseTestCase, with
 * Bluetooth on or off and with or without paired EclipseModuleStandIn objects. Idle then lets
 * scans, connections, status reports and timeouts take place. Checks read the toolbar status, the
 * alarm cards and their texts, the status icons, device rows, toasts, notifications and bond
 * states, or the commands the module received. Signals are set as raw RSSI and shown as RSSI + 100
 * percent, so -40 reads 60% and -95 reads 5%. Some tests clear the application and run onCreate
 * again to check what it loads back.
 */
package com.sollatia.eclipsecontrole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends EclipseTestCase {

    // The README's start command: the app finds the paired module in range and connects by itself
    @Test
    public void StartConnectsToPairedModuleInRange() {
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -40);
        module.Pair();
        Start(true);
        // Prints the screen for reading the test's output; it asserts nothing.
        PrintScreen("Ao iniciar");
        Idle(5);
        PrintScreen("Depois de 5 s");
        assertEquals("Eclipse Gol (60%)", Text(mMainActivity, R.id.textToolbarStatus));
        assertEquals("Ligar Alarme", Text(mMainActivity, R.id.textViewCard1));
        assertEquals("Conectado. Sinal: 60%", Text(mMainActivity, R.id.textRSSIDeviceList));
    }

    @Test
    public void StartWithBluetoothOnScansAndShowsSearching() {
        Start(true);
        // With no module the app keeps exactly one LE scan running and lists nothing.
        assertEquals("Buscando", Text(mMainActivity, R.id.textToolbarStatus));
        assertEquals("Desconectado", Text(mMainActivity, R.id.textStateAlarm));
        assertEquals(0, DeviceList().getAdapter().getItemCount());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void StartWithBluetoothOffShowsDisabled() {
        // Off, with no Bluetooth scanning for the phone's location either: no LE scanner
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        Start(false);
        assertEquals("Desabilitado", Text(mMainActivity, R.id.textToolbarStatus));
        assertEquals("Desconectado", Text(mMainActivity, R.id.textStateAlarm));

        // The service that found no scanner is ended
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).destroy();
    }

    @Test
    public void DiscoveryListsEclipseModulesInRangeOnly() {
        Start(true);
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -40);
        // Another advertiser, without the Eclipse data
        ScanResult other = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"),
                ScanRecord.parseFromBytes(new byte[29]), -30, 0);
        // The foreign result is handed to every registered scan callback, yet only the module is
        // listed.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, other);
        Idle(2);
        assertEquals(1, DeviceList().getAdapter().getItemCount());
        assertEquals("Eclipse Gol", Text(mMainActivity, R.id.textNameDeviceList));
        assertEquals("Desconectado. Sinal: 60%", Text(mMainActivity, R.id.textRSSIDeviceList));

        module.SetInRange(false);
        // Nine seconds out of range the row stays; by twelve it is gone.
        Idle(9);
        assertEquals(1, DeviceList().getAdapter().getItemCount());
        Idle(3);
        assertEquals(0, DeviceList().getAdapter().getItemCount());
    }

    @Test
    public void ClickOnPairedModuleConnectsAndClickAgainDisconnects() {
        // At 5% the signal is below the auto-connect level (10%)
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -95);
        module.Pair();
        Start(true);
        Idle(5);
        assertEquals("Buscando", Text(mMainActivity, R.id.textToolbarStatus));

        // A row click connects through a scan, so five seconds pass before the status is checked.
        DeviceList().getChildAt(0).performClick();
        Idle(5);
        assertEquals("Eclipse Gol (5%)", Text(mMainActivity, R.id.textToolbarStatus));
        assertEquals("Ligar Alarme", Text(mMainActivity, R.id.textViewCard1));
        assertEquals("Ligar Alarme\nSilencioso", Text(mMainActivity, R.id.textViewCard2));
        assertEquals(View.VISIBLE, mMainActivity.findViewById(R.id.cardView6).getVisibility());

        DeviceList().getChildAt(0).performClick();
        Idle(1);
        assertEquals("Desconectado", Text(mMainActivity, R.id.textStateAlarm));
        // While disconnected the first card is hidden but keeps its layout space.
        assertEquals(View.INVISIBLE, mMainActivity.findViewById(R.id.cardView1).getVisibility());

        // A click after the disconnect connects again
        DeviceList().getChildAt(0).performClick();
        Idle(5);
        assertEquals("Eclipse Gol (5%)", Text(mMainActivity, R.id.textToolbarStatus));
    }

    @Test
    public void CardsSendTheirCommands() {
        EclipseModuleStandIn module = StartConnected();

        // The arm card sends {1, 15}; the module moves to state 1, the card now reads as disarm,
        // and card 6 is hidden.
        assertArrayEquals(new byte[] { 1, 15 }, Click(module, R.id.cardView1));
        assertEquals(1, module.GetStateAlarm());
        assertEquals("Desligar Alarme", Text(mMainActivity, R.id.textViewCard1));
        assertEquals(View.INVISIBLE, mMainActivity.findViewById(R.id.cardView6).getVisibility());

        // Card 6 acts only in state 2; in state 1 card 3 is the locator
        assertNull(Click(module, R.id.cardView6));
        // Card 3 sends command 6.
        assertEquals(6, Click(module, R.id.cardView3)[0]);

        // Clicking card 1 again sends {2, 11}, and card 6, available again in state 2, sends
        // command 8.
        assertArrayEquals(new byte[] { 2, 11 }, Click(module, R.id.cardView1));
        assertEquals("Ligar Alarme", Text(mMainActivity, R.id.textViewCard1));
        assertEquals(8, Click(module, R.id.cardView6)[0]);

        // Commands given while a write is pending are each sent in turn
        mMainActivity.findViewById(R.id.cardView3).performClick();
        mMainActivity.findViewById(R.id.cardView4).performClick();
        mMainActivity.findViewById(R.id.cardView6).performClick();
        Idle(1);
        assertEquals(1, Count(module, 3));
        assertEquals(1, Count(module, 4));
        // Two command 8s in all: one from the check above and one from this burst.
        assertEquals(2, Count(module, 8));
    }

    // The first two bytes of the command that a click on the card makes reach the module, or null
    private byte[] Click(EclipseModuleStandIn module, int card) {
        // Size before the click, so the new command is the one at this index.
        int sent = module.mCommandsReceived.size();
        mMainActivity.findViewById(card).performClick();
        // Checked before Idle, so a command that reaches the module only after looper time counts
        // as not sent.
        boolean reached = module.mCommandsReceived.size() > sent;
        Idle(1);
        // copyOf pads with zeros if the command is shorter than two bytes.
        return reached ? java.util.Arrays.copyOf(module.mCommandsReceived.get(sent), 2) : null;
    }

    @Test
    public void StatusIconsFollowTheCarInputs() {
        EclipseModuleStandIn module = StartConnected();
        // Icons are drawn at alpha 60 when their input is off and 255 when it is on.
        assertEquals(60, ((ImageView) mMainActivity.findViewById(R.id.imageBeam)).getImageAlpha());
        module.SetBeam(true);
        module.SetDoorOpen(true);
        Idle(3);
        assertEquals(255, ((ImageView) mMainActivity.findViewById(R.id.imageBeam)).getImageAlpha());
        assertEquals(255, ((ImageView) mMainActivity.findViewById(R.id.imageDoor)).getImageAlpha());
        // The ignition, not changed, stays dim.
        assertEquals(60, ((ImageView) mMainActivity.findViewById(R.id.imageIgnition)).getImageAlpha());
    }

    @Test
    public void TriggeredAlarmNotifiesUntilDisarmed() {
        EclipseModuleStandIn module = StartConnected();
        NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);

        module.TriggerAlarm();
        Idle(1);
        // The alarm notification uses id 5, and the first card turns to disarm.
        assertNotNull(shadowOf(notificationManager).getNotification(5));
        assertEquals("Disparo no Alarme!!", shadowOf(shadowOf(notificationManager).getNotification(5)).getContentText());
        assertEquals("Desligar Alarme", Text(mMainActivity, R.id.textViewCard1));

        mMainActivity.findViewById(R.id.cardView1).performClick();
        Idle(1);
        // Disarming with the card cancels the notification.
        assertNull(shadowOf(notificationManager).getNotification(5));
    }

    @Test
    public void SilentModuleIsDisconnectedAfterTwentySeconds() {
        // Silent, and too weak to be connected again by itself
        EclipseModuleStandIn module = StartConnected();
        module.SetAnswering(false);
        // Answers stop now; the toolbar still shows the module after 18 s, and between 18 and 21 s
        // the app gives up, shows the toast and scans again.
        module.SetRssi(-95);
        Idle(18);
        assertTrue(Text(mMainActivity, R.id.textToolbarStatus).startsWith("Eclipse Gol"));
        Idle(3);
        assertEquals("Tempo limite sem receber mensagens. Desconectando...", ShadowToast.getTextOfLatestToast());
        assertEquals("Desconectado", Text(mMainActivity, R.id.textStateAlarm));
        assertEquals("Buscando", Text(mMainActivity, R.id.textToolbarStatus));
        assertTrue(mApplication.GetScanningStatus());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void DeviceSettingsRenameTheModuleForTheNextStart() {
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -95);
        module.Pair();
        Start(true);
        Idle(2);
        // Consumed: the phone sends no click (connect) after the long press
        assertTrue(DeviceList().getChildAt(0).performLongClick());
        ActivityController<DeviceSettingsActivity> controller = Robolectric.buildActivity(DeviceSettingsActivity.class,
                shadowOf(mMainActivity).getNextStartedActivity()).setup();
        DeviceSettingsActivity activity = controller.get();
        assertEquals("Eclipse Gol", Text(activity, R.id.editTextDeviceName));
        assertEquals("00:11:22:33:44:55", Text(activity, R.id.textAddress));
        // The name survives recreating the settings screen.
        activity = controller.recreate().get();
        assertEquals("Eclipse Gol", Text(activity, R.id.editTextDeviceName));
        ((EditText) activity.findViewById(R.id.editTextDeviceName)).setText("Carro da Ana");
        // Pausing the screen saves the new name.
        controller.pause();

        // The list is cleared before onCreate, so the shown name must come from storage.
        mApplication.mEclipseDevices.clear();
        mApplication.onCreate();
        Idle(2);
        assertEquals("Carro da Ana", Text(mMainActivity, R.id.textNameDeviceList));
    }

    @Test
    public void StarAndDeleteButtonsOfAPairedModule() {
        EclipseModuleStandIn module = new EclipseModuleStandIn("Eclipse Gol", "00:11:22:33:44:55", -95);
        EclipseModuleStandIn other = new EclipseModuleStandIn("Eclipse Uno", "00:11:22:33:44:66", -95);
        module.Pair();
        other.Pair();
        Start(true);
        Idle(2);
        // The first click on the auto-connect icon turns it off, and RestoreFavoriteDevices reads
        // that change back.
        DeviceList().getChildAt(0).findViewById(R.id.imageAutoConnect).performClick();
        assertEquals("Auto-Conectar Desligado", ShadowToast.getTextOfLatestToast());
        mApplication.RestoreFavoriteDevices();
        assertFalse(mApplication.mEclipseDevices.get(0).mAutoConnect);
        Idle(1);
        DeviceList().getChildAt(0).findViewById(R.id.imageAutoConnect).performClick();
        assertEquals("Auto-Conectar Ligado", ShadowToast.getTextOfLatestToast());

        // The favorite icon deletes the module: it is unpaired, and only the other module stays
        // bonded.
        DeviceList().getChildAt(0).findViewById(R.id.imageFavorite).performClick();
        assertEquals("Dispositivo Apagado", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_NONE, module.mDevice.getBondState());
        Idle(1);
        assertEquals(Collections.singleton(other.mDevice), BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        // The other module's entry at index 1 keeps its favorite flag.
        assertTrue(mApplication.mEclipseDevices.get(1).mFavorite);
    }

    @Test
    public void BondStateChangesAreToldToTheUser() {
        EclipseModuleStandIn module = StartConnected();
        // Pairing the connected module again shows a start toast and a paired toast.
        module.Pair();
        Idle(1);
        assertTrue(ShadowToast.showedToast("Iniciou pareamento com: Eclipse Gol"));
        assertTrue(ShadowToast.showedToast("Pareado com: Eclipse Gol"));

        Intent failed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        failed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        // The broadcast carries no device, yet the error toast names the connected module.
        mApplication.sendBroadcast(failed);
        Idle(1);
        assertEquals("Erro ao parear com: Eclipse Gol", ShadowToast.getTextOfLatestToast());
    }

    private void PrintScreen(String moment) {
        // Prints the title and status, every visible card text and the alarm state, then each
        // device row's name and signal.
        System.out.println("== " + moment + ": " + Text(mMainActivity, R.id.textToolbarTitle) + " | " + Text(mMainActivity, R.id.textToolbarStatus));
        for (int id : new int[] { R.id.textStateAlarm, R.id.textViewCard1, R.id.textViewCard2, R.id.textViewCard3,
                R.id.textViewCard4, R.id.textViewCard5, R.id.textViewCard6 }) {
            View view = mMainActivity.findViewById(id);
            // Cards are checked through their parent view, which the screen hides; the alarm-state
            // text is checked directly.
            View shown = id == R.id.textStateAlarm ? view : (View) view.getParent();
            if (shown.getVisibility() == View.VISIBLE)
                System.out.println("   [" + Text(mMainActivity, id).replace('\n', ' ') + "]");
        }
        // Only rows that are attached as children are printed.
        for (int i = 0; i < DeviceList().getChildCount(); i++) {
            View row = DeviceList().getChildAt(i);
            System.out.println("   " + ((android.widget.TextView) row.findViewById(R.id.textNameDeviceList)).getText()
                    + " - " + ((android.widget.TextView) row.findViewById(R.id.textRSSIDeviceList)).getText());
        }
    }
}
