/*
 * Backs a searchable, sortable list of contacts and builds one row view for each shown contact.
 * The adapter holds two lists: the full list given to the constructor and the list currently
 * shown, and every count, item and row lookup reads the shown list. Text sent to the filter runs
 * through ContactFilter, which calls filterContacts to build a narrowed copy, then swaps it in as
 * the shown list and notifies observers. While a filter has narrowed the list, getView also prints
 * which field of the contact matched. sortContacts reorders the shown list in place.
 */
package at.gallavel.emerec.mobile.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ContactsListAdapter extends BaseAdapter implements Filterable {

    /*Context*/
    private Context context;

    /*Contact filter*/
    private ContactFilter filter;

    /*Lists of all contacts and of the visible/filtered contacts*/
    private ArrayList<ContactInfo> allContacts, visibleContacts;

    /*Search text*/
    private String searchText;


    /**
     * Both lists start as the same reference, so until a non-empty filter result is published,
     * sorting the shown list also reorders the full list.
     */
    public ContactsListAdapter(Context context, ArrayList<ContactInfo> contacts) {
        this.context = context;
        allContacts = contacts;
        visibleContacts = contacts;
    }

    /* Method to keep only the contacts in which any field or the full name contains the search phrase */
    private ArrayList<ContactInfo> filterContacts(String searchPhrase) {
        // Works on a copy of the full list, so removals through the iterator leave allContacts
        // untouched; the result keeps the matching contacts in their existing order.
        ArrayList<ContactInfo> filteredMemberList = new ArrayList<ContactInfo>(allContacts);
        Iterator iterator = filteredMemberList.iterator();
        while (iterator.hasNext()) {
            boolean validPhrase = false;
            ContactInfo contactInfo = (ContactInfo) iterator.next();
            // Every declared field of the contact's runtime class is checked reflectively,
            // including non-String ones through their toString text; matching ignores case because
            // both sides are uppercased.
            Field[] fields = contactInfo.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Lets field.get read private fields, which would otherwise throw
                // IllegalAccessException.
                field.setAccessible(true);
                try {
                    if (field.get(contactInfo) != null && field.get(contactInfo).toString().toUpperCase().contains(searchPhrase.toUpperCase())) {
                        validPhrase = true;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // The joined full name is tested on its own because a phrase such as "ANN MA",
            // spanning the end of the first name and the start of the surname, matches no single
            // field.
            if ((contactInfo.getFirstname().toUpperCase() + " " + contactInfo.getSurname().toUpperCase()).contains(searchPhrase.toUpperCase())) {
                validPhrase = true;
            }
            // A contact is dropped only when neither any field nor the full name contained the
            // phrase.
            if (!validPhrase) {
                iterator.remove();
            }
        }
        return filteredMemberList;
    }

    @Override
    public int getCount() {
        return visibleContacts.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so repeated getFilter calls share one ContactFilter.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the shown list, so the same contact gets a different id after
        // filtering or sorting.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* Reuse the recycled view or inflate a new one */
        View view;
        // Reuses a recycled row when one is supplied; inflating with parent and false applies the
        // parent's layout params without attaching the row.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.contact_list_view_item, parent, false);
        } else {
            view = convertView;
        }
        /* Extract the elements of the list's view */
        ContactInfo contact = (ContactInfo) getItem(position);
        TextView nameView = view.findViewById(R.id.name_view);
        TextView telView = view.findViewById(R.id.tel_view);
        TextView emailView = view.findViewById(R.id.email_view);
        TextView streetView = view.findViewById(R.id.address_view);
        TextView plzView = view.findViewById(R.id.zip_code_view);
        TextView professionView = view.findViewById(R.id.profession_view);
        TextView organisationView = view.findViewById(R.id.organisation_view);
        TextView addition1View = view.findViewById(R.id.addition1_view);
        TextView addition2View = view.findViewById(R.id.addition2_view);
        TextView addition3View = view.findViewById(R.id.addition3_view);
        TextView addition4View = view.findViewById(R.id.addition4_view);
        TextView addition5View = view.findViewById(R.id.addition5_view);
        TextView searchResultView = view.findViewById(R.id.search_result);

        // Cleared first because a recycled row may still show the match line of the contact it
        // held before.
        searchResultView.setText("");

        /* Create the strings of the elements*/
        if (contact.getTitle() != null) {
            // trim removes the leading or trailing space left by an empty title, first name or
            // surname.
            nameView.setText((contact.getTitle() + " " + contact.getFirstname() + " " + contact.getSurname()).trim());
        } else {
            nameView.setText((contact.getFirstname() + " " + contact.getSurname()).trim());
        }
        // Only one number is shown: the first non-empty one in the order phone, mobile, business
        // phone, business mobile; if all are null or empty, a localized placeholder string is
        // used.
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

        /* Search if the filter matches any field and show it if found */
        if (allContacts.size() > visibleContacts.size()) {
            Field[] searchFields = contact.getClass().getDeclaredFields();
            for (Field oneField : searchFields) {
                oneField.setAccessible(true);
                try {
                    // searchText is the last non-empty constraint, uppercased by ContactFilter.
                    // The loop does not stop at a hit, so when several fields match, the line
                    // shows the last matching field in declaration order, as "<field name>:
                    // <value>".
                    if (oneField.get(contact) != null && oneField.get(contact).toString().toUpperCase().contains(searchText.toUpperCase())) {
                        searchResultView.setText(oneField.getName() + ": " + oneField.get(contact).toString());
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        /* Show a field only if it is chosen and has data, otherwise hide it */
        String[] contactFields = context.getResources().getStringArray(R.array.contactFields);
        // Each optional line is shown only when its label is in the chosen list and the value is
        // non-empty. Labels are matched by position in the contactFields array: index 0 email, 1
        // street, 2 zip code, 3 profession, 4 organisation, 5 to 9 the five additions.
        ArrayList<String> chosenFields = AppPreferences.getTestSet(context);

        if (chosenFields.contains(contactFields[0]) && contact.getEMail() != null && !contact.getEMail().isEmpty()) {
            emailView.setText(contact.getEMail());
            emailView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so hidden lines take no space and a recycled row never
            // keeps an earlier contact's text visible.
            emailView.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[1]) && contact.getStreet() != null && !contact.getStreet().isEmpty()) {
            // Street and house number are joined with a space; only the street is checked for
            // content.
            streetView.setText(contact.getStreet() + " " + contact.getNumber());
            streetView.setVisibility(View.VISIBLE);
        } else {
            streetView.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[2]) && contact.getPlz() != null && !contact.getPlz().isEmpty()) {
            // Shown as zip code, a comma and the municipality, for example "1234, Town".
            plzView.setText(contact.getPlz() + ", " + contact.getMunicipal());
            plzView.setVisibility(View.VISIBLE);
        } else {
            plzView.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[3]) && contact.getProfession() != null && !contact.getProfession().isEmpty()) {
            professionView.setText(contact.getProfession());
            professionView.setVisibility(View.VISIBLE);
        } else {
            professionView.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[4]) && contact.getOrganisation() != null && !contact.getOrganisation().isEmpty()) {
            organisationView.setText(contact.getOrganisation());
            organisationView.setVisibility(View.VISIBLE);
        } else {
            organisationView.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[5]) && contact.getAddition1() != null && !contact.getAddition1().isEmpty()) {
            addition1View.setText(contact.getAddition1());
            addition1View.setVisibility(View.VISIBLE);
        } else {
            addition1View.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[6]) && contact.getAddition2() != null && !contact.getAddition2().isEmpty()) {
            addition2View.setText(contact.getAddition2());
            addition2View.setVisibility(View.VISIBLE);
        } else {
            addition2View.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[7]) && contact.getAddition3() != null && !contact.getAddition3().isEmpty()) {
            addition3View.setText(contact.getAddition3());
            addition3View.setVisibility(View.VISIBLE);
        } else {
            addition3View.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[8]) && contact.getAddition4() != null && !contact.getAddition4().isEmpty()) {
            addition4View.setText(contact.getAddition4());
            addition4View.setVisibility(View.VISIBLE);
        } else {
            addition4View.setVisibility(View.GONE);
        }

        if (chosenFields.contains(contactFields[9]) && contact.getAddition5() != null && !contact.getAddition5().isEmpty()) {
            addition5View.setText(contact.getAddition5());
            addition5View.setVisibility(View.VISIBLE);
        } else {
            addition5View.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * sorter and direction are ids of the chosen radio buttons. radio_firstName sorts by first
     * name and any other id by surname, both ignoring case; radio_desc reverses the ascending
     * result, and any other id keeps it. A later filter result follows the order of allContacts,
     * which shares this order only while both fields point at the same list.
     */
    public void sortContacts(int sorter, int direction) {
        if (sorter == R.id.radio_firstName) {
            Collections.sort(visibleContacts, (first, second) -> {
                return first.getFirstname().compareToIgnoreCase(second.getFirstname());
            });
        } else {
            Collections.sort(visibleContacts, (first, second) -> {
                return first.getSurname().compareToIgnoreCase(second.getSurname());
            });
        }
        if (direction == R.id.radio_desc) {
            Collections.reverse(visibleContacts);
        }
        notifyDataSetChanged();
    }

    /* Adapter's filter setup */
    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread under Filter; it builds the result without touching
            // visibleContacts, which publishResults replaces afterwards.
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList<ContactInfo> filterResultsData = filterContacts(constraint.toString().toUpperCase());
                // Kept for the match line in getView; an empty or null constraint leaves the
                // previous value in place.
                searchText = constraint.toString().toUpperCase();
                filterResults.count = filterResultsData.size();
                filterResults.values = filterResultsData;
            } else {
                // An empty or null constraint restores the full list itself, not a copy.
                filterResults.count = allContacts.size();
                filterResults.values = allContacts;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list on the UI thread; the cast holds because performFiltering
            // only stores ArrayList<ContactInfo> values.
            visibleContacts = (ArrayList<ContactInfo>) results.values;
            notifyDataSetChanged();
        }
    }
}
