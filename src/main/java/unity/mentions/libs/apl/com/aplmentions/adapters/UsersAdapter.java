package unity.mentions.libs.apl.com.aplmentions.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import unity.mentions.libs.apl.com.aplmentions.R;
import unity.mentions.libs.apl.com.aplmentions.models.User;
import unity.mentions.libs.apl.com.aplmentions.utils.ViewUtils;

/**
 * Adapter to handle with mentions.
 */
public class UsersAdapter extends RecyclerArrayAdapter<User, UsersAdapter.UserViewHolder> {


    /**
     * Caches the name TextView lookup so each bind avoids a fresh findViewById.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

         UserViewHolder(View itemView) {
            super(itemView);

            name = (TextView) ViewUtils.findViewById(itemView, R.id.user_full_name);
        }
    }

    private final Context context;
    /**
     * Created once from mentions_default_color and reused for every highlighted row.
     */
    private final ForegroundColorSpan colorSpan;
    /**
     * Stored lower-cased by setCurrentQuery so it can be compared with lower-cased nicknames.
     */
    private String currentQuery;

    public UsersAdapter(Context context) {
        this.context = context;

        int color = ContextCompat.getColor(context, R.color.mentions_default_color);
        colorSpan = new ForegroundColorSpan(color);
    }

    /**
     * Highlights user query.
     *
     * @param spannable The text to be highlighted
     */
    private void highlightSearchQueryInUserName(CharSequence spannable) {
        if (StringUtils.isNotBlank(currentQuery)) {
            // Both the name and the query are lower-cased with Locale.US, so the match ignores
            // case. For example, nickname "JohnDoe" and query "doe" give index 4 and a span over
            // 4..7. Only the first match is coloured.
            int spanStart = spannable.toString().toLowerCase(Locale.US).indexOf(currentQuery);

            if (spanStart != -1) {
                // The query text
                ((Spannable) spannable).setSpan(colorSpan, spanStart, spanStart + currentQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        User user = getItem(position);
        if (user != null && StringUtils.isNotBlank(user.getNickname())) {
            // SPANNABLE makes getText return a Spannable, which the cast in
            // highlightSearchQueryInUserName needs.
            holder.name.setText(user.getNickname(), TextView.BufferType.SPANNABLE);

            highlightSearchQueryInUserName(holder.name.getText());
        } else {
            // A null user or a blank nickname clears the row, so a recycled view does not keep an
            // earlier name.
            holder.name.setText("");
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * A blank or null query is ignored, which leaves the previous query in effect for
     * highlighting.
     */
    public void setCurrentQuery(String currentQuery) {
        if (StringUtils.isNotBlank(currentQuery)) {
            this.currentQuery = currentQuery.toLowerCase(Locale.US);
        }
    }
}
