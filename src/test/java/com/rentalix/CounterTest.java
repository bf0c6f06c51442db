/*
 * Covers the meter reading screen opened from the menu: the meter rows, the closed-address lock,
 * detail rows and history, saving with a retry after a network failure, the flashlight switch, and
 * the history screen. Views are found by ids built from each meter's id, which is also the id of
 * its row button. counter walks login, menu selection and the readings card. Saves pass through
 * confirmSave, and runTasks then waits for the server reply.
 */
package com.rentalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

public class CounterTest extends AppTest {

    /**
     * The position picks the spinner entry, that is the address, whose meters are loaded. runTasks
     * waits for the load before the Counter screen is opened from the recorded intent.
     */
    Counter counter(int position) {
        MenuActivity menu = menu();
        MenuTest.select(menu, position);
        menu.findViewById(R.id.counter_view).performClick();
        runTasks();
        return next(menu, Counter.class);
    }

    private static TextInputEditText field(Counter counter, int meter) {
        // The input field id is the meter id XOR this mask. For meter 11 that gives 0x7fd0000b.
        return counter.findViewById(meter ^ 0x7fd00000);
    }

    private static String rowText(Counter counter, int meter, int row) {
        // The row id is the meter id XOR a per-row mask. The row holds no child while the details
        // are collapsed, and null is returned then.
        TableRow details = counter.findViewById(meter ^ row);
        return details.getChildCount() == 0 ? null : ((TextView) details.getChildAt(0)).getText().toString();
    }

