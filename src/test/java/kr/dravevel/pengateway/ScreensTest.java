/*
 * Drives the gateway's activities through Robolectric by tapping views the way a user would. Each
 * test first sets up pens through PenProvider and PenDevice. It then opens MainActivity or another
 * screen with open and checks the broadcasts, stored values, toasts and dialogs that follow. The
 * field main is the screen that the row, click, pick and type helpers search, so tests that move
 * to another activity set it to null and later back again. Every controller handed to open is kept
 * in opened, and closeScreens takes whatever is still alive down to destroy after each test.
 */
package kr.dravevel.pengateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import kr.dravevel.pengateway.UI.FirstPasswordActivity;
import kr.dravevel.pengateway.UI.MainActivity;
import kr.dravevel.pengateway.UI.PasswordInputActivity;
import kr.dravevel.pengateway.UI.Setting0DeviceAdapter;
import kr.dravevel.pengateway.UI.Setting1PenRegisterActivity;
import kr.dravevel.pengateway.provider.PenGateProvider;
import kr.dravevel.pengateway.provider.PenProvider;
import kr.dravevel.pengateway.utils.PenGateUtils;
import kr.dravevel.pengateway.utils.ServiceBindingHelper;
import kr.dravevel.sdk.pen.bluetooth.PenDevice;

