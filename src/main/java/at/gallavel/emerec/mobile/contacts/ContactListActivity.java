/*
 * Lists the user's contacts, fetched from the server and cached locally, as a swipeable flat list
 * or grouped by profession or organisation. onCreate puts a progress bar in placeHolder and starts
 * loadContactsRemote. A non-empty result is cached and shown; an empty result or an error falls
 * back to the local ContactStore. placeHolder holds one view at a time (the progress bar, the flat
 * list or the grouped list), and each switch clears it first. Sort order, grouping and visible
 * fields are kept in AppPreferences, and the sort and grouping choices are also sent through
 * StartupSync.
 */
package at.gallavel.emerec.mobile.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.ContactStore;
import at.gallavel.emerec.mobile.model.Setting;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.navigation.StartupSync;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactListActivity extends AppCompatActivity {
    /**
     * Mixes the sort key and the sort direction; the constant names are what is stored in
     * preferences and read back with valueOf.
     */
    public enum SortOption {FIRSTNAME, LASTNAME, ASCENDING, DESCENDING}
    /**
     * Stored by name in preferences and restored in setupListeners before the first load.
     */
    public enum GroupMode {NOTHING, PROFESSION, ORGANISATION}

    private SwipeMenuListView listView;
    private ExpandableListView groupedListView;
    private TextView noContactsView;
    private FrameLayout placeHolder;
    /**
     * Null until a load succeeds; the grouping pipelines use it as their source.
     */
    private ArrayList<ContactInfo> contacts;
    private ContactsListAdapter contactAdapter;
    private ContactsExpandableAdapter groupedAdapter;
    /**
     * Inflated by initSortDialog. saveSortPrefs reads the checked radio buttons from it, so it
     * must exist before any list is shown.
     */
    private View sortDialogView;
    private GroupMode groupMode = GroupMode.NOTHING;
    /**
     * Null until onCreateOptionsMenu runs; before then, showMenuItems does nothing.
     */
    private Menu optionsMenu;
    /**
     * The pending remote load, cancelled in onDestroy.
     */
    private Subscription contactsSubscription;

    /**
     * Names a group after its first member's profession. All members of a group share one key, so
     * the first member stands for all of them. Members with no profession were grouped under a
     * null key and get the unknown label here.
     */
    private String professionOf(List<ContactInfo> list) {
        return (list.get(0).getProfession() != null && !list.get(0).getProfession().isEmpty())
                ? list.get(0).getProfession()
                : getString(R.string.contact_number_unknown);
    }

    /**
     * Same as professionOf, keyed by organisation instead.
     */
    private String organisationOf(List<ContactInfo> list) {
        return (list.get(0).getOrganisation() != null && !list.get(0).getOrganisation().isEmpty())
                ? list.get(0).getOrganisation()
                : getString(R.string.contact_number_unknown);
    }

    /**
     * Each row gets one green call item; the spaces around the title widen the swipe button.
     */
    private void createSwipeMenu(SwipeMenu menu) {
        SwipeMenuItem callItem = new SwipeMenuItem(getApplicationContext());

        callItem.setBackground(R.color.positive_green);
        callItem.setIcon(R.drawable.ic_phone_black_24dp);
        callItem.setTitle("    " + getString(R.string.contact_call_title) + "    ");
        callItem.setTitleColor(Color.WHITE);
        callItem.setTitleSize(14);

        menu.addMenuItem(callItem);
    }

    private boolean onSwipeMenuItemClick(int position, SwipeMenu menu, int index) {
        // The position indexes contactAdapter, since the swipe menu exists only on the flat list.
        final String number = phoneNumberOf((ContactInfo)contactAdapter.getItem(position));

        // phoneNumberOf returns an empty string when all four numbers are missing.
        if(number.isEmpty()) {
            Snackbar.make(findViewById(R.id.linearLayout_ContactList), getString(R.string.contact_number_unknown_message), Snackbar.LENGTH_LONG).show();

            return false;
        } else {
            callNumber(number);

            return true;
        }
    }

    private void onContactClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        // The item is taken from the adapter at the tapped position and passed whole as a
        // serializable extra, under the key ContactDetailActivity reads.
        ContactInfo data = (ContactInfo)parent.getItemAtPosition(position);

        intent.putExtra("contact_extra", data);
        startActivity(intent);
    }

    private boolean onGroupChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        // The grouped list resolves its child through groupedAdapter, then opens the same detail
        // screen as the flat list.
        final ContactInfo contactInfo = (ContactInfo)groupedAdapter.getChild(groupPosition, childPosition);

        intent.putExtra("contact_extra", contactInfo);
        startActivity(intent);

        return true;
    }

    private boolean onFieldsMenuItemClick(MenuItem item) {
        showFieldsDialog();

        return true;
    }

    private boolean onGroupMenuItemClick(MenuItem item) {
        showGroupDialog();

        return true;
    }

    private void onSearchClick(View v) {
        showFlatList();
    }

    private boolean onSortMenuItemClick(MenuItem item) {
        // The dialog view is re-inflated each time, so its radio buttons start from the stored
        // preferences.
        initSortDialog();
        showSortDialog();

        return true;
    }

    private void saveFields(final ArrayList<String> newFields, DialogInterface dialog, int which) {
        // The checked fields are stored only now, on OK; the adapter is then told to redraw its
        // rows.
        AppPreferences.setTestSet(this, newFields);
        contactAdapter.notifyDataSetChanged();
    }

    private void onGroupNoneSelected(BottomSheetDialog dialog, View view) {
        dialog.cancel();
        // The flat list ignores grouping; the mode is still stored and synced so it is restored on
        // the next start.
        groupMode = GroupMode.NOTHING;
        showFlatList();
        saveGrouping();
    }

    private void onGroupProfessionSelected(BottomSheetDialog dialog, View view) {
        dialog.cancel();
        groupMode = GroupMode.PROFESSION;
        // The field is set first so that saveGrouping and later refreshList calls see the same
        // mode that is applied here.
        applyGrouping(groupMode);
        saveGrouping();
    }

    private void onGroupOrganisationSelected(BottomSheetDialog dialog, View view) {
        dialog.cancel();
        groupMode = GroupMode.ORGANISATION;
        applyGrouping(groupMode);
        saveGrouping();
    }

    private void onSortConfirmed(DialogInterface dialog, int which) {
        // refreshList ends in saveSortPrefs, which sorts and writes the dialog's choices to
        // preferences; only after that does saveSortSettings upload those stored values.
        refreshList();
        saveSortSettings();
    }

    /**
     * Fallback path: reads the cached contacts synchronously on the calling thread, which is the
     * main thread when called from the subscriber callbacks.
     */
    private void loadContactsLocal() {
        ContactStore store = new ContactStore(this);

        store.open();

        final ArrayList<ContactInfo> contacts = store.getContacts();

        store.close();

        // A null or empty cache shows the empty-state text instead of a list.
        if(contacts == null || contacts.size() == 0)
            showEmptyState();
        else {
            showMenuItems();
            this.contacts = contacts;
            contactAdapter = new ContactsListAdapter(this, this.contacts);
            refreshList();
        }
    }

    private void showContacts(List<ContactInfo> result) {
        if(result.size() > 0) {
            showMenuItems();
            contacts = new ArrayList<>(result);
            // Server data is written to the local store so that loadContactsLocal can show it when
            // a later request fails.
            cacheContacts(result);
            contactAdapter = new ContactsListAdapter(this, contacts);
            refreshList();
        } else
            showEmptyState();
    }

    private void loadContactsRemote() {
        String apiBaseUrl = AppConfig.getApiUrl(this);
        EmerecApi apiService = RetrofitFactory.instance
                .createRetrofit(this, apiBaseUrl)
                .create(EmerecApi.class);

        contactsSubscription = apiService.getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<ContactInfo[]>() {
                    @Override
                    public void onSuccess(ContactInfo[] result) {
                        // A null or empty server answer is handled like an error: the cached list
                        // is shown instead.
                        if(result != null && result.length > 0) {
                            ContactListActivity.this.showContacts(Arrays.asList(result));
                        } else {
                            ContactListActivity.this.loadContactsLocal();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                        loadContactsLocal();
                    }
                });
    }

    private void showGroupedContacts(final Map<String, List<ContactInfo>> map) {
        // Group titles are the map's keys, in the map's own iteration order.
        ArrayList<String> titles = new ArrayList(map.keySet());

        groupedAdapter = new ContactsExpandableAdapter(this, map, titles);
        groupedListView.setAdapter(groupedAdapter);

        // applyGrouping cleared placeHolder beforehand, so the grouped list is its only child.
        placeHolder.addView(groupedListView);
    }

    private void initSortDialog() {
        sortDialogView = getLayoutInflater()
                .inflate(R.layout.dialog_sort_menu, null);

        final RadioButton firstName = sortDialogView.findViewById(R.id.radio_firstName);
        final RadioButton surName = sortDialogView.findViewById(R.id.radio_surName);
        final RadioButton asc = sortDialogView.findViewById(R.id.radio_asc);
        final RadioButton desc = sortDialogView.findViewById(R.id.radio_desc);
        // Stored names become enum constants again. Any sort value other than FIRSTNAME checks the
        // surname button, and any order other than ASCENDING checks descending.
        SortOption sortOption = SortOption.valueOf(AppPreferences.getContactsSorting(this));
        SortOption orderOption = SortOption.valueOf(AppPreferences.getContactsSortOrder(this));

        if(sortOption == SortOption.FIRSTNAME) {
            firstName.setChecked(true);
        } else {
            surName.setChecked(true);
        }

        if(orderOption == SortOption.ASCENDING) {
            asc.setChecked(true);
        } else {
            desc.setChecked(true);
        }
    }

    private void showFieldsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.contact_filter_settings_fields));

        final String[] fields = getResources().getStringArray(R.array.contactFields);
        boolean[] checked = new boolean[fields.length];
        final ArrayList<String> newFields = AppPreferences.getTestSet(this);

        // Pre-checks each field that is already in the stored set.
        for(int i = 0; i < fields.length; i++) {
            checked[i] = newFields.contains(fields[i]);
        }

        // The listener edits the working copy newFields; nothing is stored unless OK is pressed.
        builder.setMultiChoiceItems(fields, checked, (dialog, which, isChecked) -> {
            if (isChecked) {
                newFields.add(fields[which]);
            } else {
                newFields.remove(fields[which]);
            }
        });
        builder.setPositiveButton(R.string.ok_label, (dialog, which) -> ContactListActivity.this.saveFields(newFields, dialog, which));
        builder.setNegativeButton(R.string.cancel_label, null);

        builder.create().show();
    }

    private void showGroupDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.contact_group_selection_view, null);
        TextView noneView = dialogView.findViewById(R.id.nonSel_textView);
        TextView professionView = dialogView.findViewById(R.id.profSel_textView);
        TextView organisationView = dialogView.findViewById(R.id.orgSel_textView);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        bottomSheetDialog.setContentView(dialogView);

        // The current mode gets the check icon.
        switch (groupMode) {
            case NOTHING:
                setSelectedIcon(noneView);
                break;
            case PROFESSION:
                setSelectedIcon(professionView);
                break;
            case ORGANISATION:
                setSelectedIcon(organisationView);
                break;
        }

        noneView.setOnClickListener((view) -> onGroupNoneSelected(bottomSheetDialog, view));
        professionView.setOnClickListener((view) -> onGroupProfessionSelected(bottomSheetDialog, view));
        organisationView.setOnClickListener((view) -> onGroupOrganisationSelected(bottomSheetDialog, view));

        bottomSheetDialog.show();
    }

    /**
     * Both load paths call this. If the menu does not exist yet, onCreateOptionsMenu shows the
     * items later, once contacts are present.
     */
    private void showMenuItems() {
        if(optionsMenu != null) {
            optionsMenu.findItem(R.id.action_sort).setVisible(true);
            optionsMenu.findItem(R.id.action_group).setVisible(true);
            optionsMenu.findItem(R.id.action_search).setVisible(true);
            optionsMenu.findItem(R.id.action_additional_fields).setVisible(true);
        }
    }

    private void showEmptyState() {
        // Removes the progress bar or any list so that only the empty-state text shows.
        placeHolder.removeAllViews();
        noContactsView.setVisibility(View.VISIBLE);
    }

    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setView(sortDialogView)
                .setTitle(R.string.contact_sort_by_label)
                .setPositiveButton(R.string.ok_label, (dialog, which) -> onSortConfirmed(dialog, which)
                )
                .setNegativeButton(R.string.cancel_label, null)
                .create().show();
    }

    private void saveSortPrefs() {
        // Without a populated adapter there is nothing to sort, and preferences stay unchanged.
        if(contactAdapter == null || contactAdapter.getCount() == 0)
            return;

        final RadioGroup firstLast = sortDialogView.findViewById(R.id.radio_sort_after);
        final RadioGroup ascDesc = sortDialogView.findViewById(R.id.radio_sort_func);

        // The adapter sorts by the checked radio button ids; the same ids are then mapped to enum
        // names and stored.
        contactAdapter.sortContacts(firstLast.getCheckedRadioButtonId(), ascDesc.getCheckedRadioButtonId());

        if(firstLast.getCheckedRadioButtonId() == R.id.radio_firstName) {
            AppPreferences.setContactsSorting(this, SortOption.FIRSTNAME.name());
        } else {
            AppPreferences.setContactsSorting(this, SortOption.LASTNAME.name());
        }

        if(ascDesc.getCheckedRadioButtonId() == R.id.radio_asc) {
            AppPreferences.setContactsSortOrder(this, SortOption.ASCENDING.name());
        } else {
            AppPreferences.setContactsSortOrder(this, SortOption.DESCENDING.name());
        }
    }

    /**
     * A synchronous write on the calling thread, which is the main thread when called from the
     * remote subscriber.
     */
    private void cacheContacts(final List<ContactInfo> list) {
        ContactStore store = new ContactStore(this);

        store.open();
        store.saveContacts(list);
        store.close();
    }

    private void callNumber(final String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

        // ACTION_CALL needs CALL_PHONE; without it, the permission is requested under code 0 and
        // no call starts.
        if(ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ContactListActivity.this,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    0);
        } else {
            startActivity(intent);
        }
    }

    private void refreshList() {
        // Flat mode shows the adapter's list; any other mode rebuilds the grouped list from
        // contacts.
        if(groupMode == GroupMode.NOTHING) {
            showFlatList();
        } else {
            applyGrouping(groupMode);
        }
    }

    private void saveGrouping() {
        // Stored locally and also sent through StartupSync under the key contacts_grouping.
        AppPreferences.setContactsGrouping(this, groupMode.name());
        StartupSync.instance.sendSetting(this, "contacts_grouping", groupMode.name());
    }

    private void applyGrouping(GroupMode groupMode) {
        // The placeholder is cleared before showGroupedContacts adds the grouped list.
        // saveSortPrefs also runs here, so the sort choices are applied and stored in grouped mode
        // too.
        placeHolder.removeAllViews();
        saveSortPrefs();

        if(groupMode == GroupMode.PROFESSION) {
            // No scheduler is set, so this runs synchronously. Contacts are split by profession,
            // with missing or empty ones under a single null key; each group is collected to a
            // list, and the lists are keyed by professionOf. E.g. two nurses and one contact
            // without a profession give the keys "Nurse" and the unknown label.
            Observable
                    .from(contacts)
                    .groupBy((contactInfo) -> {
                        return (contactInfo.getProfession() != null
                                && !contactInfo.getProfession().isEmpty())
                                ? contactInfo.getProfession()
                                : null;
                    })
                    .flatMap(Observable::toList)
                    .toMap((x) -> professionOf(x))
                    .subscribe((x) -> showGroupedContacts(x));
        } else {
            // Any mode other than PROFESSION groups by organisation in the same way.
            Observable
                    .from(contacts)
                    .groupBy((contactInfo) -> {
                        return (contactInfo.getOrganisation() != null
                                && !contactInfo.getOrganisation().isEmpty())
                                ? contactInfo.getOrganisation()
                                : null;
                    })
                    .flatMap(Observable::toList)
                    .toMap((x) -> organisationOf(x))
                    .subscribe((x) -> showGroupedContacts(x));
        }
    }

    private void saveSortSettings() {
        // The values are read back from preferences, which saveSortPrefs wrote during refreshList
        // just before.
        ArrayList<Setting> settings = new ArrayList<>();

        settings.add(new Setting("contacts_sorting", AppPreferences.getContactsSorting(this), false, false));
        settings.add(new Setting("contacts_sort_order", AppPreferences.getContactsSortOrder(this), false, false));

        StartupSync.instance.uploadSettings(this, settings, false);
    }

    private void showFlatList() {
        // Without loaded contacts, the placeholder keeps what it already shows, such as the
        // empty-state text.
        if(contactAdapter == null || contactAdapter.getCount() == 0)
            return;

        placeHolder.removeAllViews();
        // The same list view is reused. removeAllViews detaches it first, because a view that
        // already has a parent cannot be added again.
        listView.setAdapter(contactAdapter);
        placeHolder.addView(listView);
        saveSortPrefs();
    }

    private void setSelectedIcon(TextView view) {
        // The left slot gets a placeholder icon and the right slot the check mark.
        view.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_placeholder_24dp),
                null,
                ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp),
                null);
    }

    /**
     * Returns the first non-empty number in the order tel, mobile, telBusiness, mobileBusiness;
     * e.g. no tel but a mobile gives the mobile number.
     */
    private String phoneNumberOf(ContactInfo contact) {
        if(contact.getTel() != null && !contact.getTel().isEmpty())
            return contact.getTel();
        if(contact.getMobile() != null && !contact.getMobile().isEmpty())
            return contact.getMobile();
        if(contact.getTelBusiness() != null && !contact.getTelBusiness().isEmpty())
            return contact.getTelBusiness();
        if(contact.getMobileBusiness() != null && !contact.getMobileBusiness().isEmpty())
            return contact.getMobileBusiness();

        return "";
    }

    private void setupListeners() {
        listView.setMenuCreator(menu -> ContactListActivity.this.createSwipeMenu(menu));

        listView.setOnMenuItemClickListener((position, menu, index)
                -> ContactListActivity.this.onSwipeMenuItemClick(position, menu, index));

        listView.setOnItemClickListener((parent, view, position, id)
                -> ContactListActivity.this.onContactClick(parent, view, position, id));

        groupedListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) ->
                ContactListActivity.this.onGroupChildClick(parent, view, groupPosition, childPosition, id));

        // The stored grouping name restores the mode before the first load calls refreshList.
        groupMode = GroupMode.valueOf(AppPreferences.getContactsGrouping(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        // sortDialogView must exist before any list is shown, because saveSortPrefs reads it.
        initSortDialog();
        // Both list views are created in code and swapped into placeHolder as needed.
        listView = new SwipeMenuListView(this);
        groupedListView = new ExpandableListView(this);

        placeHolder = findViewById(R.id.listView_placeHolder);
        noContactsView = findViewById(R.id.textView_no_contacts);

        setupListeners();

        ProgressBar progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        placeHolder.addView(progressBar, params);
        // The progress bar stays until a load path clears placeHolder.
        loadContactsRemote();
    }

    @Override
    protected void onDestroy() {
        if(contactsSubscription != null) {
            // Stops the pending request so its callbacks do not touch views after the activity is
            // destroyed.
            contactsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_list, menu);
        this.optionsMenu = menu;
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem sortMenuItem = menu.findItem(R.id.action_sort);
        MenuItem groupMenuItem = menu.findItem(R.id.action_group);
        MenuItem fieldsMenuItem = menu.findItem(R.id.action_additional_fields);

        // Covers contacts that finished loading before the menu was created.
        if(contacts != null && !contacts.isEmpty()) {
            showMenuItems();
        }

        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnSearchClickListener(view -> ContactListActivity.this.onSearchClick(view));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering works on the flat list's adapter; tapping the search icon switches to
                // the flat list first.
                contactAdapter.getFilter().filter(s);
                return true;
            }
        });


        sortMenuItem.setOnMenuItemClickListener(menuItem -> ContactListActivity.this.onSortMenuItemClick(menuItem));

        groupMenuItem.setOnMenuItemClickListener(menuItem -> ContactListActivity.this.onGroupMenuItemClick(menuItem));

        fieldsMenuItem.setOnMenuItemClickListener(menuItem -> ContactListActivity.this.onFieldsMenuItemClick(menuItem));

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && requestCode == 0) {
            // Request code 0 matches the request in callNumber; only a denial is reported, by
            // snackbar.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.INSTANCE.showMultilineSnackbar(findViewById(R.id.linearLayout_ContactList), getString(R.string.call_permission_snackbar_text));
            }
        }
    }
}
