package unity.mentions.libs.apl.com.aplmentions.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list of items; changes to the list notify the view.
 */
public abstract class RecyclerArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final List<T> items = new ArrayList<>();

    /**
     * Returns null for a position outside the list, e.g. RecyclerView.NO_POSITION.
     */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addAll(Collection<T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
