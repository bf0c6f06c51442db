/*
 * Shows the meters listed in an XML string passed in the launching intent, lets the user type new
 * readings, posts them to a server, and marks the meters the server confirms as saved. onCreate
 * calls parseCounters, which calls addCounterRow once per meter. The save button checks the inputs
 * and starts SaveTask, which runs fetchCounters off the main thread and passes the reply to
 * parseSaveResponse. Each meter's views get ids made by XOR-ing the meter id with fixed masks,
 * which lets later code find them again. The State object carries the saved flag across
 * configuration changes, and result codes 100 and 101 are passed back to the caller.
 */
package com.rentalix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressLint("InlinedApi")
public class Counter extends Activity {

	/**
	 * Created in onCreate; the torch toggles and the save confirmation log events through it.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Created in SaveTask.onPreExecute and dismissed in onPostExecute or onDestroy, whichever runs
	 * first.
	 */
	private ProgressDialog progressDialog;
	String counterXml = "";
	/**
	 * Set to this in onCreate; SaveTask and the expand handler use it to build views, dialogs and
	 * toasts.
	 */
	private Context context;
	/**
	 * Kept as a separate object so onRetainNonConfigurationInstance can hand this same instance to
	 * the recreated activity. saved turns true once the server confirms any reading.
	 */
	public class State {
		public boolean saved = false;
	}
	/**
	 * onCreate replaces this with the retained instance when one exists.
	 */
	State state = new State();
	/**
	 * Returns null below API 23, when no back-facing camera has a flash, or when camera access
	 * fails.
	 */
	public String getFlashCameraId() {
		String camId = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			try {
				for (String id : manager.getCameraIdList()) {
					CameraCharacteristics c = manager.getCameraCharacteristics(id);
					int facing = c.get(CameraCharacteristics.LENS_FACING);
					// only a back camera with a flash unit is used as torch
					if ((facing != CameraMetadata.LENS_FACING_FRONT || !c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
							&& facing == CameraMetadata.LENS_FACING_BACK
							&& c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
						// The loop does not break, so if several cameras qualify, the last id in
						// the list is returned.
						camId = id;
					}
				}
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		return camId;
	}
 
	/**
	 * Parses the meter XML. A malformed document shows a toast, sets result 101 and closes. The
	 * children of the first info element are read into QrData: error into label, lic into content,
	 * adress into description and open into height. height selects the mode: 2 shows the error and
	 * closes, 0 makes every row read-only with a warning, and any other value allows input. A
	 * non-numeric open value makes Integer.parseInt throw.
	 */
	@SuppressLint("StringFormatMatches")
	void parseCounters(String sXML) throws ParserConfigurationException{
		QrData q = new QrData();
		NodeList nl1;
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc;
		try {	
			doc = dBuilder.parse(new InputSource(new StringReader(sXML)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.ErrorXML, Toast.LENGTH_LONG).show();
			setResult(101);
			finish();
			return;
		}
		
		// normalize merges adjacent text nodes, so getTextContent returns each value whole.
		doc.getDocumentElement().normalize();
		nl1 = doc.getElementsByTagName("info");
		Node nNode = nl1.item(0);
		
		for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
			Node n = nNode.getChildNodes().item(j);
			if (n.getNodeName().equalsIgnoreCase("error"))
				q.label = n.getTextContent();
			else if (n.getNodeName().equalsIgnoreCase("lic"))
				q.content = n.getTextContent();
			else if (n.getNodeName().equalsIgnoreCase("adress"))
				q.description = n.getTextContent();
			else if (n.getNodeName().equalsIgnoreCase("open"))
				q.height = Integer.parseInt(n.getTextContent());
		}
		
		TextView t = findViewById(R.id.txtTitle);
		t.setText(q.description + "\n Лицевой: " + q.content);
		
		// Mode 2 leaves before any meter row is built.
		if (q.height == 2) {
			Toast.makeText(this, String.valueOf(q.label), Toast.LENGTH_LONG).show();
			setResult(101);
			finish();
			return;
		}
		
		nl1 = doc.getElementsByTagName("counter");
		nNode = nl1.item(0); 
		
		TableLayout mainLayout = findViewById(R.id.TableLayout1);
		// Slots are 0 id, 1 tip, 2 title, 3 old, 4 new, 5 check_date and 6 the formatted
		// last_vvod_date. The array is allocated once, so a field missing from one meter keeps the
		// previous meter's value.
		String[] grArray = new String[7];
		
		for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
			Node n1 = nNode.getChildNodes().item(j);
			
				for (int k = 0; k < n1.getChildNodes().getLength(); k++) {
					Node n2 = n1.getChildNodes().item(k);
					if (n2.getNodeName().equalsIgnoreCase("title")) grArray[2] = n2.getTextContent();
					if (n2.getNodeName().equalsIgnoreCase("id")) grArray[0] = n2.getTextContent();
					if (n2.getNodeName().equalsIgnoreCase("old")) grArray[3] = n2.getTextContent();
					if (n2.getNodeName().equalsIgnoreCase("new")) grArray[4] = n2.getTextContent();
					if (n2.getNodeName().equalsIgnoreCase("check_date")) grArray[5] = n2.getTextContent();
					if (n2.getNodeName().equalsIgnoreCase("last_vvod_date")){
						// A date in dd.MM.yyyy becomes "(MM.yyyy) :", showing month and year only.
						// If parsing fails, the slot stays "" and the old reading is shown with no
						// prefix.
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						grArray[6] = ""; 
						try {
							grArray[6] = String.format( "(%1$tm.%1$tY) :", sdf.parse(n2.getTextContent()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (n2.getNodeName().equalsIgnoreCase("tip")) grArray[1] = n2.getTextContent();
				}
			
			// The date prefix and the old reading are joined into one label. The new value becomes
			// the input hint, and open is passed on as the row status.
			addCounterRow(grArray[0],grArray[1], grArray[2],grArray[6]+grArray[3] , grArray[4], q.height, grArray[5]);
		}
		
		// The warning layout goes after all meter rows. Its text is the server's error text, and
		// the save button is hidden.
		if (q.height == 0) {
			LayoutInflater inflater = this.getLayoutInflater();
			mainLayout.addView(inflater.inflate(R.layout.item_warning, null));
			t = findViewById(R.id.textWarning);
			t.setText(q.label);
			Button btn = findViewById(R.id.counter_button);
			btn.setText(R.string.txt_EndSave);
			btn.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Inflates one meter block and appends it to TableLayout1. Ids come from XOR with the meter
	 * id; for id 12, the three info rows get 0x7fc0000c, 0x7fc1000c and 0x7fc2000c, the input gets
	 * 0x7fd0000c, its layout 0x7ed0000c, and the header button gets 12 itself. XOR is its own
	 * inverse, so fetchCounters and the save check recover the input id from the button id. A
	 * non-numeric curId throws NumberFormatException.
	 */
	public  void addCounterRow(String curId, String curType, String title, String lastVvod, String curVal, int status, String checkDate){
      
        View rowContainer = getLayoutInflater().inflate(R.layout.table_counter, null);
        
        // view ids are derived from the counter id so the rows can be found again later
        TableRow row1  = rowContainer.findViewById(R.id.viewRow1);
        row1.setId(Integer.parseInt(curId)^0x7fc00000);
        
        TableRow row2  = rowContainer.findViewById(R.id.viewRow2);
        row2.setId(Integer.parseInt(curId)^0x7fc10000);
        
        TableRow row3  = rowContainer.findViewById(R.id.viewRow3);
        row3.setId(Integer.parseInt(curId)^0x7fc20000);
        
        TextView txt = rowContainer.findViewById(R.id.text_pred_value);
		txt.setText("Показания прошлого месяца: " + lastVvod);
        
	
        EditText newValue = rowContainer.findViewById(R.id.text_new_value);
        // The server's current value is shown only as a hint, so the field starts empty and must
        // be filled before saving.
        newValue.setHint(curVal);
        newValue.setTag(R.id.counter_name_key, Integer.parseInt(curId));
        newValue.setId(Integer.parseInt(curId)^0x7fd00000);
       // Rows rebuilt after a rotation that followed a successful save stay locked.
       if (state.saved) newValue.setEnabled(false);
        
        TextInputLayout imgNewValue = rowContainer.findViewById(R.id.textnewcount);
        imgNewValue.setId(Integer.parseInt(curId)^0x7ed00000);
        if (state.saved) imgNewValue.setStartIconDrawable(android.R.drawable.checkbox_on_background);
        
        // Read-only status puts the value in the field itself and hides the save button.
        if (status == 0) {
        	newValue.setEnabled(false);
        	newValue.setText(curVal);
            MaterialButton btn = findViewById(R.id.counter_button);
    		btn.setText(R.string.txt_EndSave);
    		btn.setVisibility(View.INVISIBLE);
        }
        
        // The label is the title plus a suffix for whichever type string matches curType, ignoring
        // case; an unknown type leaves just the title.
        String hintText = title;
        if (curType.equalsIgnoreCase(getResources().getString(R.string.gvod))) {
			hintText = title + " " + getResources().getString(R.string.txt_gvod);
		}
        if (curType.equalsIgnoreCase(getResources().getString(R.string.xvod))) {
			hintText = hintText + " " + getResources().getString(R.string.txt_xvod);
		}
        if (curType.equalsIgnoreCase(getResources().getString(R.string.gaz))) {
			hintText = hintText + " " + getResources().getString(R.string.txt_gaz);
		}
        if (curType.equalsIgnoreCase(getResources().getString(R.string.elec))) {
			hintText = hintText + " " + getResources().getString(R.string.txt_elec);
		}
        if (curType.equalsIgnoreCase(getResources().getString(R.string.otop))) {
			hintText = hintText + " " + getResources().getString(R.string.txt_otop);
		}
        
        // The header button doubles as the expand toggle. Its tags hold the current arrow icon,
        // the meter type that fetchCounters sends, and the three row ids. Its id must equal the
        // meter id, because fetchCounters and parseSaveResponse rely on it.
        Button btndr = rowContainer.findViewById(R.id.imageView1);
        btndr.setTag(R.id.counter_name_key,	android.R.drawable.arrow_down_float);    
        btndr.setTag(R.id.counter_type_key,	curType);
        btndr.setTag(R.id.counter_type_key1,row1.getId());
        btndr.setTag(R.id.counter_type_key2,row2.getId());
        btndr.setTag(R.id.counter_type_key3,row3.getId());
        btndr.setText(hintText);
        btndr.setId(Integer.parseInt(curId));      
        
        btndr.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				MaterialButton btn = (MaterialButton) v;
				// An arrow_up tag means the block is expanded, so a click empties the three rows.
				// The initial tag is arrow_down, so the first click fills them.
				if ((Integer)(btn.getTag(R.id.counter_name_key)) == android.R.drawable.arrow_up_float) {
					Drawable dr = getResources().getDrawable(android.R.drawable.arrow_down_float);
					btn.setIcon(dr);
					btn.setTag(R.id.counter_name_key, android.R.drawable.arrow_down_float);
					
					int rowId = (Integer) btn.getTag(R.id.counter_type_key1);
					TableRow row1 = findViewById(rowId);
					row1.removeAllViews();
					
					rowId = (Integer) btn.getTag(R.id.counter_type_key2);
					row1 = findViewById(rowId);
					row1.removeAllViews();
					
					rowId = (Integer) btn.getTag(R.id.counter_type_key3);
					row1 = findViewById(rowId);
					row1.removeAllViews();
					
				} else {
					int rowId = (Integer) btn.getTag(R.id.counter_type_key1);
					TableRow row1 = findViewById(rowId);
					TextView txt1 =  new TextView(context);
					txt1.setText("Информация по счётчику");
					row1.addView(txt1);
					
					rowId = (Integer) btn.getTag(R.id.counter_type_key2);
					row1 = findViewById(rowId);
					TextView txt2 =  new TextView(context);
					txt2.setText(String.format("Поверка: %s", checkDate));
					row1.addView(txt2);
					
					rowId = (Integer) btn.getTag(R.id.counter_type_key3);
					row1 = findViewById(rowId);
					MaterialButton txt3 =  new MaterialButton(context);
					txt3.setText("История показаний");
					txt3.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
					// The meter id string travels in the view's tag and reaches CounterHistory as
					// the counter extra.
					txt3.setTag(curId);
					txt3.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) {
							Intent mIntent = new Intent();
							mIntent.setClass(Counter.this, CounterHistory.class);
								mIntent.putExtra("counter",  String.valueOf(v.getTag()));
								startActivity(mIntent);
							}
					});
					row1.addView(txt3);
					
					Drawable dr = getResources().getDrawable(android.R.drawable.arrow_up_float);
					btn.setIcon(dr);
					btn.setTag(R.id.counter_name_key, android.R.drawable.arrow_up_float);
				}
			}
		});
        
        
        // Blocks are appended in XML order. The loops that read the layout expect each child to be
        // a TableLayout whose first row begins with the header button.
        TableLayout mainContainer = findViewById(R.id.TableLayout1);
        mainContainer.addView(rowContainer);
        
	}
	/**
	 * Runs on SaveTask's background thread. For meter 12 it builds the body
	 * all_good=on&save_dat=on&name_12=...&tip_12=...&new_12=..., with each value URL-encoded,
	 * posts it and returns the whole reply. Any exception, network or otherwise, returns null.
	 */
	public String fetchCounters() {
		try {

			TableLayout mainLayout = findViewById(R.id.TableLayout1);
			String out = "all_good=on&save_dat=on", newValueText;
			TextInputEditText newValue;
			TableRow row;
			
			for (int i = 0; i < mainLayout.getChildCount(); i++) {
				row = (TableRow) ((TableLayout) mainLayout.getChildAt(i)).getChildAt(0);
				// Only blocks whose first cell is a Button count as meters.
				if (row.getChildAt(0) instanceof Button) {
					newValue = findViewById(row.getChildAt(0).getId() ^ 0x7fd00000);
					
					out = out + "&name_" + row.getChildAt(0).getId() + "="
							+ Uri.encode(((Button) row.getChildAt(0)).getText().toString().trim());
					out = out + "&tip_" + row.getChildAt(0).getId() + "="
							+ Uri.encode((String) row.getChildAt(0).getTag(R.id.counter_type_key));
					newValueText = newValue.getText().toString().trim();
					out = out + "&new_" + row.getChildAt(0).getId() + "=" + Uri.encode(newValueText);
				}
			}

			URL url = new URL(Counter.this.getString(R.string.vvod_xml) + "?APP_version=" + erkc.appVersion);
	
			URLConnection conn = url.openConnection();
			// Reads that stall for 20 seconds throw, which ends in the null return.
			conn.setReadTimeout(20000);
			// Turning on output makes an HTTP connection send a POST.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
			// The body is the login query, the meter fields, the counter query, then &end=1,
			// followed by CRLF.
			wr.write(erkc.getLoginQuery() + "&" + out
					+ erkc.getCounterQuery() 
					+ "&end=1");
						
			wr.write("\r\n");
			wr.flush();
	
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			StringBuilder stringBuilder = new StringBuilder();
			char[] buffer = new char[8000];
			
			// Reads 8000-char chunks until read returns -1 at end of stream.
			for (int read = 0; read >= 0;) {
				read = in.read(buffer, 0, buffer.length);
				if (read > 0) {
					stringBuilder.append(buffer, 0, read);
				}
			}
			
			wr.close();
			in.close();
			return stringBuilder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Handles the save reply on the UI thread. A parse failure or non-empty error text closes the
	 * screen with result 101. Otherwise each id under the first save element locks that meter's
	 * input and marks it with a checkbox. The save button then becomes a finish button.
	 */
	void parseSaveResponse(String sXML) throws ParserConfigurationException {
		QrData q = new QrData();
		NodeList nl;
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = dBuilder.parse(new InputSource(new StringReader(sXML)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.ErrorXML, Toast.LENGTH_LONG).show();
			setResult(101);
			finish();
			return;
		}
		
		doc.getDocumentElement().normalize();
		
		nl = doc.getElementsByTagName("info");
		Node nNode = nl.item(0);
		
		for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
			Node n = nNode.getChildNodes().item(j);
			
			if (n.getNodeName().equalsIgnoreCase("error"))
				q.label = n.getTextContent();
			else if (n.getNodeName().equalsIgnoreCase("lic"))
				q.content = n.getTextContent();
			else if (n.getNodeName().equalsIgnoreCase("adress"))
				q.description = n.getTextContent();
		}
		if (q.label.length() > 0) {
			
			Toast.makeText(Counter.this, q.label, Toast.LENGTH_LONG).show();
			setResult(101);
			finish();
		} else {
			
			nl = doc.getElementsByTagName("save");
			nNode = nl.item(0); 
			Node nNode1; 
			
			for (int j = 0; j < nNode.getChildNodes().getLength(); j++) {
				
				Node  n1 = nNode.getChildNodes().item(j);
				TableLayout mainLayout = findViewById(R.id.TableLayout1);
				for (int k = 0; k < n1.getChildNodes().getLength(); k++) {
					nNode1 = n1.getChildNodes().item(k);
					if (nNode1.getNodeName().equalsIgnoreCase("id")) {
						// One confirmed id is enough to set the flag, so the next button press
						// closes the screen even if other meters were not listed.
						state.saved = true;
						MaterialButton btn = findViewById(R.id.counter_button);
						btn.setText(R.string.txt_EndSave);
						btn.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
						// The server id is XOR-ed with the same masks addCounterRow used, to reach
						// that meter's input and its layout.
						findViewById(Integer.parseInt(nNode1.getTextContent())^0x7fd00000).setEnabled(false);
						TextInputLayout imgNewValue = findViewById(Integer.parseInt(nNode1.getTextContent())^0x7ed00000);
						imgNewValue.setStartIconDrawable(android.R.drawable.checkbox_on_background);

					}
				}
			
			}
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread; doInBackground keeps the network call
	 * off it.
	 */
	@SuppressLint("NewApi")
	public class SaveTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			
			try{
				return fetchCounters();
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
			
		}
		@Override
	    protected void onPostExecute(String result) {
			
	    	if (progressDialog != null) progressDialog.dismiss();
			// no reply: the readings stay on screen to be sent again
			if (result == null) {
				Toast.makeText(context, R.string.Error_internet, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Malformed XML is handled inside parseSaveResponse; only a parser setup failure
			// reaches this catch.
			try {
				parseSaveResponse(result);
			} catch (ParserConfigurationException e) {
				
				e.printStackTrace();
			}
			
	    }

		
	    protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.txt_progress));
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot start a second save while one is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
	    }
	}
	
	/**
	 * Logs the event, then turns off the torch of the camera chosen by getFlashCameraId; an empty
	 * id shows a toast instead.
	 */
	protected  void turnFlashOff() {
		Bundle params = new Bundle();
		params.putString("my_message", "OFF Flash");
		mFirebaseAnalytics.logEvent("flash_off", params);

		String camId = getFlashCameraId();
		if (!camId.isEmpty()) {
			CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

			try {
				manager.setTorchMode(camId, false);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					"Подсветка работает в Android 6 и выше", Toast.LENGTH_LONG);
			toast.show();

		}
	}
	/**
	 * Same as turnFlashOff, but turns the torch on and logs flash_on.
	 */
	protected void turnFlashOn() {
		Bundle params = new Bundle();
		params.putString("my_message", "ON Flash");
		mFirebaseAnalytics.logEvent("flash_on", params);
		String camId = getFlashCameraId();
		if (!camId.isEmpty()) {
			CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			try {
				manager.setTorchMode(camId, true);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					"Подсветка работает в Android 6 и выше", Toast.LENGTH_LONG);
			toast.show();

		}
	}

	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager.getActiveNetworkInfo() != null)
			return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	    else
	    	return false;
	}
	
