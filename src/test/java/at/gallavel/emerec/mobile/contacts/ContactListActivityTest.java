/*
 * Tests the contacts screens against a Backend server signed in as ANNA. It covers loading the
 * list from the server, or from the local ContactStore table when the request fails, and
 * searching, sorting and grouping with the choices saved locally and sent to the server. It also
 * covers extra fields in the rows, the swipe call action and the detail screen. open() builds the
 * activity and waits for loading to end; list(), contact() and menu() read its current state after
 * idling the main looper; cache() fills the table.
 */
package at.gallavel.emerec.mobile.contacts;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.ContactStore;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.Server;

/** ContactListActivity and ContactDetailActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    private static final String ANNA = "anna@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ContactListActivity activity;

    @Before
    public void setUp() {
        server = Backend.start(ANNA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FrameLayout open() {
        activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        FrameLayout holder = activity.findViewById(R.id.listView_placeHolder);
        // The placeholder first holds a ProgressBar. The wait ends once any other view replaces
        // it, whether the list came from the server or the table.
        waitFor(() -> !(holder.getChildAt(0) instanceof android.widget.ProgressBar));
        return holder;
    }

    private ListView list() {
        ShadowLooper.idleMainLooper();
        // Idles first so updates posted to the main looper have reached the views. The current
        // list is whatever the placeholder's first child is.
        return (ListView) ((FrameLayout) activity.findViewById(R.id.listView_placeHolder)).getChildAt(0);
    }

    private ContactInfo contact(int position) {
        return (ContactInfo) list().getItemAtPosition(position);
    }

    private Menu menu() throws Exception {
        // optionsMenu is private, so it is read by reflection after idling.
        java.lang.reflect.Field f = ContactListActivity.class.getDeclaredField("optionsMenu");
        f.setAccessible(true);
        ShadowLooper.idleMainLooper();
        return (Menu) f.get(activity);
    }

    private static void cache(ContactInfo... contacts) {
        ContactStore store = new ContactStore(RuntimeEnvironment.getApplication());
        store.open();
        // Called with no contacts, it leaves the table empty, which the first test's last step
        // relies on to show the no-contacts text.
        store.saveContacts(java.util.Arrays.asList(contacts));
        store.close();
    }

    @Test
    public void listComesFromTheServerAndFromTheTableWhenTheServerFails() {
        // Step one: with an empty table, the server answers for ANNA with two contacts, which are
        // shown and also written to the table.
        cache();
        open();
        assertEquals(2, list().getCount());
        assertEquals("Anna Berger", ((TextView) list().getChildAt(0).findViewById(R.id.name_view)).getText().toString());
        ContactStore store = new ContactStore(app);
        store.open();
        assertEquals(2, store.getContacts().size());
        store.close();

        // Step two: signed in as another account, the server request fails, so the two rows come
        // from the table filled in step one.
        Backend.signIn("ben@example.org");
        open();
        assertEquals(2, list().getCount());

        // Step three: the same failing request over an emptied table gives no rows and shows the
        // no-contacts text.
        cache();
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_no_contacts).getVisibility());
    }

    @Test
    public void searchFiltersOverAllFieldsAndShowsTheHit() throws Exception {
        open();
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery("road", false);
        // Only one contact matches "road", and its row shows the matching field as label and
        // value.
        waitFor(() -> list().getCount() == 1);
        TextView hit = list().getChildAt(0).findViewById(R.id.search_result);
        assertEquals("street: Lake Road 1", hit.getText().toString());
    }

    @Test
    public void sortAndGroupAreKeptAndSent() throws Exception {
        open();
        menu().performIdentifierAction(R.id.action_sort, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Surname, descending: the first row becomes Huber, the order is kept in preferences, and
        // the sort field reaches the account settings on the server later, hence the wait.
        d.findViewById(R.id.radio_surName).performClick();
        d.findViewById(R.id.radio_desc).performClick();
        d.getButton(BUTTON_POSITIVE).performClick();
        assertEquals("Huber", contact(0).getSurname());
        assertEquals("DESCENDING", AppPreferences.getContactsSortOrder(app));
        waitFor(() -> "LASTNAME".equals(server.account(ANNA).settings.get("contacts_sorting")));

        menu().performIdentifierAction(R.id.action_group, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.orgSel_textView).performClick();
        // Grouping by organisation puts an ExpandableListView in the placeholder, so it is read
        // directly instead of through list(). Group 0 holds both contacts.
        ExpandableListView groups = (ExpandableListView) ((FrameLayout) activity.findViewById(R.id.listView_placeHolder)).getChildAt(0);
        assertEquals("Lakeside Fire Brigade", groups.getExpandableListAdapter().getGroup(0));
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        waitFor(() -> "ORGANISATION".equals(server.account(ANNA).settings.get("contacts_grouping")));
    }

    @Test
    public void additionalFieldsShowInTheRows() throws Exception {
        open();
        menu().performIdentifierAction(R.id.action_additional_fields, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the dialog's list is the E-mail field. After OK it is stored and shown in
        // the rows, with ANNA's address in the first.
        d.getListView().performItemClick(null, 0, 0);
        d.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("E-mail"), AppPreferences.getTestSet(app));
        TextView email = list().getChildAt(0).findViewById(R.id.email_view);
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(ANNA, email.getText().toString());
    }

    @Test
    public void swipeMenuCallsTheFirstNumberOrSaysThereIsNone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        open();
        ((ViewGroup) ((ViewGroup) list().getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+43 660 1111111", call.getDataString());

        // A contact with no number is put in the table, and the failing sign-in makes the list
        // load from it, so the call action can only show a snackbar.
        ContactInfo nobody = new Gson().fromJson("{\"firstname\":\"No\",\"surname\":\"Phone\"}", ContactInfo.class);
        cache(nobody);
        Backend.signIn("ben@example.org");
        open();
        ((ViewGroup) ((ViewGroup) list().getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.contact_number_unknown_message), snackbar.getText().toString());
    }

    @Test
    public void detailShowsAllFieldsWithMailAndCallButtons() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactInfo anna = new Gson().fromJson("{\"firstname\":\"Anna\",\"surname\":\"Berger\",\"eMail\":\"anna@example.org\","
                + "\"mobile\":\"+43 660 1111111\",\"plz\":\"1234\",\"municipal\":\"Lakeside\",\"addition_2\":\"Driver\"}", ContactInfo.class);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("contact_extra", anna)).setup().get();
        // Each child of this layout is one label and value row, collected as "label=value".
        ViewGroup rows = detail.findViewById(R.id.detail_LinearLayout);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.detail_Label)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.detail_Value)).getText());
        }
        // Only fields present in the JSON give rows, and postcode and municipality share one row
        // as "1234, Lakeside".
        assertEquals(java.util.Arrays.asList("Name=Anna Berger", "E-mail=anna@example.org", "Mobile=+43 660 1111111",
                "Postcode=1234, Lakeside", "Addition 2=Driver"), shown);
        // Row 1's mail button starts a mailto: intent and row 2's call button a tel: intent, both
        // for the shown values.
        rows.getChildAt(1).findViewById(R.id.send_email_button).performClick();
        assertEquals("mailto:anna@example.org", shadowOf(detail).getNextStartedActivity().getDataString());
        rows.getChildAt(2).findViewById(R.id.phone_call_button).performClick();
        assertEquals("tel:+43 660 1111111", shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
