/*
 * Binds attendance responses into list rows: each row shows a composed display name, a countdown
 * to the estimated arrival and an icon tinted by response state. ListAdapter compares each
 * submitted list with the current one on a background thread, using the callback given to the
 * constructor, so rows keyed by user id are updated in place. The row view type is the raw
 * response state, which lets the fragment's spacing decoration find where one state group ends and
 * the next begins.
 */
package at.gallavel.emerec.feed.attendance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model.MobileUserStatus;
import at.gallavel.emerec.mobile.model.ResponseState;
import at.gallavel.emerec.mobile.view.RelativeTimeTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class ResponseAdapter extends ListAdapter<MobileUserStatus, ResponseAdapter.ResponseViewHolder> {
    /**
     * One instance serves every bind. The pattern matches a literal Z suffix rather than parsing a
     * zone, so the UTC zone set in the constructor is what makes timestamps read as UTC instead of
     * device-local time.
     */
    private final SimpleDateFormat formatter;

    public ResponseAdapter() {
        super(new DiffUtil.ItemCallback<MobileUserStatus>() {
            @Override
            public boolean areItemsTheSame(MobileUserStatus oldItem, MobileUserStatus newItem) {
                // Identity is the user id, so a new state or name for the same user shows as a
                // change of that row rather than a removal plus an insertion.
                return oldItem.getMobileUserId() == newItem.getMobileUserId();
            }

            @Override
            public boolean areContentsTheSame(MobileUserStatus oldItem, MobileUserStatus newItem) {
                return oldItem.equals(newItem);
            }
        });
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter = f;
    }

    @Override
    public void onBindViewHolder(@NonNull ResponseViewHolder holder, int position) {
        MobileUserStatus item = getItem(position);

        // The name is last then first, wrapped by an optional prefix and suffix: prefix P, last L,
        // first F and suffix S give "P L F S", and an empty part adds no extra space.
        String name = item.getLastName() + " " + item.getFirstName();

        if (!item.getPrefix().isEmpty()) {
            name = item.getPrefix() + " " + name;
        }

        if (!item.getSuffix().isEmpty()) {
            name = name + " " + item.getSuffix();
        }

        holder.getNameView().setText(name);
        String estimatedArrival = item.getEstimatedArrival();
        long targetTime;
        try {
            // A missing arrival gives target time 0. A malformed string sends the ParseException
            // itself out of the bind through rethrow.
            targetTime = estimatedArrival != null ? formatter.parse(estimatedArrival).getTime() : 0;
        } catch (ParseException e) {
            throw rethrow(e);
        }
        holder.getArriveInView().setTargetTime(targetTime);

        // States that map to no enum value, and states outside the three handled cases, get
        // resource id 0 and a transparent tint.
        ResponseState rs = ResponseState.fromOrdinal(item.getResponseState());

        final Pair<Integer, ColorStateList> icon;
        Context context = holder.getIconView().getContext();
        if (rs != null) {
            switch(rs) {
                case COMING:
                    icon = TuplesKt.to(R.drawable.ic_response_status_accepted,
                            ContextCompat.getColorStateList(context, R.color.positive_green));
                    break;
                case COMING_LATER:
                    icon = TuplesKt.to(R.drawable.ic_response_status_later,
                            ContextCompat.getColorStateList(context, R.color.neutral_yellow));
                    break;
                case NOT_COMING:
                    icon = TuplesKt.to(R.drawable.ic_response_status_declined,
                            ContextCompat.getColorStateList(context, R.color.negative_red));
                    break;
                default:
                    icon = TuplesKt.to(0, ColorStateList.valueOf(Color.TRANSPARENT));
                    break;
            }
        } else {
            icon = TuplesKt.to(0, ColorStateList.valueOf(Color.TRANSPARENT));
        }

        holder.getIconView().setImageResource(icon.component1());
        holder.getIconView().setImageTintList(icon.component2());
        holder.itemView.setTag(item.getResponseState());
    }

    @NonNull
    @Override
    public ResponseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(R.layout.item_operation_response, parent, false);
        return new ResponseViewHolder(view);
    }

    /**
     * Returns the raw state, so view types differ exactly where states differ. The inflated layout
     * does not depend on it; the fragment's spacing decoration compares neighbouring types.
     */
    @Override
    public int getItemViewType(int position) {
        MobileUserStatus status = getItem(position);
        return status.getResponseState();
    }

    // Rethrows the given exception unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need no throws clause,
        // and writing throw rethrow(e) tells the compiler that the branch ends.
        throw (T) thrown;
    }

    /**
     * Finds the three child views once at creation, so binds do not repeat the lookups.
     */
    public static final class ResponseViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final RelativeTimeTextView arriveInView;
        private final ImageView iconView;

        public ResponseViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.name);
            this.arriveInView = itemView.findViewById(R.id.arrive_in);
            this.iconView = itemView.findViewById(R.id.icon);
        }

        public final RelativeTimeTextView getArriveInView() {
            return arriveInView;
        }

        public final ImageView getIconView() {
            return iconView;
        }

        public final TextView getNameView() {
            return nameView;
        }
    }
}
