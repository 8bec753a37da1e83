/*
 * Tests the alarm settings screen and the screens it opens, ProgramRemoteCtrlActivity and
 * LearnKeylessActivity, against a module connected by StartConnected. A test first gives the
 * module the four-byte CONFIG, then opens AlarmSettingsActivity from the main menu or builds it
 * directly. It then runs the main looper with Idle so the module's replies arrive. Checks read the
 * switches and spinners on screen, the module's stored configuration, or the commands the module
 * received, found by their first byte through Count and Last. Controller calls such as pause, stop
 * and destroy test what a screen sends or keeps when it is left.
 */
package com.sollatia.eclipsecontrole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmSettingsActivityTest extends EclipseTestCase {

    // Keyless 1, rearme, farol, cortesia | sirene LD 5, auto trava, AA porta | espera 2, pulsos 3 | LED imob
    private static final byte[] CONFIG = new byte[] { 0x2D, 0x55, 0x0E, 0x01 };

    /**
     * Set by OpenAlarmSettings or directly by a test; every check of sent commands reads its
     * mCommandsReceived.
     */
    private EclipseModuleStandIn mModule;
    /**
     * Kept so a test can take the first screen through pause, stop and destroy before building a
     * second one.
     */
    private ActivityController<AlarmSettingsActivity> mController;
    private AlarmSettingsActivity mActivity;

    /**
     * The configuration is set before the screen opens, so its first read returns CONFIG.
     * Robolectric only records the Intent from the menu click, so NextStarted fetches that Intent
     * and the activity is built from it. Idle(1) then lets the read reply arrive.
     */
    private void OpenAlarmSettings() {
        mModule = StartConnected();
        mModule.SetConfig(CONFIG);
        shadowOf(mMainActivity).clickMenuItem(R.id.action_alarm_settings);
        mController = Robolectric.buildActivity(AlarmSettingsActivity.class, NextStarted(mMainActivity, AlarmSettingsActivity.class)).setup();
        mActivity = mController.get();
        Idle(1);
    }

    /**
     * Fails the test when the recorded screen is a different class; when nothing was started, the
     * Intent is null and getComponent throws.
     */
    private static Intent NextStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The cast fails if the id belongs to a view that is not a Switch; Selected below has the same
     * rule for Spinner.
     */
    private boolean Checked(int id) {
        return ((Switch) mActivity.findViewById(id)).isChecked();
    }

    private int Selected(int id) {
        return ((Spinner) mActivity.findViewById(id)).getSelectedItemPosition();
    }

    @Test
    public void OpeningReadsTheModuleSettings() {
        // After the read, layout_all is shown and every switch and spinner matches a field of
        // CONFIG, including the fields CONFIG leaves at zero or off.
        OpenAlarmSettings();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_all).getVisibility());
        assertEquals("Ajustes do Alarme", Text(mActivity, R.id.textToolbarTitle));
        assertEquals(1, Selected(R.id.spn_keyless_mode));
        assertTrue(Checked(R.id.sw_rearme_auto));
        assertTrue(Checked(R.id.sw_alerta_farol));
        assertTrue(Checked(R.id.sw_ilum_cort));
        assertEquals(5, Selected(R.id.spn_tom_sir_ld));
        assertEquals(0, Selected(R.id.spn_tom_sir_disp));
        assertTrue(Checked(R.id.sw_auto_trava));
        assertFalse(Checked(R.id.sw_auto_destrava));
        assertTrue(Checked(R.id.sw_aa_porta));
        assertFalse(Checked(R.id.sw_aa_presence));
        assertEquals(2, Selected(R.id.spn_tempo_espera_imob));
        assertEquals(3, Selected(R.id.spn_num_pulsos_us));
        assertEquals(1, Selected(R.id.spn_led_imob));
        assertEquals(0, Selected(R.id.spn_porta_aber_fech));
    }

    @Test
    public void ReplyWithBadChecksumIsAskedForAgain() {
        mModule = StartConnected();
        mModule.SetConfig(CONFIG);
        // Only the next reply is corrupted, so the repeated request gets a good answer.
        mModule.CorruptNextAnswer();
        // Built directly from a plain Intent; the screen does not need the menu click to read the
        // module.
        mActivity = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        Idle(1);
        // Asked at creation and at resume, and once more for the bad reply
        assertEquals(3, Count(mModule, 10));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_all).getVisibility());
        // The repeated read still delivers CONFIG, so the siren spinner shows the 5 from it.
        assertEquals(5, Selected(R.id.spn_tom_sir_ld));
    }

    @Test
    public void ChangingASettingWritesItToTheModule() {
        OpenAlarmSettings();
        ((Switch) mActivity.findViewById(R.id.sw_auto_destrava)).setChecked(true);
        Idle(1);
        // The whole four bytes are written back; only the second byte differs from CONFIG,
        // following the one switch that changed.
        byte[] written = new byte[] { 0x2D, 0x75, 0x0E, 0x01 };
        assertArrayEquals(written, mModule.GetConfig());
        // The command before the last one is the write, number 9, so at least one more command
        // followed it.
        assertEquals(9, mModule.mCommandsReceived.get(mModule.mCommandsReceived.size() - 2)[0]);

        ((Spinner) mActivity.findViewById(R.id.spn_tom_sir_ld)).setSelection(2);
        Idle(1);
        // A spinner change is written the same way; only the second byte is checked here.
        assertEquals(0x72, mModule.GetConfig()[1]);
    }

    @Test
    public void MenuUpdatesStoresLoadsRestoresAndHelps() {
        OpenAlarmSettings();
        // The count before the click, so the update item must add exactly one more request.
        int asked = Count(mModule, 10);
        shadowOf(mActivity).clickMenuItem(R.id.action_update);
        Idle(1);
        assertEquals(asked + 1, Count(mModule, 10));

        // Salvar keeps the module's settings, Carregar writes them back after they changed
        shadowOf(mActivity).clickMenuItem(R.id.action_store_config);
        // Zeroing the module between the two clicks means that only a write of the kept copy can
        // bring CONFIG back.
        mModule.SetConfig(new byte[] { 0, 0, 0, 0 });
        shadowOf(mActivity).clickMenuItem(R.id.action_load_config);
        Idle(1);
        assertArrayEquals(CONFIG, mModule.GetConfig());

        shadowOf(mActivity).clickMenuItem(R.id.action_restore);
        Idle(1);
        // Restoring writes a fixed set of four bytes, and the screen follows: the siren spinner
        // moves to 4.
        assertArrayEquals(new byte[] { 0x2C, 0x74, 0x00, 0x03 }, mModule.GetConfig());
        assertEquals(4, Selected(R.id.spn_tom_sir_ld));

        shadowOf(mActivity).clickMenuItem(R.id.action_help);
        // Help opens a dialog at once, without waiting for the looper.
        assertEquals("Ajuda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void AdvancedOptionsAreKeptForTheNextOpening() {
        OpenAlarmSettings();
        // Advanced options start hidden, and turning the switch on shows them right away.
        assertEquals(View.GONE, mActivity.findViewById(R.id.layout_opc_avan).getVisibility());
        ((Switch) mActivity.findViewById(R.id.sw_opc_avan)).setChecked(true);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_opc_avan).getVisibility());
        // A full teardown, so the next screen can learn the choice only from what was stored, not
        // from this instance.
        mController.pause().stop().destroy();

        mActivity = Robolectric.buildActivity(AlarmSettingsActivity.class).setup().get();
        Idle(1);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layout_opc_avan).getVisibility());
        // The pulse-count spinner in the advanced block is enabled as well as shown.
        assertTrue(mActivity.findViewById(R.id.spn_num_pulsos_us).isEnabled());
    }

    @Test
    public void RemoteControlsAreShownProgrammedAndDeleted() {
        OpenAlarmSettings();
        // The remote-control screen opens from a text view, not from the menu.
        mActivity.findViewById(R.id.textViewProgramRemoteCtrl).performClick();
        ActivityController<ProgramRemoteCtrlActivity> controller = Robolectric.buildActivity(ProgramRemoteCtrlActivity.class,
                NextStarted(mActivity, ProgramRemoteCtrlActivity.class)).setup();
        ProgramRemoteCtrlActivity remoteCtrl = controller.get();
        Idle(1);
        assertEquals(View.VISIBLE, remoteCtrl.findViewById(R.id.layoutRemoteCtrlList).getVisibility());
        // "Vazio" marks an empty slot.
        assertEquals("Vazio", Text(remoteCtrl, R.id.textNameConv1));

        // A conventional control and a presence control pressed at the car
        mModule.PressRemoteCtrl(false);
        // The presence control lands in slot 5 while the conventional one takes slot 1; slot 2
        // stays empty.
        mModule.PressRemoteCtrl(true);
        Idle(1);
        assertEquals("Cadstrado", Text(remoteCtrl, R.id.textNameConv1));
        assertEquals("Vazio", Text(remoteCtrl, R.id.textNameConv2));
        assertEquals("Cadstrado", Text(remoteCtrl, R.id.textNameConv5));
        // Only the RGB part of slot 5's background is compared, with the alpha masked off; slot
        // 1's background is fully transparent.
        assertEquals(0x59fa8e, ((ColorDrawable) remoteCtrl.findViewById(R.id.layoutRemoteCtrl5).getBackground()).getColor() & 0xFFFFFF);
        assertEquals(0, ((ColorDrawable) remoteCtrl.findViewById(R.id.layoutRemoteCtrl1).getBackground()).getAlpha());

        // Clicking a slot's image deletes it at the module: the registered value drops to 0x01,
        // and to 0 once slot 1 is deleted too.
        remoteCtrl.findViewById(R.id.image_group5).performClick();
        Idle(1);
        assertEquals(0x01, mModule.GetRemoteCtrlRegistered());
        assertEquals("Vazio", Text(remoteCtrl, R.id.textNameConv5));
        remoteCtrl.findViewById(R.id.image_group1).performClick();
        Idle(1);
        assertEquals(0, mModule.GetRemoteCtrlRegistered());

        controller.pause();
        Idle(1);
        // Pausing the screen makes it send command 13 with 3 as its second byte.
        assertEquals(3, Last(mModule, 13)[1]);
    }

    @Test
    public void KeylessLearningFollowsTheKeysPressedAtTheCar() {
        OpenAlarmSettings();
        ((Spinner) mActivity.findViewById(R.id.spn_keyless_mode)).setSelection(2);
        Idle(1);
        ActivityController<LearnKeylessActivity> controller = Robolectric.buildActivity(LearnKeylessActivity.class,
                NextStarted(mActivity, LearnKeylessActivity.class)).setup();
        LearnKeylessActivity learnKeyless = controller.get();
        Idle(1);
        assertEquals("Aperte a tecla \nTrava", Text(learnKeyless, R.id.textViewProgress));
        // Each key pressed at the module moves the prompt on, from Trava to Destrava to finished.
        mModule.PressKeylessKey();
        Idle(1);
        assertEquals("Aperte a tecla \nDestrava", Text(learnKeyless, R.id.textViewProgress));
        mModule.PressKeylessKey();
        Idle(1);
        assertEquals("Finalizado!", Text(learnKeyless, R.id.textViewProgress));

        controller.pause();
        Idle(1);
        // Pausing sends command 14 with 3 as its second byte, the same pattern as command 13 for
        // remote controls.
        assertEquals(3, Last(mModule, 14)[1]);
    }

    @Test
    public void KeylessLearningNeedsIgnitionOffAndDoorsClosed() {
        OpenAlarmSettings();
        mModule.SetDoorOpen(true);
        // Three seconds lets the module's door report reach the app before the choice is made.
        Idle(3);
        ((Spinner) mActivity.findViewById(R.id.spn_keyless_mode)).setSelection(2);
        Idle(1);
        assertEquals("Aprendizado Keyless", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
        // The refused choice shows a dialog and opens no screen. The low two bits of byte 0 end at
        // 0, though in CONFIG they hold 1 (0x2D & 0x03).
        assertEquals(0, mModule.GetConfig()[0] & 0x03);
        // Last(...)[0] is 9 by construction, so this checks that a command 9 was sent at all; with
        // none, Last returns null and indexing it throws.
        assertEquals(9, Last(mModule, 9)[0]);
    }
}
