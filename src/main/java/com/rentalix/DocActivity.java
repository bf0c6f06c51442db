/*
 * Builds a menu of document cards from the "ERKC_xml_doc" extra, which is parsed as JSON. Each
 * object in the "menu" array gives one inflated doc_menu card showing its title. Tapping a card
 * starts WebDoc with the card's URL and title as the "URL" and "Title" extras. A reply that does
 * not parse is reported in a toast and the screen closes.
 */
package com.rentalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);

        Bundle bundle = getIntent().getExtras();

        String xml = bundle.getString("ERKC_xml_doc");

        JSONObject jsonResponse = null;
        LinearLayout Menu_List = findViewById(R.id.list_Menu);
        try {
            // A reply that is missing or no JSON is reported, and the screen goes back.
            jsonResponse = new JSONObject(xml);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.ErrorXML, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            // A missing "menu" array, or an item without "url" or "title", ends the loop; cards
            // added before it stay on screen.
            JSONArray body = jsonResponse.getJSONArray("menu");
            for (int i = 0; i < body.length(); i++) {
                JSONObject c = body.getJSONObject(i);
                String url = c.getString("url");
                String title = c.getString("title");
                View vi = getLayoutInflater().inflate(R.layout.doc_menu, null);
                TextView txtTitle = vi.findViewById(R.id.txtTitle);

                txtTitle.setText(title);

                CardView Card_menu = vi.findViewById(R.id.Card_menu);

                // The URL is kept on the card as a tag, so the shared listener reads it from the
                // clicked view instead of from the loop variable.
                Card_menu.setTag(R.id.counter_type_key, "" + url);

                Card_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentWebDoc = new Intent();
                        intentWebDoc.setClass(DocActivity.this, WebDoc.class);


                        intentWebDoc.putExtra("URL", v.getTag(R.id.counter_type_key).toString());
                        // The title is read back from the clicked card's own text view.
                        intentWebDoc.putExtra("Title", ((TextView) v.findViewById(R.id.txtTitle)).getText().toString());
                        startActivity(intentWebDoc);
                    }
                });
                Menu_List.addView(vi);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }
}
