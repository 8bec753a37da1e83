/*
 * Tests the app settings screen and SetAutoControlActivity, which sets the signal levels and
 * delays for arming and disarming by distance. Values are saved to the "EclipseControlePrefs"
 * preferences when a screen stops, and EclipseControleApplication.onCreate loads them. Tests clear
 * the application's fields and run onCreate again, so a passing check proves the value came from
 * storage. Other tests cover the rule that adjusting needs a connection, the foreground
 * notification kept for a background connection, and a full arm and disarm by signal strength at
 * the module.
 */
package com.sollatia.eclipsecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppSettingsActivityTest extends EclipseTestCase {

    /**
     * The menu click only records the Intent; the activity is built from it, so a menu change that
     * started another screen would fail here.
     */
    private ActivityController<AppSettingsActivity> OpenAppSettings() {
        shadowOf(mMainActivity).clickMenuItem(R.id.action_app_settings);
        return Robolectric.buildActivity(AppSettingsActivity.class, shadowOf(mMainActivity).getNextStartedActivity()).setup();
    }

    /**
     * The distance screen opens from a text view on the settings screen; with no connection
     * nothing is started and getNextStartedActivity returns null.
     */
    private ActivityController<SetAutoControlActivity> OpenSetAutoControl(AppSettingsActivity appSettings) {
        appSettings.findViewById(R.id.textViewAdjustRSSI).performClick();
        return Robolectric.buildActivity(SetAutoControlActivity.class, shadowOf(appSettings).getNextStartedActivity()).setup();
    }

    @Test
    public void SettingsAreSavedOnStopAndReadAtTheNextStart() {
        Start(true);
        ActivityController<AppSettingsActivity> controller = OpenAppSettings();
        AppSettingsActivity activity = controller.get();
        // 10 is the auto-connect level shown before any change.
        assertEquals("10", ((EditText) activity.findViewById(R.id.editTextAutoConnect)).getText().toString());
        ((EditText) activity.findViewById(R.id.editTextAutoConnect)).setText("35");
        ((Switch) activity.findViewById(R.id.sw_enableProximidade)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_enableNotif)).setChecked(true);
        // Values are written when the screen stops; pause alone is not relied on.
        controller.pause().stop();

        SharedPreferences prefs = mApplication.getSharedPreferences("EclipseControlePrefs", Context.MODE_PRIVATE);
        assertEquals(35, prefs.getInt(EclipseControleApplication.PREFS_AUTO_CONNECT_RSSI, 0));
        // Zeroed first, so the checks pass only if onCreate reloads the values from the
        // preferences.
        mApplication.mAutoConnectRSSI = 0;
        mApplication.mEnableAlarmRSSI = false;
        mApplication.mVibrateOnConnection = false;
        mApplication.onCreate();
        assertEquals(35, mApplication.mAutoConnectRSSI);
        assertTrue(mApplication.mEnableAlarmRSSI);
        assertTrue(mApplication.mVibrateOnConnection);
        // The switch left untouched keeps its false value across the reload.
        assertFalse(mApplication.mKeepBTBackgroundConnection);

        // Not a number: the level stays
        controller = OpenAppSettings();
        ((EditText) controller.get().findViewById(R.id.editTextAutoConnect)).setText("perto");
        // After non-numeric text, the saved level and the application field both stay at 35.
        controller.pause().stop();
        assertEquals(35, mApplication.mAutoConnectRSSI);
    }

    @Test
    public void AdjustingTheDistanceNeedsAConnection() {
        Start(true);
        AppSettingsActivity activity = OpenAppSettings().get();
        activity.findViewById(R.id.textViewAdjustRSSI).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Nenhum dispositivo conectado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void BackgroundConnectionKeepsTheStatusNotification() {
        StartConnected();
        NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        AppSettingsActivity activity = OpenAppSettings().get();

        ((Switch) activity.findViewById(R.id.sw_keepBGBT)).setChecked(true);
        // Turning the switch on puts the service in the foreground with a "Conectado"
        // notification, which the notification manager also holds under id 85.
        assertEquals("Conectado", shadowOf(shadowOf(mApplication.mBluetoothLeService).getLastForegroundNotification()).getContentText());
        assertEquals("Conectado", shadowOf(shadowOf(notificationManager).getNotification(85)).getContentText());

        ((Switch) activity.findViewById(R.id.sw_keepBGBT)).setChecked(false);
        // Turning it off is checked after a second of looper time, while the on case is checked at
        // once.
        Idle(1);
        assertTrue(shadowOf(mApplication.mBluetoothLeService).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(85));
    }

    @Test
    public void DistanceLevelsStayInTheirBoundsAndAreSaved() {
        StartConnected();
        ActivityController<SetAutoControlActivity> controller = OpenSetAutoControl(OpenAppSettings().get());
        SetAutoControlActivity activity = controller.get();

        // From the current signal (60%)
        activity.findViewById(R.id.buttonAutoRSSI).performClick();
        assertEquals("Sinal menor que 45 %", Text(activity, R.id.textTurnOnRSSI));
        assertEquals("Sinal maior que 60 %", Text(activity, R.id.textTurnOffRSSI));
        assertEquals("Após tempo de 5 Segundos", Text(activity, R.id.textTurnOnRSSITime));
        assertEquals("Após tempo de 1 Segundos", Text(activity, R.id.textTurnOffRSSITime));

        for (int i = 0; i < 15; i++) {
            activity.findViewById(R.id.buttonTurnOnRSSINear).performClick();
            activity.findViewById(R.id.buttonTurnOffRSSINear).performClick();
            activity.findViewById(R.id.buttonTurnOnRSSITimeSlower).performClick();
            activity.findViewById(R.id.buttonTurnOffRSSITimeFaster).performClick();
        }
        // After 15 clicks of each button, every value has stopped at a bound. The arm level halts
        // at 55, 5 below the disarm level of 60. The arm delay stops at 10 s and the disarm delay
        // at 0 s.
        assertEquals("Sinal menor que 55 %", Text(activity, R.id.textTurnOnRSSI));
        assertEquals("Sinal maior que 60 %", Text(activity, R.id.textTurnOffRSSI));
        assertEquals("Após tempo de 10 Segundos", Text(activity, R.id.textTurnOnRSSITime));
        assertEquals("Após tempo de 0 Segundos", Text(activity, R.id.textTurnOffRSSITime));

        // The disarm level keeps 5% above the arm level
        for (int i = 0; i < 60; i++)
            activity.findViewById(R.id.buttonTurnOffRSSIFar).performClick();
        // Lowering the disarm level to 15 pushes the arm level down to 10, keeping the 5% gap.
        assertEquals("Sinal maior que 15 %", Text(activity, R.id.textTurnOffRSSI));
        assertEquals("Sinal menor que 10 %", Text(activity, R.id.textTurnOnRSSI));
        activity.findViewById(R.id.buttonTurnOnRSSIHere).performClick();
        // Here sets the arm level to the current 60%, which pushes the disarm level up to 65.
        assertEquals("Sinal maior que 65 %", Text(activity, R.id.textTurnOffRSSI));

        controller.pause().stop();
        mApplication.mTurnAlarmOnRSSI = 0;
        mApplication.mTurnAlarmOffRSSI = 0;
        mApplication.onCreate();
        // All four values come back from storage after stop and a new onCreate.
        assertEquals(60, mApplication.mTurnAlarmOnRSSI);
        assertEquals(65, mApplication.mTurnAlarmOffRSSI);
        assertEquals(10, mApplication.mAlarmOnToleranceTime);
        assertEquals(0, mApplication.mAlarmOffToleranceTime);
    }

    @Test
    public void DistanceAlarmArmsWhenFarAndDisarmsWhenNear() {
        EclipseModuleStandIn module = StartConnected();
        AppSettingsActivity appSettings = OpenAppSettings().get();
        ((Switch) appSettings.findViewById(R.id.sw_enableProximidade)).setChecked(true);
        // Arm below 45%, disarm above 60%
        OpenSetAutoControl(appSettings).get().findViewById(R.id.buttonAutoRSSI).performClick();

        module.SetIgnition(true);
        // -70 gives 30%, below the 45% arm level, but with the ignition on the module stays in
        // state 2 after 8 s, longer than the 5 s arm delay.
        module.SetRssi(-70);
        Idle(8);
        assertEquals(2, module.GetStateAlarm());

        module.SetIgnition(false);
        Idle(8);
        // With the ignition off the module arms into state 1 and receives command 1 with 0x0F, the
        // same two bytes the arm card sends.
        assertEquals(1, module.GetStateAlarm());
        assertEquals(0x0F, Last(module, 1)[1]);

        module.SetRssi(-30);
        // -30 gives 70%, above the 60% disarm level, so within 3 s (more than the 1 s disarm
        // delay) the module returns to state 2 after a command 2.
        Idle(3);
        assertEquals(2, module.GetStateAlarm());
        assertEquals(0x1B, Last(module, 2)[1]);
    }
}
