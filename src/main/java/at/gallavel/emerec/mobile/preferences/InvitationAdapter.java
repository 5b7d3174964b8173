/*
 * RecyclerView adapter that shows each organisation invitation from the given list as a row with
 * the organisation name and a delete icon. Each view holder wires its icon to the adapter's
 * listener, passing the clicked view and the row's current adapter position. The adapter never
 * removes items itself. The list is kept as passed and read on every bind and count, so changes
 * made by the listener's owner appear once the adapter is notified.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.OrgInvitation;

import java.util.List;

public final class InvitationAdapter extends RecyclerView.Adapter<InvitationAdapter.InvitationViewHolder> {
    private final List<OrgInvitation> invitations;
    private final Context context;
    /**
     * Optional. Delete taps do nothing while it is null.
     */
    private OnInvitationDeleteListener listener;

    public final class InvitationViewHolder extends RecyclerView.ViewHolder {
        private TextView orgName;
        private ImageView deleteButton;

        public InvitationViewHolder(View view) {
            super(view);
            orgName = (TextView) view.findViewById(R.id.orgName);
            deleteButton = (ImageView) view.findViewById(R.id.deleteInviteBtn);
            if (deleteButton != null)
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clicked) {
                        // Read at click time, so a listener set after the rows were created still
                        // receives taps.
                        OnInvitationDeleteListener current = listener;
                        if (current != null) {
                            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the
                            // row is being removed or a layout is pending, and that value is
                            // passed on unchanged.
                            current.onInvitationDelete(clicked, getAdapterPosition());
                        }
                    }
                });
        }

        public final TextView getOrgNameView() {
            return orgName;
        }
    }

    public void onBindViewHolder(InvitationViewHolder holder, int position) {
        TextView orgNameView = holder.getOrgNameView();
        // The position comes from RecyclerView and stays below getItemCount, so get does not go
        // out of range on an unchanged list.
        if (orgNameView != null) orgNameView.setText(invitations.get(position).getOrgName());
    }

    public InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, as RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_accepted_invite, parent, false);
        return new InvitationViewHolder(view);
    }

    public final void setListener(OnInvitationDeleteListener listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return invitations.size();
    }

    public interface OnInvitationDeleteListener {
        void onInvitationDelete(View v, int position);
    }

    /**
     * The context is used only to get a LayoutInflater for new rows.
     */
    public InvitationAdapter(List<OrgInvitation> mInvitationList, Context mContext) {
        super();
        invitations = mInvitationList;
        context = mContext;
    }

}