	/**
	 * Result codes 100 and 101 from child screens are passed up and close this one; other codes
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (resultCode){
		case 100:
			setResult(100);
			finish();
			break;
		case 101:
			setResult(101);
			finish();
		}
	}
    /**
     * The theme is applied before setContentView, so inflated views pick it up. The state is
     * restored before parseCounters, so addCounterRow sees the retained saved flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		erkc.applyTheme(this);
        setContentView(R.layout.activity_counter_14);

    	context = this;
    	state.saved = false;
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
        // This is the object returned by onRetainNonConfigurationInstance before the activity was
        // recreated.
        if (getLastNonConfigurationInstance() != null) {
        	state = (State) getLastNonConfigurationInstance();
        	if (state.saved) {
        		MaterialButton btn = findViewById(R.id.counter_button);
				btn.setText(R.string.txt_EndSave);
				btn.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_revert));
        	}
        	
		}
        try {
        	// The extra must be present; without it getExtras returns null and the call throws.
        	String sQ = getIntent().getExtras().getString("ERKC_xml_counter");
        	counterXml = sQ;
        	parseCounters(sQ);
        	
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
        
    	Button btn = findViewById(R.id.counter_button);
		btn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Once saved, the button only closes the screen.
				if (state.saved) {
					finish();
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Counter.this);
					
					builder.setTitle(R.string.txt_Save);
					builder.setMessage(R.string.txt_Save_text);
					builder.setPositiveButton(R.string.txt_Ok,
							new DialogInterface.OnClickListener() {
					
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									// Every meter field must be non-empty. Each empty field gets
									// an inline error, and the loop goes on so that all of them
									// are marked.
									boolean errors = false;
									TableRow row;
									TextInputEditText et;
									TableLayout mainLayout = findViewById(R.id.TableLayout1);
									for (int i = 0; i < mainLayout.getChildCount(); i++) {
										row = (TableRow)((TableLayout) mainLayout.getChildAt(i)).getChildAt(0);
										if (row.getChildAt(0) instanceof Button) {
											int imgId = row.getChildAt(0).getId()^0x7fd00000;
											et = findViewById(imgId);
											String newValText = et.getText().toString().trim();
											if (newValText.equals("")){ 
												errors =  true;
												et.setError("Введите показания");	
											}
										}
									}
			
									// The single & means the network check runs even when errors
									// is true. In that case the toast says to enter readings;
									// otherwise it reports no connection.
									if (!errors & isNetworkAvailable()) {
										Bundle params = new Bundle();
										params.putString("my_message", "Save counter");
										mFirebaseAnalytics.logEvent("Save_counter", params);
										new SaveTask().execute((Void[]) null);
									} else {
										Toast.makeText(getApplicationContext(), (!errors) ? R.string.Error_internet : R.string.Error_Enter_counter , Toast.LENGTH_LONG).show();
									}
								}
							});
					
					builder.setNegativeButton(R.string.txt_No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					
					builder.show();
				}
			}
		});

       	Switch tb = findViewById(R.id.toggleButton);
        // The layout may not have the switch, so the torch handler is attached only when it
        // exists.
        if (tb != null) {
	        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if (isChecked)
							turnFlashOn();
						else
							turnFlashOff();
					} catch (RuntimeException e) {
						Toast.makeText(getApplicationContext(),
								R.string.txt_Flash_ERROR, Toast.LENGTH_SHORT).show();
						Switch tb = findViewById(R.id.toggleButton);
						tb.setEnabled(false);
						tb.setChecked(false);
					}
				}
			});
        }
        
    }
    /**
     * Returns the same State instance, so the saved flag survives a rotation.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return state;       
    }
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 100 and 101 double as the result codes set in onOptionsItemSelected.
    	menu.add(0, 1, 0, R.string.txt_menu_Setup);
    	menu.add(0, 100, 0, R.string.txt_menu_exit);
    	menu.add(0, 101, 0, R.string.txt_menu_home);
		return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
    	try {
    		// Runtime failures are swallowed here so the dialog dismissal and super.onDestroy
    		// still run.
    		turnFlashOff();
        } catch(RuntimeException e) {
			
		}
		// Dismissed here so the dialog does not outlive its window.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
    }

    /**
     * Id 1 opens the settings screen; 100 and 101 close this screen with that result code.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent mIntent;
		switch(item.getItemId()) {
			case 1:
				mIntent = new Intent();
				mIntent.setClass(this, setting.class);
				startActivity(mIntent);
				return true;
			case 100:
				setResult(100);
				finish();
				return true;
			case 101:
				setResult(101);
				finish();
				return true;
		}
		return false;
    }
    @Override
    protected void onResume() {
    	// If the license or password is empty, the screen closes with result 101; the single |
    	// evaluates both checks.
    	if ((TextUtils.isEmpty(erkc.getLicense())) | (TextUtils.isEmpty(erkc.getPassword()))) {
    		Toast.makeText(this, R.string.ReLoad, Toast.LENGTH_LONG).show();
    		setResult(101);
			finish();
    	}
    	super.onResume();
    }

}
