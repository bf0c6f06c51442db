/*
 * Binds a list of two-string card arrays to rows that show both strings in one text view. The
 * adapter keeps the caller's list itself, so removals made here change that same list. removeCard
 * keeps the list, the stored copy and the visible rows in step.
 */
package com.rentalix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows the stored notification cards (title and text) in the list of View_Notification.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

    /**
     * Each entry is read at indexes 0 and 1, so every array needs at least two strings.
     */
    private final ArrayList<String[]> cards;

    public CardAdapter(ArrayList<String[]> cards) {
        this.cards = cards;
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView txtTitle;

        CardHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.doc_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        // The first and second strings of the card are joined with a line break, so one view holds
        // both lines.
        holder.txtTitle.setText(cards.get(position)[0] + "\n" + cards.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    // убрать карточку из списка и из хранилища
    public void removeCard(Context context, int position) {
        cards.remove(position);
        // The whole remaining list is rewritten under the "cards" key, not just the removed entry.
        erkc.writeList(context, "cards", cards);
        notifyItemRemoved(position);
    }
}
