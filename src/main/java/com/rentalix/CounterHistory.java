/*
 * Shows the reading history of one counter, whose id arrives in the launching intent's "counter"
 * extra. onCreate starts FetchHistoryTask, which shows a progress dialog, posts the login query
 * and counter id, and reads the whole reply as text. On the UI thread the reply is parsed as XML.
 * An error in the "info" element is shown as a toast and closes the screen with result 101.
 * Otherwise each child of the first "counter" element becomes one table row, with a date and input
 * text, a kind icon and a value. The progressDialog field is shared between onPreExecute, which
 * creates it, and onPostExecute, which dismisses it.
 */
package com.rentalix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CounterHistory extends Activity {
    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Counter id set in onCreate before the task starts, since doInBackground puts it URL-encoded
     * into the request body.
     */
    public String counter;
    /**
     * Results 100 and 101 from a child activity are passed on to this screen's caller and close
     * it, so both screens unwind together; other result codes leave this screen open.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        switch (resultCode) {
            case 100:
                setResult(100);
                finish();
                break;
            case 101:
                setResult(101);
                finish();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        erkc.applyTheme(this);
        setContentView(R.layout.activity_counterhistory);
        context = this;
        Bundle bundle = getIntent().getExtras();
        // The intent must carry a "counter" string, read here before the task that sends it is
        // started.
        counter = bundle.getString("counter");

        findViewById(R.id.buttonHistoryReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Started after setContentView so onPostExecute can find TableHistory1 when it adds rows.
        new FetchHistoryTask().execute((Void[]) null);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Network work runs in doInBackground off the UI thread; parsing and building views happen in
     * onPostExecute, which runs on the UI thread.
     */
    public class FetchHistoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.txt_progress));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it whether or not
            // the request worked.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays empty if any step throws; parsing "" then fails in onPostExecute, which closes
            // the screen with result 101.
            String xml = "";
            try {
                // The app version goes in the APP_version query parameter. Credentials and the
                // counter id go in the form-style POST body.
                URL url = (new URL(getString(R.string.counter_history)+"?APP_version="+erkc.appVersion));
                URLConnection conn = url.openConnection();
                // The 20 s limits apply to connecting and to each read.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                // Enables the request body; for an HTTP URL, writing to the output stream turns
                // the request into a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                wr.write(erkc.getLoginQuery() + "&counter="+Uri.encode(counter));
                // The body is the query string followed by CRLF.
                wr.write("\r\n");
                wr.flush();
                // Asking for the input stream after the flush completes the request and waits for
                // the reply, within the 20 s read limit.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                StringBuilder buf = new StringBuilder();
                char[] cbuf = new char[10000];
                int num = 0;
                // num starts at 0 so the loop runs at least once; it reads up to 10000 chars at a
                // time and stops when read returns -1, and a zero-length read appends nothing.
                while (num >= 0) {
                    num = in.read(cbuf, 0, cbuf.length);
                    if (num > 0) {
                        buf.append(cbuf, 0, num);
                    }
                }
                wr.close();
                in.close();
                xml = buf.toString();
            } catch (Exception ex) {

            }
            return xml;
        }

        @Override
        protected void onPostExecute(String xml) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            QrData Qr = new QrData();
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature any DOCTYPE in the reply is a parse error, so the reply cannot
                // declare entities; if the parser lacks the feature the defaults stay.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support the feature; keep default settings
            }
            DocumentBuilder dBuilder = null;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            Document doc ;
            try {
                // Any parse failure, including an empty reply from a failed request, ends the
                // screen with result 101 and builds no rows.
                doc = dBuilder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                e.printStackTrace();
                setResult(101);
                finish();
                return;
            }
            doc.getDocumentElement().normalize();

            // Children of the first "info" element are matched by name ignoring case; a repeated
            // name overwrites the earlier value.
            Node nNode = doc.getElementsByTagName("info").item(0);
            for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
                Node iNode = nNode.getChildNodes().item(j);
                if (iNode.getNodeName().equalsIgnoreCase("error")) {
                    Qr.label = iNode.getTextContent();
                    continue;
                }
                if (iNode.getNodeName().equalsIgnoreCase("lic")) {

                    Qr.content = iNode.getTextContent();
                    continue;
                }
                if (iNode.getNodeName().equalsIgnoreCase("adress")) {
                    Qr.description = iNode.getTextContent();
                }
            }
            // Non-empty error text is shown to the user and nothing is drawn; the caller gets 101.
            if (Qr.label.length() > 0) {
                Toast.makeText(getApplicationContext(), "" + Qr.label, Toast.LENGTH_LONG).show();
                setResult(101);
                finish();
                return;
            }

            // Each child node of the first "counter" element gives one row, appended after any
            // rows already in the table.
            nNode = doc.getElementsByTagName("counter").item(0);
            for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
                Node iNode = nNode.getChildNodes().item(j);
                TableLayout contentTable = findViewById(R.id.TableHistory1);

                TextView txtDate = new TextView(context);
                txtDate.setHeight(80);
                TextView txtVal = new TextView(context);
                txtVal.setHeight(80);
                ImageView Kind = new ImageView(context);
                TableRow tableRow = new TableRow(context);
                // date replaces the first text, and input is added below it on a new line, so both
                // show only when date comes before input; e.g. "01.02" then "user" shows
                // "01.02\nuser".
                for (int k = 0; k < iNode.getChildNodes().getLength(); k++) {
                    Node jNode = iNode.getChildNodes().item(k);
                    if (jNode.getNodeName().equalsIgnoreCase("date")) {
                        txtDate.setText(jNode.getTextContent());
                    }
                    if (jNode.getNodeName().equalsIgnoreCase("input")) {
                        txtDate.setText(txtDate.getText()+"\n"+jNode.getTextContent());
                        // The icon is picked by comparing the input text, ignoring case, with
                        // resource strings; when none matches the image stays empty.
                        if (getResources().getString(R.string.txt_user).equalsIgnoreCase(jNode.getTextContent())) {
                            Kind.setImageResource(R.drawable.user);
                        }
                        if (getResources().getString(R.string.txt_add).equalsIgnoreCase(jNode.getTextContent())) {
                            Kind.setImageResource(R.drawable.add);
                        }
                        if (getResources().getString(R.string.txt_add_sred).equalsIgnoreCase(jNode.getTextContent())) {
                            Kind.setImageResource(R.drawable.add);
                        }
                        if (getResources().getString(R.string.txt_inspect).equalsIgnoreCase(jNode.getTextContent())) {
                            Kind.setImageResource(R.drawable.inspect);
                        }
                        if (getResources().getString(R.string.txt_reg).equalsIgnoreCase(jNode.getTextContent())) {
                            Kind.setImageResource(R.drawable.inspect);
                        }
                    }
                    if (jNode.getNodeName().equalsIgnoreCase("value")) {
                        txtVal.setText(jNode.getTextContent());
                    }
                }
                // Used only for the value column; the date view is added with the row's default
                // layout params.
                TableRow.LayoutParams txtparam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                txtparam.gravity = Gravity.CENTER_VERTICAL;

                txtDate.setGravity(Gravity.CENTER_VERTICAL);
                txtDate.setPadding(3, 3, 3, 3);
                tableRow.addView(txtDate);

                // A fixed 32x32 pixel slot keeps the icon column the same width whether or not an
                // image was set.
                TableRow.LayoutParams Kindparam = new TableRow.LayoutParams(32, 32);
                Kindparam.gravity = Gravity.CENTER_VERTICAL;
                tableRow.addView(Kind, Kindparam);

                txtVal.setGravity(Gravity.CENTER_VERTICAL);
                txtVal.setPadding(3, 3, 3, 3);
                tableRow.addView(txtVal, txtparam);

                tableRow.setBackgroundResource(R.drawable.background_text);
                contentTable.addView(tableRow);
            }
        }
    }
}
