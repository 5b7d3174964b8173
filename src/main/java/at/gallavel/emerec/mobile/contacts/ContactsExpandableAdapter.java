package at.gallavel.emerec.mobile.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.ContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows contacts under group titles. Positions index groupTitles, and each title is also the key
 * of that group's children in childrenByGroup.
 */
public class ContactsExpandableAdapter extends BaseExpandableListAdapter {

    /*Context*/
    private Context context;

    /*Map to store the children of each group of the ExpandableListView*/
    private Map<String, List<ContactInfo>> childrenByGroup;

    /*ArrayList to store the title of each group of the ExpandableListView*/
    private ArrayList<String> groupTitles;

    /*Constructor of the class*/
    public ContactsExpandableAdapter(Context context, Map<String, List<ContactInfo>> children, ArrayList<String> groupTitles) {
        // Both collections are kept by reference, not copied, so later changes made by the caller
        // are seen by the adapter.
        this.context = context;
        this.childrenByGroup = children;
        this.groupTitles = groupTitles;
    }

    /*Method to get a specified child at the specified group and child positions*/
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String group = this.groupTitles.get(groupPosition);
        // Every title must be a key in the map; a missing key yields null here and the call
        // throws.
        return this.childrenByGroup.get(group).get(childPosition);
    }

    /*Method to get the child ID by providing the group and the child positions*/
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within one group only, so different groups repeat the same ids;
        // hasStableIds accordingly reports false.
        return childPosition;
    }

    /*Method to get the child's view */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContactInfo contact = (ContactInfo) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates only when no recycled row is passed; a recycled row has its name and number
            // rewritten below.
            convertView = inflater.inflate(R.layout.contact_list_view_item, null);
        }
        TextView nameView = convertView.findViewById(R.id.name_view);
        nameView.setText(contact.getFirstname() + " " + contact.getSurname());

        TextView telView = convertView.findViewById(R.id.tel_view);
        // The first non-empty number wins, in the order tel, mobile, business tel, business
        // mobile; empty strings count as missing.
        if (contact.getTel() != null && !contact.getTel().isEmpty()) {
            telView.setText("Tel.: " + contact.getTel());
        } else if (contact.getMobile() != null && !contact.getMobile().isEmpty()) {
            telView.setText("Mobile.: " + contact.getMobile());
        } else if (contact.getTelBusiness() != null && !contact.getTelBusiness().isEmpty()) {
            telView.setText("Business Tel.: " + contact.getTelBusiness());
        } else if (contact.getMobileBusiness() != null && !contact.getMobileBusiness().isEmpty()) {
            telView.setText("Business Mobile.: " + contact.getMobileBusiness());
        } else {
            telView.setText(context.getString(R.string.contact_number_unknown));
        }
        return convertView;
    }

    /*Method to get the number of children in the specified group*/
    @Override
    public int getChildrenCount(int groupPosition) {
        String group = this.groupTitles.get(groupPosition);
        // Same rule as getChild: the title at this position must be a key in the map.
        return this.childrenByGroup.get(group).size();
    }

    /*Method to get the group title by providing its position*/
    @Override
    public Object getGroup(int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    /*Method to get the number of groups in the list*/
    @Override
    public int getGroupCount() {
        // This counts map entries while group positions index groupTitles, so both must hold the
        // same groups. For example, three keys with only two titles leads to a request for
        // position 2 that getGroup cannot serve.
        return this.childrenByGroup.size();
    }

    /*Method to get the group ID. In our case is its position*/
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /*Method to get the group view */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }
        TextView textView = convertView.findViewById(R.id.group_title);
        textView.setText(groupTitle);
        return convertView;
    }

    /*Method to tell whether the adapter has stable IDs*/
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /*Method to indicate whether a child is selectable in the specified position*/
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