/**
 * The screens, opened from the main screen as a user opens them, with the service and stand-in pen running.
 * Each saves a PNG of what it shows under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends GatewayTest {

    /**
     * Controllers in the order open received them, so tests can reach back by index: opened.get(0)
     * is always the first screen the test opened.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Screen searched by row, click, pick and type; set to null while a test works on another
     * activity so those helpers are not used against a stale screen.
     */
    private MainActivity main;

    /**
     * Records the controller before setup runs create, start and resume, then turns the host once
     * before handing back the activity.
     */
    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        controller.setup();
        host.turn(50);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Screens a test already destroyed itself are skipped, so each lifecycle is driven to
        // destroy only once.
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /**
     * Turns the host first so the image includes updates posted after the last click.
     */
    private void shot(Activity activity, String name) throws Exception {
        host.turn(50);
        Host.screenshot(activity.getWindow().getDecorView(), name);
    }

    /**
     * Waits until the list has more than position children, so getChildAt never hands back null
     * for a row still being filled; position counts visible children, not adapter items.
     */
    private View row(int id, int position) {
        ListView list = main.findViewById(id);
        host.await(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /**
     * Clicks a view on main, then turns the host so its handlers can act before the next check.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        host.turn(50);
    }

    /**
     * Passes position as both the position and the id, which the list's item-click listener
     * receives unchanged.
     */
    private void pick(int listId, int position) {
        ListView list = main.findViewById(listId);
        list.performItemClick(row(listId, position), position, position);
    }

    /**
     * Taps OK on the latest AlertDialog; with no dialog shown yet, getButton is called on null and
     * the test fails there.
     */
    private void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.turn(20);
    }

    /** Registered pen, main screen, status button (connect), info button. */
    private String openPenInfo() {
        String pen = newPen();
        PenProvider.addRegisteredPen(pen);
        main = open(Robolectric.buildActivity(MainActivity.class));
        // The info button is only tapped after the connection broadcast, and the battery wait
        // below holds until the info page shows a value read from the connected pen.
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        awaitBroadcast("connection", 5);
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_info).performClick();
        host.await(() -> main.findViewById(R.id.setting_battery) != null
                && ((TextView) main.findViewById(R.id.setting_battery)).getText().length() > 0);
        return pen;
    }

    @Test
    public void mainScreenConnectsAndDisconnectsPensAndOpensTheOthers() throws Exception {
        String pen = newPen();
        PenProvider.addRegisteredPen(pen);
        main = open(Robolectric.buildActivity(MainActivity.class));
        // The registered pen is the first row and shows its address.
        assertEquals(pen, ((TextView) row(R.id.listView_pen, 0).findViewById(R.id.mac_address)).getText().toString());

        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        // The adapter reports Connecting right after the tap, before any broadcast has come back.
        assertEquals(Setting0DeviceAdapter.PenStatus_Connecting,
                ((Setting0DeviceAdapter) ((ListView) main.findViewById(R.id.listView_pen)).getAdapter()).getPenStatus(pen));
        awaitBroadcast("connection", 5);
        // The connected state is read from the status button's background turning into a
        // StateListDrawable.
        host.await(() -> row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).getBackground() instanceof StateListDrawable);
        shot(main, "main_connected");

        // A second tap on the same status button disconnects the pen.
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        awaitBroadcast("connection", 4);
        assertFalse(ServiceBindingHelper.isDeviceConnected(pen));

        // each return from the pen's page rebuilds the list as often as the one before
        long[] rebuilds = new long[2];
        for (int visit = 0; visit < 2; visit++) {
            row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_info).performClick();
            host.turn(50);
            // The log is cleared after entering the page and before going back, so each count
            // covers only the return; if returns piled up rebuilds, the second count would exceed
            // the first.
            ShadowLog.clear();
            main.onBackPressed();
            host.turn(50);
            rebuilds[visit] = ShadowLog.getLogs().stream().filter(log -> log.msg.endsWith(" UI update ")).count();
        }
        assertEquals(rebuilds[0], rebuilds[1]);

        // The pen settings button is only checked for starting the register activity, through the
        // next started intent, without opening it.
        click(R.id.setting_pen);
        assertEquals(Setting1PenRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerScreenListsPensFoundAndRegistersTheChecked() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String bonded = newPen(), found = newPen(), registered = newPen();
        PenProvider.addRegisteredPen(registered);
        // Of the four bonded devices only bonded is listed: the registered pen and the two fixed
        // addresses are left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(bonded),
                adapter.getRemoteDevice(registered), adapter.getRemoteDevice("9C:7B:D2:01:00:01"),
                adapter.getRemoteDevice("00:11:22:33:44:55"))));
        Setting1PenRegisterActivity screen = open(Robolectric.buildActivity(Setting1PenRegisterActivity.class));
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(1, list.getCount());
        assertEquals(bonded, list.getItemAtPosition(0));
        // checked, then a new search: the list starts over unchecked, and so does what Register takes
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.chbox).performClick();

        // Discovery is driven by sending its broadcasts straight through the app rather than by a
        // real scan.
        screen.findViewById(R.id.btn_search).performClick();
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(found)));
        // Twenty extra pens make the list longer than the screen, which the scrolling check below
        // needs.
        for (int i = 0; i < 20; i++) {
            host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(newPen())));
        }
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.turn(50);
        // 22 rows: the found pen and the twenty extra ones, plus one row kept from before the
        // search; the found pen sits at position 1, which the foundRow tap later relies on.
        assertEquals(22, list.getCount());
        // rows scrolled into view show their own pens
        list.scrollListBy(list.getHeight());
        host.turn(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(list.getItemAtPosition(list.getFirstVisiblePosition() + i),
                    ((TextView) list.getChildAt(i).findViewById(R.id.mac_address)).getText().toString());
        }
        // Back to the top so the screenshot shows the first rows and child 1 is position 1 again.
        list.setSelection(0);
        host.turn(50);
        shot(screen, "register");

        View foundRow = list.getChildAt(1);
        list.performItemClick(foundRow, 1, 1);
        foundRow.findViewById(R.id.chbox).performClick();
        // Register finishes the screen: found is registered, while bonded, checked before the
        // search, is not.
        screen.findViewById(R.id.btn_Register).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(PenProvider.getRegisteredPen().contains(found));
        assertFalse(PenProvider.getRegisteredPen().contains(bonded));
    }

    @Test
    public void penInfoShowsStatusSendsSwitchesAndDeletes() throws Exception {
        String pen = openPenInfo();
        PenDevice device = PenDevice.get(pen);
        assertEquals("90%", ((TextView) main.findViewById(R.id.setting_battery)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_sound_frame).getVisibility());
        host.await(() -> main.findViewById(R.id.setting_sound).isEnabled());
        shot(main, "pen_info");

        // Each wait also requires the switch to be enabled again, so the next tap never lands on a
        // switch that is still disabled.
        main.findViewById(R.id.setting_sound).performClick();
        host.await(() -> !device.beep && main.findViewById(R.id.setting_sound).isEnabled());
        main.findViewById(R.id.setting_hover_mode).performClick();
        host.await(() -> device.hover && main.findViewById(R.id.setting_hover_mode).isEnabled());
        // An extra turn lets late updates arrive, then the pen's hover flag and the switch are
        // checked to agree.
        host.turn(100);
        assertTrue(device.hover && ((Checkable) main.findViewById(R.id.setting_hover_mode)).isChecked());

        click(R.id.setting_force_calibration);
        assertEquals(main.getString(R.string.set_pen_force_calibration_message), ShadowToast.getTextOfLatestToast());

        // Twelve ACTION_DOWN touches on the pen info view switch PenGateUtils.DEVELOPER_MODE on.
        for (int i = 0; i < 12; i++) {
            main.findViewById(R.id.setting_penInfo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertTrue(PenGateUtils.DEVELOPER_MODE);
        // Pausing and resuming the first screen shows the action bar; its settings item then
        // writes an export file under external storage that names the pen.
        opened.get(0).pause().resume();
        assertTrue(main.getActionBar().isShowing());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        File export = new File(Environment.getExternalStorageDirectory() + "/dravevel/PenInfo_export.txt");
        host.await(export::exists);
        assertTrue(new String(Files.readAllBytes(export.toPath())).contains(pen));

        // Delete asks for confirmation; OK removes the pen from the registered list.
        click(R.id.setting_pen_delete);
        positive();
        host.turn(50);
        assertFalse(PenProvider.getRegisteredPen().contains(pen));
    }

    @Test
    public void autoOffScreenSendsTheChoiceAndGoesBackWhenRefused() throws Exception {
        String pen = openPenInfo();
        click(R.id.setting_auto_poweroff);
        ListView list = main.findViewById(R.id.autooff_list);
        // The list opens with position 1 checked; picking position 3 sets the pen's autoOffTime to
        // 60.
        assertEquals(1, list.getCheckedItemPosition());
        shot(main, "auto_off");

        pick(R.id.autooff_list, 3);
        host.await(() -> PenDevice.get(pen).autoOffTime == 60);
        // a firmware transfer keeps the pen busy: it refuses, and the screen goes back to 60 minutes
        ServiceBindingHelper.reqFWUpgrade(firmwareFile().getPath(), "1.20", pen);
        // Cleared so the awaited result belongs to this request and not to an earlier one.
        broadcasts.clear();
        pick(R.id.autooff_list, 0);
        awaitBroadcast("auto_shutdown_time_result");
        host.turn(10);
        // After the refusal the checked row goes back to 3.
        assertEquals(3, list.getCheckedItemPosition());
    }

    @Test
    public void sensitivityScreenSendsTheLevelAndGoesBackWhenRefused() throws Exception {
        String pen = openPenInfo();
        click(R.id.setting_force);
        ListView list = main.findViewById(R.id.force_list);
        // The list opens with position 4 checked; picking position 1 sets the pen's sensitivity
        // and the stored force to 3.
        assertEquals(4, list.getCheckedItemPosition());
        shot(main, "sensitivity");

        pick(R.id.force_list, 1);
        host.await(() -> PenDevice.get(pen).sensitivity == 3 && PenProvider.getForce() == 3);
        // The same firmware transfer as on the auto-off screen makes the pen refuse, and the
        // checked row must go back to 1.
        ServiceBindingHelper.reqFWUpgrade(firmwareFile().getPath(), "1.20", pen);
        broadcasts.clear();
        pick(R.id.force_list, 2);
        awaitBroadcast("sensitivity_result");
        host.turn(10);
        assertEquals(1, list.getCheckedItemPosition());
    }

    private static File firmwareFile() throws Exception {
        // Only the path matters here: starting a transfer with it keeps the pen busy; the content
        // is 2000 zero bytes.
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), new byte[2000]);
        return firmware;
    }

    /** Presses the keypad buttons named prefix + digit on that screen. */
    private static void press(Activity screen, String digits, String prefix) {
        // getIdentifier resolves, for example, prefix "set_btn_" with digit '4' to the id
        // set_btn_4; no turn happens between presses.
        for (char c : digits.toCharArray()) {
            screen.findViewById(screen.getResources().getIdentifier(prefix + c, "id", screen.getPackageName())).performClick();
        }
    }

    /**
     * Presses the digits on main, then turns the host once.
     */
    private void type(String digits, String prefix) {
        press(main, digits, prefix);
        host.turn(20);
    }

    @Test
    public void passwordScreenRefuses0000AndMismatchThenSetsThePassword() throws Exception {
        String pen = openPenInfo();
        click(R.id.setting_password_menu);
        // registered, but no password set yet
        assertEquals(main.getString(R.string.set_password_set),
                ((TextView) main.findViewById(R.id.set_password_page_title)).getText().toString());
        // Kept across steps, since the same view carries each new prompt.
        TextView message = main.findViewById(R.id.set_password_message);
        // "0000" shows set_password_except; then "1234" followed by "1235" is a mismatch.
        type("0000", "set_btn_");
        assertEquals(View.VISIBLE, main.findViewById(R.id.set_password_except).getVisibility());
        type("1234", "set_btn_");
        type("1235", "set_btn_");
        assertEquals(main.getString(R.string.set_password_discription_diff), message.getText().toString());
        shot(main, "password");

        // the screen is left before the pen's answer comes, so it is missed: back again, the keypad still works
        type("1234", "set_btn_");
        // The confirming entry is pressed without a turn, so the screen is paused before the
        // answer arrives; after resume, backspace removes the last digit and "4" completes "1234"
        // again.
        press(main, "1234", "set_btn_");
        opened.get(0).pause();
        host.turn(50);
        opened.get(0).resume();
        click(R.id.set_btn_backspace);
        type("4", "set_btn_");
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        positive();
        host.turn(50);
        // OK stores the password in the pen and in PenGateProvider, and the keypad page is gone.
        assertEquals("1234", PenDevice.get(pen).password);
        assertEquals("1234", PenGateProvider.getPassword(pen));
        assertTrue(main.findViewById(R.id.set_password_message) == null);
    }

    @Test
    public void passwordScreenLetsTheUserTypeAgainWhenThePenRefuses() {
        String pen = openPenInfo();
        // The pen already holds "9999", so the request to set "1234" is refused with
        // set_password_d_fail and the pen keeps "9999".
        PenDevice.get(pen).password = "9999";
        click(R.id.setting_password_menu);
        type("1234", "set_btn_");
        type("1234", "set_btn_");
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.set_password_d_fail),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        positive();
        assertEquals("9999", PenDevice.get(pen).password);
        // the keypad works again: a new entry is taken
        type("5", "set_btn_");
        assertEquals(main.getString(R.string.set_password_discription_again),
                ((TextView) main.findViewById(R.id.set_password_message)).getText().toString());
    }

    @Test
    public void firstPasswordScreenLeavesOnSuccess() {
        String pen = newPen();
        // No main screen here, so the service is bound and the pen connected directly.
        ServiceBindingHelper.bindService(host.app);
        host.turn(10);
        ServiceBindingHelper.connect(pen);
        awaitBroadcast("connection", 5);
        // Set before the screen opens.
        PenProvider.currentMacAddress = pen;
        FirstPasswordActivity first = open(Robolectric.buildActivity(FirstPasswordActivity.class));
        main = null;
        // The same code entered twice confirms it; OK on the dialog finishes the screen and the
        // pen takes "2468".
        press(first, "2468", "set_btn_");
        press(first, "2468", "set_btn_");
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        positive();
        assertTrue(first.isFinishing());
        assertEquals("2468", PenDevice.get(pen).password);
    }

    @Test
    public void passwordInputSendsDigitsClearsWhenWrongAndStoresWhenRight() throws Exception {
        String pen = newPen();
        // A pen holding a password makes the status tap start the password screen through the app;
        // that intent is reused to build PasswordInputActivity.
        PenDevice.get(pen).password = "4321";
        PenProvider.addRegisteredPen(pen);
        main = open(Robolectric.buildActivity(MainActivity.class));
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // Kept to restore main after the password screen is destroyed.
        MainActivity mainScreen = main;

        PasswordInputActivity input = open(Robolectric.buildActivity(PasswordInputActivity.class, intent));
        main = null;
        // A wrong entry, "1111", sends a password_request broadcast; then the right one finishes
        // the screen and stores "4321".
        press(input, "1111", "itro_");
        awaitBroadcast("password_request");
        host.turn(20);
        Host.screenshot(input.getWindow().getDecorView(), "password_input");
        press(input, "4321", "itro_");
        host.await(input::isFinishing);
        assertEquals("4321", PenGateProvider.getPassword(pen));

        // the main screen keeps its service once the password screen is gone
        opened.get(1).pause().stop().destroy();
        main = mainScreen;
        assertTrue(ServiceBindingHelper.isDeviceConnected(pen));
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        awaitBroadcast("connection", 4);
    }

    @Test
    public void passwordInputOffersTheResetWhenNoTriesAreLeft() {
        String pen = newPen();
        PenDevice.get(pen).password = "4321";
        // With resetCount at 3, the first wrong entry shows no dialog and the second shows
        // d_pen_reset_01.
        PenDevice.get(pen).resetCount = 3;
        PenProvider.addRegisteredPen(pen);
        main = open(Robolectric.buildActivity(MainActivity.class));
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        PasswordInputActivity input = open(Robolectric.buildActivity(PasswordInputActivity.class, shadowOf(host.app).getNextStartedActivity()));
        press(input, "1111", "itro_");
        awaitBroadcast("password_request");
        host.turn(20);
        assertTrue(ShadowAlertDialog.getLatestDialog() == null);
        press(input, "2222", "itro_");
        host.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(input.getString(R.string.d_pen_reset_01),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // OK leads to a connection broadcast and starts the system Bluetooth settings.
        positive();
        awaitBroadcast("connection", 4);
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(input).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineScreenListsNotesAndReadsTheOneTapped() throws Exception {
        String pen = newPen();
        // Two notes are written; the list names each one by its first three numbers joined with
        // underscores, as in "3_27_606".
        PenDevice.writeDot(pen, 3, 27, 606, 1, 1f, 2f, 50);
        PenDevice.writeDot(pen, 3, 27, 607, 1, 1f, 2f, 50);
        PenProvider.addRegisteredPen(pen);
        main = open(Robolectric.buildActivity(MainActivity.class));
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_status).performClick();
        awaitBroadcast("connection", 5);
        row(R.id.listView_pen, 0).findViewById(R.id.btn_pen_info).performClick();
        host.turn(50);
        click(R.id.setting_OfflineRead);
        ListView list = main.findViewById(R.id.off_data_to_request);
        host.await(() -> list.getCount() == 2);
        assertEquals("3_27_606", list.getItemAtPosition(0));
        shot(main, "offline");

        // Reading the first note sends its offline_data broadcasts, after which only "3_27_607" is
        // left.
        pick(R.id.off_data_to_request, 0);
        assertEquals(46, awaitBroadcast("offline_data", 50).getIntExtra(EXTRA + "arg1", 0));
        awaitBroadcast("offline_data", 51);
        host.await(() -> list.getCount() == 1);
        assertEquals("3_27_607", list.getItemAtPosition(0));
    }
}
