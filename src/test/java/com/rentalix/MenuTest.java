/*
 * Covers the menu screen: the address spinner and its cards, the add-address item, opening
 * readings, payment, questions and documents, pull-to-refresh, server and parse errors, the menu
 * items, and the login check on resume. The selected spinner position decides which cards show and
 * what each card sends on. The screen's exits are shown through its result code: 100 to leave the
 * app and 101 to return to the login.
 */
package com.rentalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MenuTest extends AppTest {

    /**
     * The selection callback runs through the main looper, so settle is needed before its effects
     * can be seen.
     */
    static void select(MenuActivity menu, int position) {
        ((Spinner) menu.findViewById(R.id.spinner)).setSelection(position);
        settle();
    }

    private static int shown(MenuActivity menu, int id) {
        return menu.findViewById(id).getVisibility();
    }

    private static String info(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.textView_info)).getText().toString();
    }

    @Test
    public void spinnerListsAddressesAndShowsTheSelectedBalance() {
        MenuActivity menu = menu();
        settle();
        Spinner spinner = menu.findViewById(R.id.spinner);
        // Three addresses come back for account 1001, plus a final item for adding an address.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("г. Заречный, ул. Ленина, д. 1, кв. 5\n Лицевой: 1001", spinner.getItemAtPosition(0));
        assertEquals("г. Заречный, ул. Мира, д. 2", spinner.getItemAtPosition(1));
        assertEquals("Добавить дополнительный адрес", spinner.getItemAtPosition(3));
        // Each address shows or hides the readings card and the payment card on its own. Address 0
        // shows both, 1 hides payment, and 2 hides readings.
        assertEquals(View.VISIBLE, shown(menu, R.id.goodcount));
        assertEquals(View.VISIBLE, shown(menu, R.id.goodpay));
        assertTrue(info(menu), info(menu).startsWith("г. Заречный, ул. Ленина, д. 1, кв. 5\n\n долг на начало месяца : 1520.40"));
        assertTrue(info(menu).endsWith("долг на сегодня : 0.00"));

        select(menu, 1);
        assertEquals(View.VISIBLE, shown(menu, R.id.goodcount));
        assertEquals(View.INVISIBLE, shown(menu, R.id.goodpay));
        assertTrue(info(menu).endsWith("долг на сегодня : 830.00"));
        select(menu, 2);
        assertEquals(View.INVISIBLE, shown(menu, R.id.goodcount));
        assertEquals(View.VISIBLE, shown(menu, R.id.goodpay));
    }

    @Test
    public void addItemOpensAddAddressPageAndGoesBackToFirst() {
        MenuActivity menu = menu();
        select(menu, 3);
        Intent add = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebDoc.class.getName(), add.getComponent().getClassName());
        assertEquals(menu.getString(R.string.add_url), add.getStringExtra("URL"));
        assertEquals("Добавить адрес", add.getStringExtra("Title"));
        // Choosing the add item opens the page and then sets the selection back to the first
        // address.
        assertEquals(0, ((Spinner) menu.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void readingsCardLoadsTheSelectedAddressMeters() {
        MenuActivity menu = menu();
        select(menu, 1);
        menu.findViewById(R.id.counter_view).performClick();
        runTasks();
        // The readings query is built from the selected address. Address 1 gives dop=77 and
        // check=4, and its reply holds meter 21.
        assertEquals("&dop=77&check=4", erkc.getCounterQuery());
        Intent counter = shadowOf(menu).getNextStartedActivity();
        assertEquals(Counter.class.getName(), counter.getComponent().getClassName());
        assertTrue(counter.getStringExtra("ERKC_xml_counter").contains("<id>21</id>"));
    }

    @Test
    public void payCardOpensPaymentWithTheAddressQr() {
        MenuActivity menu = menu();
        select(menu, 1);
        menu.findViewById(R.id.card_view).performClick();
        Intent pay = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebPay.class.getName(), pay.getComponent().getClassName());
        // The QR string belongs to the selected address. Its Sum of 83000 matches the 830.00 debt
        // shown for address 1, written without the decimal point.
        assertEquals("ST00012|Name=Расчётный центр|PersonalAcc=40702810000000000002|Sum=83000|persAcc=1001",
                pay.getStringExtra("QR_xml"));
    }

    @Test
    public void questionCardOpensQuestionPageForTheAddress() {
        MenuActivity menu = menu();
        select(menu, 2);
        menu.findViewById(R.id.Q_view).performClick();
        Intent question = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebDoc.class.getName(), question.getComponent().getClassName());
        // The question page address is the base URL followed by "&adr=" and the selected address
        // text.
        assertEquals(menu.getString(R.string.vopros_url) + "&adr=г. Заречный, пр. Победы, д. 9, гараж 3",
                question.getStringExtra("URL"));
    }

    @Test
    public void documentsCardListsDocumentsThatOpenInWebDoc() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.doc_view).performClick();
        runTasks();
        DocActivity docs = next(menu, DocActivity.class);
        android.widget.LinearLayout list = docs.findViewById(R.id.list_Menu);
        // The document list holds two entries, and the second opens WebDoc with its own address
        // and title.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        Intent doc = shadowOf(docs).getNextStartedActivity();
        assertEquals(WebDoc.class.getName(), doc.getComponent().getClassName());
        assertEquals("http://localhost:18080/doc.php?id=2", doc.getStringExtra("URL"));
        assertEquals("Договор на обслуживание", doc.getStringExtra("Title"));

        // no reply from the server: the documents screen says so and goes back
        server.stop();
        // With the server stopped, the fetch returns null. The documents screen then shows
        // ErrorXML and finishes, so it is only created.
        assertNull(erkc.fetchUrl(menu.getString(R.string.menu_xml)));
        menu.findViewById(R.id.doc_view).performClick();
        runTasks();
        docs = Robolectric.buildActivity(DocActivity.class, shadowOf(menu).getNextStartedActivity()).create().get();
        assertEquals(menu.getString(R.string.ErrorXML), ShadowToast.getTextOfLatestToast());
        assertTrue(docs.isFinishing());
    }

    @Test
    public void pullToRefreshRebuildsTheMenuKeepingTheSelection() {
        MenuActivity menu = menu();
        select(menu, 1);
        Spinner spinner = menu.findViewById(R.id.spinner);
        Object before = spinner.getAdapter();
        SwipeRefreshLayout layout = menu.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshing(true);
        // The refresh listener is read from its private field and called directly, standing in for
        // the pull gesture. The menu is rebuilt with a new adapter holding the same four items,
        // position 1 stays selected and the spinner icon is turned off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        runTasks();
        settle();
        assertNotSame(before, spinner.getAdapter());
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void serverErrorAndBadReplyCloseTheMenu() {
        // a screen that finishes in onCreate is never shown, so it is only created
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                shadowOf(login("1001", "wrong")).getNextStartedActivity()).create().get();
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
        assertEquals(101, shadowOf(menu).getResultCode());

        menu = Robolectric.buildActivity(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra("ERKC_xml_menu", "<x><info>")).create().get();
        assertEquals(menu.getString(R.string.ErrorXML), ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(menu).getResultCode());
    }

    @Test
    public void menuItemsAndChildResultsEndTheMenu() {
        MenuActivity menu = menu();
        // Item 1 opens the settings, and items 101 and 100 set the same result code. Item 100 also
        // finishes the screen.
        shadowOf(menu).clickMenuItem(1);
        assertEquals(setting.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).clickMenuItem(101);
        assertEquals(101, shadowOf(menu).getResultCode());
        shadowOf(menu).clickMenuItem(100);
        assertEquals(100, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());

        menu = menu();
        menu.findViewById(R.id.counter_view).performClick();
        runTasks();
        Intent counter = shadowOf(menu).getNextStartedActivity();
        // Result codes coming back from the readings screen are passed on as the menu's own
        // result.
        shadowOf(menu).receiveResult(counter, 100, null);
        assertEquals(100, shadowOf(menu).getResultCode());
        shadowOf(menu).receiveResult(counter, 101, null);
        assertEquals(101, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void emptyLoginOnResumeAsksToLogInAgain() {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class,
                shadowOf(login("1001", "secret")).getNextStartedActivity()).setup();
        MenuActivity menu = controller.get();
        ((erkc) menu.getApplication()).setPassword("");
        controller.pause().resume();
        assertEquals(menu.getString(R.string.ReLoad), ShadowToast.getTextOfLatestToast());
        assertEquals(101, shadowOf(menu).getResultCode());

        // the system restarted the app: the login kept in memory is gone
        controller = Robolectric.buildActivity(MenuActivity.class, shadowOf(login("1001", "secret")).getNextStartedActivity()).setup();
        ((erkc) menu.getApplication()).setPassword(null);
        controller.pause().resume();
        assertEquals(101, shadowOf(controller.get()).getResultCode());
    }
}
