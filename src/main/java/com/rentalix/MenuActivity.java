/*
 * Shows the account menu built from one XML reply. parseMenu fills parallel lists behind an
 * address spinner and wires four cards to them, and each card reads those lists at the spinner's
 * current position. The readings and documents cards fetch XML in background AsyncTasks and pass
 * it to the next screen as an Intent extra, while the pay and question cards open web screens
 * directly. A pull-down refresh, and every onActivityResult, runs LoginTask, which fetches the
 * menu again and reruns parseMenu. Result codes 100 and 101, whether from child screens or the
 * options menu, are passed up by finishing with the same code.
 */
package com.rentalix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuActivity extends Activity {

    /**
     * Set in onCreate; refreshMenu and LoginTask stop its indicator when a reload ends or cannot
     * start.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Returned from onRetainNonConfigurationInstance and read back in onCreate through
     * getLastNonConfigurationInstance; no other code in this class assigns it.
     */
    private String retainedState="";  //сохранение параметров
    /**
     * One QrParams per parsed item, in parse order: the <info> address first with kind 1, then
     * each <menu> child with kind 1, then each <balans> child with kind 3.
     */
    ArrayList<QrParams> menuEntries= new ArrayList<>();
    /**
     * Holds the menu XML passed in the start Intent under "ERKC_xml_menu".
     */
    String menuXml="";

    /**
     * Builds the spinner and all card listeners from one XML reply. Spinner position p indexes
     * lstTitle, lstmsgs and lstQr_check, with position 0 being the <info> address. lstQr,
     * lstQr_msgs and lstSums start with the first <balans> child instead. The last position is the
     * "+add" item. A parse error or a non-empty <error> finishes the activity with result 101.
     */
    void parseMenu(String ERKC_XML) throws ParserConfigurationException {

        // Within this method qrData only holds the <info> fields: label takes <error>, content
        // takes <lic>, description takes <adress> and width takes <checkcounter>.
        QrData qrData = new QrData();

        DocumentBuilderFactory dbXmlFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbXmlFactory.newDocumentBuilder();
        Document doc;
        try {
            // On a parse failure the toast and result 101 give the caller the same code as the
            // Home menu choice.
            doc = dBuilder.parse(new InputSource(new StringReader(ERKC_XML))); //поток в XML
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.ErrorXML, Toast.LENGTH_LONG).show();
            setResult(101);
            finish(); //завершить Меню
            return;}
        // normalize merges adjacent text nodes, so getTextContent below reads each value whole.
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName("info");

        // Only the first <info> element is read. If there is none, item(0) returns null and the
        // loop throws NullPointerException.
        Node nNode =  nList.item(0);
        for (int temp1 = 0; temp1 < nNode.getChildNodes().getLength(); temp1++) {
            Node nNode1 = nNode.getChildNodes().item(temp1);
            if (nNode1.getNodeName().equalsIgnoreCase("error")) {
                qrData.label = nNode1.getTextContent();
            }
            if (nNode1.getNodeName().equalsIgnoreCase("lic")) {
                qrData.content = nNode1.getTextContent();
            }
            if (nNode1.getNodeName().equalsIgnoreCase("adress")) {
                qrData.description = nNode1.getTextContent();
            }
            if (nNode1.getNodeName().equalsIgnoreCase("checkcounter")) {
                // A non-numeric <checkcounter> throws NumberFormatException out of parseMenu.
                qrData.width = Integer.parseInt(nNode1.getTextContent());
            }
        }
        menuEntries.add(new QrParams(qrData.description,"",1,qrData.width));

        final Spinner spinner = findViewById(R.id.spinner);
        // Spinner position 0 comes from <info>: the address with the account on a second line, an
        // empty message entry, and the <info> checkcounter flag.
        String[] title = new String[] {qrData.description + "\n Лицевой: " + qrData.content};
        String[] msgs = new String[] {""};
        String[] qrs = new String[] { };
        String[] msg_dop = new String[] { };
        Integer[] checkCounter = new Integer[] { qrData.width };  //признак счётчика в адресе
        Float[] sums = new Float[] { };
        final List<String> lstTitle = new ArrayList<>(Arrays.asList(title));
        final List<String> lstmsgs = new ArrayList<>(Arrays.asList(msgs));
        final List<String> lstQr = new ArrayList<>(Arrays.asList(qrs));
        final List<String> lstQr_msgs = new ArrayList<>(Arrays.asList(msg_dop));
        final ArrayList<Integer> lstQr_check = new ArrayList<>(Arrays.asList(checkCounter));
        final List<Float> lstSums = new ArrayList<>(Arrays.asList(sums));

        //адаптер для элементов спинера
        ArrayAdapter<String> adapter;
        // The adapter wraps lstTitle itself, so titles added to that list later appear after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, R.layout.spiner_row, R.id.txtTitle, lstTitle);
        adapter.setDropDownViewResource(R.layout.spiner_row);
        spinner.setAdapter(adapter);
        // The listener reads the lists only when a selection happens, which is after parseMenu has
        // finished filling them.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //переход к добавлению адреса
                if (lstmsgs.get(position).indexOf("+add") == 0) {
                    Spinner spinner = findViewById(R.id.spinner);
                    Intent WebDocForm = new Intent();
                    WebDocForm.setClass(MenuActivity.this, WebDoc.class);
                    String Addr = getResources().getString(R.string.add_url);
                    WebDocForm.putExtra("URL", Addr);
                    WebDocForm.putExtra("Title", "Добавить адрес");
                    spinner.setSelection(0);
                    startActivity(WebDocForm);
                } else {
                    //check если адрес имеет признак счётчика
                    ImageView GoodCountr = findViewById(R.id.goodcount);
                    // The counter icon is shown only when the position's flag equals 1; any other
                    // value hides it.
                    if (lstQr_check.get(position) == 1) {
                        GoodCountr.setVisibility(View.VISIBLE);}
                    else {GoodCountr.setVisibility(View.INVISIBLE);}
                    GoodCountr.refreshDrawableState();
                    //признак задолженности
                    ImageView GoodPay = findViewById(R.id.goodpay);
                    // The paid icon is shown when the position's current_saldo is zero or
                    // negative. For example, 0 or -5.0 shows it and 12.34 hides it.
                    if (lstSums.get(position)<=0) {
                        GoodPay.setVisibility(View.VISIBLE);}
                    else {GoodPay.setVisibility(View.INVISIBLE);}
                    GoodPay.refreshDrawableState();
                    //текст информации
                    TextView t = findViewById(R.id.textView_info);
                    t.setText(lstQr_msgs.get(position));
                    t.refreshDrawableState();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Each child of each <menu> element becomes one spinner entry: its <title> goes to
        // lstTitle, and <dop> and <check> build the message. For example,
        // <dop>5</dop><check>1</check> gives "dop=5&check=1".
        nList = doc.getElementsByTagName("menu");
        int check_cnt=0;  //Счётчик в текущем адресе

        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode2 = nList.item(temp);
            String TheQrDop= null;
            // check_cnt and TheQrDop are reset per <menu> element, not per child, so a child
            // without <checkcounter> or <dop> keeps the value of an earlier sibling.
            check_cnt=0;
            for (int temp1 = 0; temp1 < nNode2.getChildNodes().getLength(); temp1++) {
                Node nNode1 = nNode2.getChildNodes().item(temp1);
                String Title = null;
                for (int temp2 = 0; temp2 < nNode1.getChildNodes().getLength(); temp2++) {
                    Node nNode4 = nNode1.getChildNodes().item(temp2);
                    if (nNode4.getNodeName().equalsIgnoreCase("title")) {
                        Title = nNode4.getTextContent();
                        lstTitle.add(Title);
                        adapter.notifyDataSetChanged();
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("dop")) {
                        String toSplit = nNode4.getTextContent();
                        // <dop> replaces the string and <check> appends to whatever it holds at
                        // that point, so the order of these tags inside the child matters.
                        TheQrDop = String.format("dop=%s", toSplit.trim()) ;
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("check")) {
                        TheQrDop = String.format("%s&check=%s", TheQrDop, nNode4.getTextContent().trim());
                    }
                    //при появлении в адресе счётчика
                    if (nNode4.getNodeName().equalsIgnoreCase("checkcounter")) {
                        check_cnt= Integer.parseInt(nNode4.getTextContent());
                    }
                }

                // lstmsgs and lstQr_check get one entry per child, whereas lstTitle gets one per
                // <title> tag, so the three stay aligned only while each child has exactly one
                // title.
                lstmsgs.add(TheQrDop);
                lstQr_check.add(check_cnt);
                menuEntries.add(new QrParams(Title,TheQrDop,1,check_cnt));
            }
        }
        //блок баланса
        nList = doc.getElementsByTagName("balans");
        // Each child of each <balans> element becomes one payment entry: Title collects the
        // balance text shown in the info view, and TheQrDop collects the QR string plus "|Sum="
        // and "|persAcc=" parts.
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode2 = nList.item(temp);
            for (int temp1 = 0; temp1 < nNode2.getChildNodes().getLength(); temp1++) {
                Node nNode1 = nNode2.getChildNodes().item(temp1);
                String Title = null;
                String TheQrDop= "";
                for (int temp2 = 0; temp2 < nNode1.getChildNodes().getLength(); temp2++) {
                    Node nNode4 = nNode1.getChildNodes().item(temp2);
                    if (nNode4.getNodeName().equalsIgnoreCase("title")) {
                        // <title> starts Title afresh, and the balance tags after it each append
                        // one more labelled line.
                        Title = nNode4.getTextContent()+"\n";
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("saldo")) {
                        Title = Title +
                                "\n долг на начало месяца : " + nNode4.getTextContent();
                    }

                    if (nNode4.getNodeName().equalsIgnoreCase("date_balans")) {
                        Title = Title + " баланс на : " + nNode4.getTextContent();
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("paid")) {
                        Title = Title + "\n оплата : " + nNode4.getTextContent();
                    }

                    if (nNode4.getNodeName().equalsIgnoreCase("data_paid")) {
                        Title = Title + "\n дата оплаты : " + nNode4.getTextContent();
                    }

                    if (nNode4.getNodeName().equalsIgnoreCase("QR")) {
                        // <QR> replaces TheQrDop, so parts appended by an earlier <current_saldo>
                        // or <lic> in the same child are dropped.
                        TheQrDop = nNode4.getTextContent();
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("current_saldo")) {
                        Title = Title +
                                "\n долг на сегодня : " + nNode4.getTextContent();
                        // Each <current_saldo> adds one lstSums entry. Sum is in hundredths,
                        // rounded: "12.34" gives "|Sum=1234". A non-numeric value throws
                        // NumberFormatException, and parseMenu does not catch it.
                        lstSums.add(Float.parseFloat(nNode4.getTextContent()));
                        TheQrDop = TheQrDop + String.format("|Sum=%.0f",
                                Float.parseFloat(nNode4.getTextContent()) * 100);
                    }
                    if (nNode4.getNodeName().equalsIgnoreCase("lic")) {
                        // For example, QR text "Q", current_saldo 12.34 and lic 777 give
                        // "Q|Sum=1234|persAcc=777".
                        TheQrDop = TheQrDop + "|persAcc=" + nNode4.getTextContent();
                    }
                }
                lstQr.add(TheQrDop);
                lstQr_msgs.add(Title);
                menuEntries.add(new QrParams(Title,TheQrDop,3,0));
            }
        }

        // The "+add" item is appended last to lstTitle, lstmsgs and lstQr, and every listener
        // detects it by that marker at the final position.
        lstTitle.add("Добавить дополнительный адрес");
        lstmsgs.add("+add");
        lstQr.add("+add");

        //нажатие на кнопку Передача показаний
        CardView viewCounter = findViewById(R.id.counter_view);
        viewCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an ArrayAdapter, getSelectedItemId equals the position, so it indexes the
                // lists directly.
                long id = spinner.getSelectedItemId();
                //блок на добавить
                if (lstmsgs.get((int) id).indexOf("+add")==-1) {
                    // Only "dop=" entries and the empty position 0 entry start a counter load. The
                    // stored query is "&" plus the entry, e.g. "&dop=5&check=1".
                    //счётчик показаний
                    if (lstmsgs.get((int) id).indexOf("dop=")==0 |"".equals(lstmsgs.get((int) id))) {
                        ((erkc)getApplication()).setCounterQuery("&"+(lstmsgs.get((int) id)));
                        // The query is stored on the application object before the task starts,
                        // because CounterTask reads it from there instead of taking it as a
                        // parameter.
                        if (isNetworkAvailable()) {
                            new CounterTask().execute((Void[])null);
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),R.string.Error_internet,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

            }
        });

        // Passes the payment string from lstQr at the spinner position to WebPay under "QR_xml".
        CardView viewPay = findViewById(R.id.card_view);
        viewPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = spinner.getSelectedItemId();
                //блок на добавить
                if (lstQr.get((int) id).indexOf("+add")==-1) {
                    Intent WebPayForm=new Intent();
                    WebPayForm.setClass(MenuActivity.this, WebPay.class);

                    WebPayForm.putExtra("QR_xml",lstQr.get((int) id)); //Адрес в qr
                    startActivity(WebPayForm);
                }
            }

        });


        CardView viewQuestion = findViewById(R.id.Q_view);
        viewQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = spinner.getSelectedItemId();
                //блок на добавить
                if (lstQr.get((int) id).indexOf("+add")==-1) {

                    Intent WebDocForm=new Intent();
                    WebDocForm.setClass(MenuActivity.this, WebDoc.class);
                    // The selected title is appended as the adr parameter. For example, the title
                    // "Main St 5" gives the URL base followed by "&adr=Main St 5".
                    String Addr =getResources().getString(R.string.vopros_url)+"&adr="+lstTitle.get((int) id);
                    WebDocForm.putExtra("URL",Addr);
                    WebDocForm.putExtra("Title","Задать вопрос");
                    startActivity(WebDocForm);
                }
            }

        });

        CardView viewDoc = findViewById(R.id.doc_view);
        viewDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = spinner.getSelectedItemId();
                // DocTask fetches the same URL for every position except "+add", so the selected
                // address does not change what is loaded.
                if (lstmsgs.get((int) id).indexOf("+add")==-1) {
                    if (isNetworkAvailable()) {
                        new DocTask().execute((Void[])null);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),R.string.Error_internet,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        });

        // A non-empty <error> is checked only after all listeners are set. It shows a toast and
        // closes the menu with 101.
        if (qrData.label.length()>0) {
            Toast.makeText(this,qrData.label, Toast.LENGTH_LONG).show();
            setResult(101);
            finish(); //завершить Меню
        }

    }

    /**
     * Returns false when there is no active network; otherwise returns whether that network is
     * connected or connecting.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        if (connectivityManager.getActiveNetworkInfo() == null)
            return false;
        return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Posts to the reading-entry URL with the address query, then opens Counter with the reply. A
     * null reply from any failure is still passed on.
     */
    @SuppressLint("NewApi")
    public class CounterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The layout is dimmed and a progress bar is shown until onPostExecute restores both.
            findViewById(R.id.Counter_Layout).setAlpha(0.5f);
            findViewById(R.id.Counter_progressBar).setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Void... arg0) {
            // The app version goes in the URL as APP_version, and the body is the query stored by
            // the counter card, for example "&dop=5&check=1".
            try {
                return erkc.postRequest(getString(R.string.vvod_xml)+
                                String.format("?APP_version=%s", erkc.appVersion),
                                erkc.getCounterQuery());
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String ERKC_xml_counter ) {
            //завершение фоновой загрузки счётчика
            Intent CounterForm=new Intent();
            CounterForm.setClass(MenuActivity.this, Counter.class);
            CounterForm.putExtra("ERKC_xml_counter",ERKC_xml_counter);

            // Request code 1. The Counter result returns through onActivityResult, which also
            // reloads the menu.
            startActivityForResult(CounterForm,1); //параметр - числовой идентификатор нового окна
            //завершение фоновой загрузки счётчика
            findViewById(R.id.Counter_progressBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.Counter_Layout).setAlpha(1f);
        }

    }

    /**
     * Fetches the menu XML from the login URL and rebuilds the screen with parseMenu, keeping the
     * spinner on the position selected before the reload.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(Void... arg0) {
            try {
                return erkc.fetchUrl(getString(R.string.WWWPath_login)+String.format("?APP_version=%s", erkc.appVersion));
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String ERKC_XML) {
            try {
                final Spinner sp = findViewById(R.id.spinner);
                // The position is read before parseMenu gives the spinner a new adapter, so it can
                // be restored afterwards.
                int sel=(int) sp.getSelectedItemId();
                parseMenu(ERKC_XML);
                // Stops the pull-down indicator started by the swipe gesture.
                refreshLayout.setRefreshing(false);
                sp.setSelection(sel);
            }
            catch (ParserConfigurationException e) { e.printStackTrace(); }
        }

    }

    /**
     * Fetches the document XML and opens DocActivity with it. A failed fetch passes null as the
     * extra.
     */
    public class DocTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.Menu_Layout).setAlpha(0.5f);
            findViewById(R.id.Menu_progressBar).setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Void... arg0) {
            try {
                return erkc.fetchUrl(getString(R.string.menu_xml)+
                        String.format("?APP_version=%s", erkc.appVersion));
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String ERKC_xml_doc ) {
            //завершение фоновой загрузки
            Intent DocForm=new Intent();
            DocForm.setClass(MenuActivity.this, DocActivity.class);
            DocForm.putExtra("ERKC_xml_doc",ERKC_xml_doc); //передаём загруженный XML документов
            startActivityForResult(DocForm,1); //параметр - числовой идентификатор нового окна
            //завершение фоновой загрузки
            findViewById(R.id.Menu_progressBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.Menu_Layout).setAlpha(1f);
        }
    }


    /**
     * Starts LoginTask when a network is up. Otherwise it shows a toast and stops the refresh
     * indicator at once, because no task will stop it.
     */
    public void refreshMenu() {
        if (isNetworkAvailable()) {
            new LoginTask().execute((Void[])null);

        }
        else { Toast.makeText(
                getApplicationContext(),
                R.string.Error_internet,
                Toast.LENGTH_LONG
        ).show();
            refreshLayout.setRefreshing(false);}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 100 and 101 are passed upward by finishing with the same code. Any other result,
        // such as RESULT_OK or RESULT_CANCELED, falls through.
        switch (resultCode) {
            case 100: //полный выход
                setResult(100);
                finish();
                break;
            case 101: //Выйти в "Мои адреса"
                setResult(101);
                finish();
                break;
        }
        // refreshMenu runs for every result, even right after finish() above.
        refreshMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        erkc.applyTheme(this);
        setContentView(R.layout.activity_menu);

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        //allow to pull down to reload the menu from server
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("erkc", "onRefresh called from SwipeRefreshLayout");
                refreshMenu();
            }
        });

        try {
            // The menu XML must be in the start extras. If getExtras() returns null this line
            // throws NullPointerException, which the catch does not cover.
            menuXml =getIntent().getExtras().getString("ERKC_xml_menu");
            parseMenu(menuXml);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        if (getLastNonConfigurationInstance() != null) {
            retainedState= (String) getLastNonConfigurationInstance();
        }
    }

    //Меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 100 and 101 match the result codes that onOptionsItemSelected passes back, and
        // id 1 opens settings.
        menu.add(0, 1, 0, "Настройка");
        menu.add(0, 100, 0, "Выход");
        menu.add(0, 101, 0, "Домой");
        return super.onCreateOptionsMenu(menu);
    }
    //завершение активности
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent IntSettings=new Intent();
                IntSettings.setClass(this, setting.class);
                startActivity(IntSettings);
                return true;
            case 100: //полный выход
                setResult(100);
                finish(); //завершить Меню
                return true;
            case 101: //домой
                setResult(101);
                finish(); //завершить Меню
                return true;
        }
        return false;
    }

    //повторный запуск активности
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    //фиксировать сохранение состояния
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The returned value is what onCreate reads back through getLastNonConfigurationInstance
        // after a configuration change.
        return retainedState;
    }
    //проверка данных входа при возврате
    @Override
    protected void onResume() {
        // An empty or lost (null after a restart) password or license closes the menu with 101 on
        // every resume. The non-short-circuit | evaluates both sides.
        if (TextUtils.isEmpty(erkc.getPassword()) | TextUtils.isEmpty(erkc.getLicense())) {
            Toast.makeText(this,R.string.ReLoad, Toast.LENGTH_LONG).show();
            setResult(101);
            finish();
        }
        // super.onResume still runs after finish(), because Android requires the super call in
        // onResume.
        super.onResume();
    }

}
