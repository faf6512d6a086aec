/*
 * Serves as the shared base for card lists in a RecyclerView: subclasses fill the protected items
 * list, supply a card layout through getLayoutId and bind each card themselves, while this class
 * inflates the card and wraps it in a holder.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class CardAdapter<T extends CardItem> extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    protected ArrayList<T> items = new ArrayList<>();
    protected Context context;

    protected CardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {

        // The layout's root must be a CardView or this cast fails; inflating with attachToRoot
        // false lets the RecyclerView attach the card itself.
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(getLayoutId(), parent, false);

        return new CardViewHolder(cardView);
    }

    protected abstract int getLayoutId();

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }



    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public CardViewHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }

    }
}
