/*
 * Lets a horizontal swipe delete a card row. The callback accepts only left and right swipes and
 * refuses drag-to-move, then passes the swiped row's position to the adapter's removeCard.
 */
package R;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rentalix.CardAdapter;

/**
 * A swipe to either side removes that card.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final CardAdapter adapter;

    public SwipeCallback(CardAdapter adapter) {
        // The drag flags are 0, so rows never reorder. Both swipe directions end in the same
        // removal.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.removeCard(viewHolder.itemView.getContext(), viewHolder.getAdapterPosition());
    }
}
