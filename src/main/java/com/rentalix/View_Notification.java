/*
 * Shows a list of cards, loaded from storage under the key "cards", in a RecyclerView beneath a
 * toolbar that holds a notification badge, a settings entry and a back entry. onCreate wires the
 * toolbar and sets an item animator whose completion callback refreshes the badge, then loads the
 * cards and builds the adapter. onResume refreshes the badge again. The badge text and visibility
 * come from erkc.getNotificationCount(), read fresh each time, so both finished item animations
 * and returns to the screen redraw it through the same steps.
 */
package com.rentalix;

import R.SwipeCallback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class View_Notification extends Activity 
{
    private RecyclerView recyclerView;
    private ArrayList<String[]> cardList;
    private Menu optionsMenu;
    
    /**
     * Builds the adapter over cardList and attaches an ItemTouchHelper driven by SwipeCallback,
     * which holds the same adapter so swipe gestures reach it. cardList must already be loaded,
     * which onCreate ensures by calling loadCards first.
     */
    private void setupAdapter() 
	{
		CardAdapter ca = new CardAdapter(cardList);
		recyclerView.setAdapter(ca);
        SwipeCallback swipeCallback = new SwipeCallback(ca);
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
	}

	private void loadCards() 
	{
		// Replaces cardList with the list erkc.readList returns for the "cards" key, where each
		// entry is a String array.
		cardList = erkc.readList(this, "cards");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.view_notification);
        
    
		Toolbar toolbar = findViewById(R.id.toolbar);
		MenuItem notification = toolbar.getMenu().findItem(R.id.notification_button);
		optionsMenu = toolbar.getMenu();
		View alertIcon = notification.getActionView();
		TextView notifCount = alertIcon.findViewById(R.id.alertcount);
		
        // A count of zero or below hides the badge with INVISIBLE, which keeps its space in the
        // toolbar layout, while a count of 3 shows "3".
        if (erkc.getNotificationCount() > 0)
		{
            notifCount.setText(String.valueOf(erkc.getNotificationCount()));
		}
		
		else
		{
			notifCount.setVisibility(View.INVISIBLE);
		}

		alertIcon.setOnClickListener(
			new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{

				}
			}
		);

		toolbar.setOnMenuItemClickListener(
			new Toolbar.OnMenuItemClickListener() 
			{
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					// Both handled items return true, and so does any other id, so the toolbar
					// treats every menu click as consumed.
					switch (item.getItemId())
					{
						
						case R.id.settings:
						Intent intent = new Intent();
						intent.setClass(View_Notification.this, setting.class);
						startActivity(intent);
						return true;

						case R.id.ic_action_previous_item:
                        // Result code 100 goes back to the activity that started this one, before
                        // finish closes this screen.
                        setResult(100);
                        finish();

                        return true;
				}	
					return true;
				}
			}
		);
	

		
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
		itemAnimator.setAddDuration(500);
        itemAnimator.setRemoveDuration(500);
		recyclerView.setItemAnimator(itemAnimator);
		
		recyclerView.setItemAnimator(new DefaultItemAnimator()
		{
				// Refresh the notification badge once an item animation is done.
				@Override
				public void onAnimationFinished(RecyclerView.ViewHolder viewHolder)
				{
					Toolbar toolbar = findViewById(R.id.toolbar);
					MenuItem notification = toolbar.getMenu().findItem(R.id.notification_button);
					View alertIcon = notification.getActionView();
					TextView notifCount = alertIcon.findViewById(R.id.alertcount);

					// Unlike onCreate, this branch also sets VISIBLE, because an earlier pass may
					// have hidden the badge and a later count above zero must show it again.
					if (erkc.getNotificationCount() > 0)
					{
						notifCount.setText(String.valueOf(erkc.getNotificationCount()));
						notifCount.setVisibility(View.VISIBLE);
					}
					else
					{
						notifCount.setVisibility(View.INVISIBLE);
					}
					
					notifCount.refreshDrawableState();
					alertIcon.refreshDrawableState();
				}
		});
		// the badge animator replaces the one above, so it takes the same durations
		recyclerView.getItemAnimator().setAddDuration(500);
		recyclerView.getItemAnimator().setRemoveDuration(500);

        // The cards must be loaded before setupAdapter runs, because the adapter is built from
        // cardList.
        loadCards(); 
        setupAdapter();
    }

	@Override
	protected void onResume() 
	{
		
			// Repeats the badge lookup and update from the animator callback each time the
			// activity returns to the foreground, before calling super.onResume.
			Toolbar toolbar = findViewById(R.id.toolbar);
			MenuItem notification = toolbar.getMenu().findItem(R.id.notification_button);
			View alertIcon = notification.getActionView();
			TextView notifCount = alertIcon.findViewById(R.id.alertcount);
			

			if (erkc.getNotificationCount() > 0)
			{
				notifCount.setText(String.valueOf(erkc.getNotificationCount()));
				notifCount.setVisibility(View.VISIBLE);
			}

			else
			{
				notifCount.setVisibility(View.INVISIBLE);
			}
		
			notifCount.refreshDrawableState();
			alertIcon.refreshDrawableState();
		super.onResume();
	}


}