    private static void confirmSave(Counter counter) {
        counter.findViewById(R.id.counter_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void meterRowsShowTypeLastReadingAndCurrentValue() {
        Counter counter = counter(0);
        // Address 0 has three meters, and each gets one child in the table.
        assertEquals(3, ((TableLayout) counter.findViewById(R.id.TableLayout1)).getChildCount());
        assertEquals("Ванная (горячая вода)", ((Button) counter.findViewById(11)).getText().toString());
        assertEquals("Ванная (холодная вода)", ((Button) counter.findViewById(12)).getText().toString());
        assertEquals("Квартира (электроэнергия)", ((Button) counter.findViewById(13)).getText().toString());
        TableLayout first = (TableLayout) ((TableLayout) counter.findViewById(R.id.TableLayout1)).getChildAt(0);
        assertEquals("Показания прошлого месяца: (10.2026) :131",
                ((TextView) first.findViewById(R.id.text_pred_value)).getText().toString());
        // An open address leaves the fields editable and the save button visible.
        assertTrue(field(counter, 11).isEnabled());
        assertEquals(View.VISIBLE, counter.findViewById(R.id.counter_button).getVisibility());
    }

    @Test
    public void closedAddressShowsWarningAndLocksFields() {
        // Address 1 takes no readings, so its meter 21 field is disabled and the save button is
        // hidden.
        Counter counter = counter(1);
        assertEquals("Приём показаний по этому адресу закрыт до 20 числа",
                ((TextView) counter.findViewById(R.id.textWarning)).getText().toString());
        assertFalse(field(counter, 21).isEnabled());
        assertEquals(View.INVISIBLE, counter.findViewById(R.id.counter_button).getVisibility());
    }

    @Test
    public void unknownAddressClosesReadings() {
        menu();
        // menu() logs in first, so the request carries a session. The reply for this address is
        // fed straight to the screen.
        String reply = erkc.postRequest(RuntimeEnvironment.getApplication().getString(R.string.vvod_xml), "&dop=78&check=0");
        // Only create is run, because the screen is expected to close inside onCreate.
        Counter counter = Robolectric.buildActivity(Counter.class,
                new Intent(RuntimeEnvironment.getApplication(), Counter.class).putExtra("ERKC_xml_counter", reply)).create().get();
        assertEquals("Адрес не найден", ShadowToast.getTextOfLatestToast());
        assertTrue(counter.isFinishing());
        // 101 is the result code the app uses to send the user back to the login.
        assertEquals(101, shadowOf(counter).getResultCode());
    }

    @Test
    public void meterButtonTogglesDetailsAndOpensHistory() {
        Counter counter = counter(0);
        // The first click on the meter button adds the three detail rows. The second click on the
        // same button, further down, empties them again.
        counter.findViewById(11).performClick();
        assertEquals("Информация по счётчику", rowText(counter, 11, 0x7fc00000));
        assertEquals("Поверка: 01.06.2030", rowText(counter, 11, 0x7fc10000));
        assertEquals("История показаний", rowText(counter, 11, 0x7fc20000));
        ((TableRow) counter.findViewById(11 ^ 0x7fc20000)).getChildAt(0).performClick();
        Intent history = shadowOf(counter).getNextStartedActivity();
        assertEquals(CounterHistory.class.getName(), history.getComponent().getClassName());
        assertEquals("11", history.getStringExtra("counter"));

        counter.findViewById(11).performClick();
        assertEquals(null, rowText(counter, 11, 0x7fc00000));
        assertEquals(null, rowText(counter, 11, 0x7fc20000));
    }

    @Test
    public void saveRefusesEmptyFieldsThenSendsAllAndLocksThem() throws Exception {
        Counter counter = counter(0);
        field(counter, 11).setText("140");
        // Only meter 11 is filled, so the save is refused and the first empty field, 12, gets the
        // error.
        confirmSave(counter);
        assertEquals("Введите показания", field(counter, 12).getError().toString());
        assertEquals(counter.getString(R.string.Error_Enter_counter), ShadowToast.getTextOfLatestToast());

        field(counter, 12).setText("410");
        field(counter, 13).setText("5600");
        // the server out of reach: the readings stay to be sent again
        server.stop();
        // With the server stopped, the save ends with the network toast. The screen stays open and
        // the fields stay editable, so the same readings can be sent again.
        confirmSave(counter);
        runTasks();
        assertEquals(counter.getString(R.string.Error_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(counter.isFinishing());
        assertTrue(field(counter, 11).isEnabled());
        // This starts a fresh server on the same port, which the @After method stops later.
        startServer();
        confirmSave(counter);
        runTasks();
        // After a successful save every field is locked and the button changes to its end-of-save
        // text.
        assertFalse(field(counter, 11).isEnabled());
        assertFalse(field(counter, 13).isEnabled());
        assertEquals(counter.getString(R.string.txt_EndSave), ((Button) counter.findViewById(R.id.counter_button)).getText().toString());
        // The server's history for meter 11 now holds the reading 140, marked as entered by the
        // subscriber.
        assertTrue(serverHistory(11).contains("<input>Абонент</input><value>140</value>"));

        // Once the readings are saved, the same button closes the screen.
        counter.findViewById(R.id.counter_button).performClick();
        assertTrue(counter.isFinishing());
    }

    private static String serverHistory(int meter) {
        // The history is read straight from the server, bypassing the app's screens.
        return erkc.postRequest(RuntimeEnvironment.getApplication().getString(R.string.counter_history), "&counter=" + meter);
    }

    @Test
    public void flashlightUsesTheBackCameraWithFlash() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The front camera is added first, with a flash too, so picking just the first camera with
        // a flash would pick it. The assertion checks that camera "0", the back one, gets the
        // torch.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics frontShadow = Shadow.extract(front);
        frontShadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        frontShadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics backShadow = Shadow.extract(back);
        backShadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        backShadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("1", front);
        shadowOf(cameras).addCamera("0", back);

        Counter counter = counter(0);
        Switch flash = counter.findViewById(R.id.toggleButton);
        flash.setChecked(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        flash.setChecked(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashlightWithoutCameraSaysSoAndSwitchesOff() {
        // No camera is registered here, so turning the switch on shows the error and flips the
        // switch back off.
        Counter counter = counter(0);
        Switch flash = counter.findViewById(R.id.toggleButton);
        flash.setChecked(true);
        assertEquals(counter.getString(R.string.txt_Flash_ERROR), ShadowToast.getTextOfLatestToast());
        assertFalse(flash.isChecked());
    }

    @Test
    public void readingsAfterTheAppWasRestartedAskToLogInAgain() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.counter_view).performClick();
        runTasks();
        // setup leaves the screen resumed, so a pause and resume below runs its resume check
        // again.
        ActivityController<Counter> controller = Robolectric.buildActivity(Counter.class, shadowOf(menu).getNextStartedActivity()).setup();
        // the system restarted the app: the login kept in memory is gone
        ((erkc) menu.getApplication()).setLicense(null);
        controller.pause().resume();
        assertEquals(menu.getString(R.string.ReLoad), ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(controller.get()).getResultCode());
    }

    /** The history screen for a meter, as the meter's "История показаний" button opens it. */
    CounterHistory history(String meter) {
        // The login comes first so the history request carries a session. runTasks then waits for
        // the history to load.
        menu();
        CounterHistory history = open(CounterHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), CounterHistory.class).putExtra("counter", meter));
        runTasks();
        return history;
    }

    @Test
    public void historyListsDatesKindsAndValues() {
        CounterHistory history = history("11");
        TableLayout rows = history.findViewById(R.id.TableHistory1);
        // Meter 11 has two history entries, and each becomes one row with three children: the date
        // and kind, the icon, and the value.
        assertEquals(2, rows.getChildCount());
        TableRow first = (TableRow) rows.getChildAt(0);
        assertEquals("20.09.2026\nАбонент", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.user, shadowOf(((ImageView) first.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals("120", ((TextView) first.getChildAt(2)).getText().toString());
        TableRow second = (TableRow) rows.getChildAt(1);
        assertEquals(R.drawable.inspect, shadowOf(((ImageView) second.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // Only the second row gets this background, which tells the two kinds of entry apart.
        assertEquals(R.drawable.background_text, shadowOf(second.getBackground()).getCreatedFromResId());
        history.findViewById(R.id.buttonHistoryReturn).performClick();
        assertTrue(history.isFinishing());
    }

    @Test
    public void passwordWithFormCharactersSavesAndReadsHistory() {
        // The password holds & and +, which act as a separator and a space in form-encoded bodies.
        // Here it has to survive the login, the save and the history request.
        MenuActivity menu = next(login("2002", "qw&er+ty"), MenuActivity.class);
        menu.findViewById(R.id.counter_view).performClick();
        runTasks();
        Counter counter = next(menu, Counter.class);
        field(counter, 31).setText("90");
        confirmSave(counter);
        runTasks();
        assertFalse(field(counter, 31).isEnabled());
        counter.findViewById(31).performClick();
        ((TableRow) counter.findViewById(31 ^ 0x7fc20000)).getChildAt(0).performClick();
        CounterHistory history = next(counter, CounterHistory.class);
        runTasks();
        TableLayout rows = history.findViewById(R.id.TableHistory1);
        // The history now holds two entries, and the second shows the reading 90 just saved.
        assertEquals(2, rows.getChildCount());
        assertEquals("90", ((TextView) ((TableRow) rows.getChildAt(1)).getChildAt(2)).getText().toString());
    }

    @Test
    public void historyOfAnUnknownMeterClosesWithError() {
        // Meter 99 is unknown to the server, so the screen closes with the error toast and result
        // 101.
        CounterHistory history = history("99");
        assertEquals("Счётчик не найден", ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(history).getResultCode());
    }
}
