/*
 * Drawer fragment that shows a ListView with a caption, three read-only rows for latitude,
 * longitude and accuracy, an app caption, and entries for the contact list (only when the
 * preference allows it), the operation list, search and settings. The host must be an
 * AppCompatActivity that implements DrawerCallbacks. A click updates the checked state, closes the
 * drawer and hands the row's tag string to the callbacks. onCreateView builds the list, and the
 * host then calls setUp to bind the DrawerLayout and the toggle. onLocationChanged rewrites the
 * three row titles in place, while refreshItems rebuilds every row.
 */
package at.gallavel.emerec.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import at.gallavel.emerec.mobile.model.DrawerMenuItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Up to six fraction digits, using the default locale's decimal separator, so 48.2081743 is
     * shown as 48.208174.
     */
    public static final NumberFormat preciseFormat = new DecimalFormat("##.######");
    /**
     * One optional fraction digit: an accuracy of 12.34 becomes 12.3, and 5.0 becomes 5.
     */
    private static final NumberFormat accuracyFormat = new DecimalFormat("##.#");
    /**
     * Assigned in onAttach and used for preferences, resources, view lookup and the action bar, so
     * those calls need the fragment to be attached first.
     */
    private Activity activity;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * The host activity, cast in onAttach and set to null in onDetach.
     */
    private DrawerCallbacks callbacks;

    /**
     * These point at the rows inside the current list, and buildItems replaces them each time, so
     * onLocationChanged always edits the rows on display. They are null until onCreateView runs.
     */
    private DrawerMenuItem latitudeItem = null;
    private DrawerMenuItem longitudeItem = null;
    private DrawerMenuItem accuracyItem = null;

    /**
     * Rows without a tag and the position rows stay checked after a click, while the four
     * navigation entries are unchecked again, so they never remain highlighted. Tags are compared
     * ignoring case.
     */
    private void updateItemChecked(int position) {
        DrawerMenuItem item = (DrawerMenuItem) this.drawerList.getItemAtPosition(position);
        String tag = item.getTag();
        if (tag == null) {
            this.drawerList.setItemChecked(position, true);
        } else {
            if (tag.equalsIgnoreCase(DrawerItemTag.OPERATION_LIST.name()) ||
                    tag.equalsIgnoreCase(DrawerItemTag.SETTINGS.name()) ||
                    tag.equalsIgnoreCase(DrawerItemTag.SEARCH.name()) ||
                    tag.equalsIgnoreCase(DrawerItemTag.CONTACT_LIST.name())) {
                this.drawerList.setItemChecked(position, false);
            } else {
                this.drawerList.setItemChecked(position, true);
            }
        }
    }

    /**
     * Casts the host, so the host must be an AppCompatActivity; setUp and setupActionBar also need
     * it to have a support action bar.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * The order is fixed: index 0 is the position caption, 1 to 3 are latitude, longitude and
     * accuracy, 4 is the app caption, then come an optional contact list, operation list, search
     * and settings, giving 8 or 9 rows. As a side effect, this also reassigns the three position
     * fields.
     */
    private List<DrawerMenuItem> buildItems() {
        List<DrawerMenuItem> items = new ArrayList<>();
        // Captions carry a null tag, and that null is what onDrawerItemSelected receives if a
        // caption is clicked.
        items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.CAPTION, null, getString(R.string.drawer_current_position_title)));

        // Position rows start with placeholder text and are not selectable; onLocationChanged
        // later overwrites their titles.
        latitudeItem = new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.LATITUDE.name(), getString(R.string.drawer_no_position));
        latitudeItem.setSelectable(false);
        items.add(latitudeItem);

        longitudeItem = new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.LONGITUDE.name(), getString(R.string.drawer_no_position));
        longitudeItem.setSelectable(false);
        items.add(longitudeItem);

        accuracyItem = new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.ACCURACY.name(), getString(R.string.drawer_no_accuracy));
        accuracyItem.setSelectable(false);
        items.add(accuracyItem);

        items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.CAPTION, null, getString(R.string.app_name)));

        if (AppPreferences.getShowContactsPermission(activity)) {
            // Masks uiMode down to its night bits, so the plain icon is picked in night mode and
            // the black one otherwise.
            int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (Configuration.UI_MODE_NIGHT_YES == nightModeFlags) {
                items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.CONTACT_LIST.name(), getString(R.string.drawer_contact_list), R.drawable.ic_contact_list));
            } else {
                items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.CONTACT_LIST.name(), getString(R.string.drawer_contact_list), R.drawable.ic_contact_list_black));
            }
        }
        items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.OPERATION_LIST.name(), getString(R.string.drawer_operation_list), R.drawable.ic_action_operation_list_black));
        items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.SEARCH.name(), getString(R.string.drawer_search), R.drawable.ic_action_search_black));

        // Settings gets the badged icon when at least one invitation is open or the account is
        // marked as migrated.
        if (AppPreferences.getOpenInvitations(activity) > 0 || AppPreferences.getMigratedAccount(activity)) {
            items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.SETTINGS.name(), getString(R.string.action_settings), R.drawable.ic_settings_badge));
        } else {
            items.add(new DrawerMenuItem(DrawerMenuItem.ItemType.ENTRY, DrawerItemTag.SETTINGS.name(), getString(R.string.action_settings), R.drawable.ic_action_settings));
        }

        return items;
    }

    /**
     * Each step is null-guarded: before setUp there is no drawerLayout to close, and after
     * onDetach callbacks is null, so in that case only the checked state changes.
     */
    private void onItemSelected(int position) {
        if (null != this.drawerList) {
            updateItemChecked(position);
        }

        if (null != drawerLayout) {
            drawerLayout.closeDrawer(drawerView);
        }

        if (null != callbacks && null != this.drawerList) {
            // The choice is identified by the tag string, not the position, so the optional
            // contact list row does not shift the meaning of later entries.
            DrawerMenuItem item = (DrawerMenuItem) this.drawerList.getItemAtPosition(position);
            if (null != item) {
                callbacks.onDrawerItemSelected(item.getTag());
            }
        }
    }

    /**
     * Called only while the drawer is open, from onCreateOptionsMenu, to reset the title to the
     * app name.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Needs setUp to have run first, because drawerLayout is only assigned there; it closes the
     * drawer by gravity rather than by drawerView.
     */
    public void closeDrawer() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /** Called when the host activity has been created */
    @Override
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /** Called when the Fragment has been attached to the activity */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Rethrows with a clearer message if the host does not implement DrawerCallbacks; activity
        // is stored only after that cast succeeds.
        try {
            callbacks = (DrawerCallbacks)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
        this.activity = (Activity) context;
    }

    /** Called when configuration changes */
    @Override
    public void onConfigurationChanged(@NonNull Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        // Keeps the toggle's indicator in step with the new configuration; drawerToggle exists
        // only after setUp.
        this.drawerToggle.onConfigurationChanged(paramConfiguration);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
    }

    /** Called when the options menu is created */
    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
        // invalidateOptionsMenu in the toggle's open and close handlers leads back here, so the
        // title is reset while the drawer is open.
        if (null != this.drawerLayout && isDrawerOpen()) {
            setupActionBar();
        }

        super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
    }

    /** Override of the super's method to set the drawer content */
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The layout's root must be a ListView. It is inflated without being attached to the
        // container, because the returned view is added by the fragment system.
        this.drawerList = (ListView)paramLayoutInflater.inflate(R.layout.fragment_navigation_drawer, paramViewGroup, false);
        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
            {
                NavigationDrawerFragment.this.onItemSelected(paramInt);
            }
        });
        // Building the items here also assigns the three position fields, so location updates can
        // show only once the view exists.
        List<DrawerMenuItem> items = buildItems();
        DrawerAdapter adapter = new DrawerAdapter(this.activity, items);
        this.drawerList.setAdapter(adapter);
        return this.drawerList;
    }

    /** Called when the Fragment is detached from the activity */
    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, the toggle's handlers skip the callbacks through their isAdded check.
        this.callbacks = null;
    }

    /** Lets the drawer toggle handle the menu item first */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        // The toggle consumes the home button press by opening or closing the drawer; any other
        // item goes to the default handling.
        if (this.drawerToggle.onOptionsItemSelected(paramMenuItem)) {
            return true;
        }

        return super.onOptionsItemSelected(paramMenuItem);
    }

    /** Shows whether drawer is open */
    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the layout.
        return null != this.drawerLayout && this.drawerLayout.isDrawerOpen(this.drawerView);
    }

    /** ties the drawer toggle to the activity */
    public void setUp(int paramInt, DrawerLayout paramDrawerLayout) {
        // Uses the activity stored in onAttach, so setUp must come after attachment; the id must
        // name the drawer's content view.
        this.drawerView = this.activity.findViewById(paramInt);
        this.drawerLayout = paramDrawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBarCompat();
        // Shows the home button, which the toggle turns into the drawer indicator.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        this.drawerToggle = new ActionBarDrawerToggle(this.activity, this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View paramAnonymousView) {
                super.onDrawerClosed(paramAnonymousView);
                // Both handlers return early when the fragment is not added, because callbacks may
                // be null then. Otherwise they notify the host and invalidate the menu so that
                // onCreateOptionsMenu runs again.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return; // nur die Activity war da, aber gar kein Fragment
                }

                NavigationDrawerFragment.this.callbacks.onDrawerClose();
                NavigationDrawerFragment.this.activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View paramAnonymousView) {
                super.onDrawerOpened(paramAnonymousView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    //noinspection UnnecessaryReturnStatement
                    return;
                } // nur die Activity war da, aber gar kein Fragment
                else {
                    NavigationDrawerFragment.this.callbacks.onDrawerOpen();
                    NavigationDrawerFragment.this.activity.invalidateOptionsMenu();
                }
            }
        };

        // Posted to the layout's message queue, so syncState runs after the current setup returns
        // and matches the indicator to the drawer's actual open or closed state.
        paramDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                NavigationDrawerFragment.this.drawerToggle.syncState();
            }
        });

        // Registers the toggle as the layout's drawer listener, so the open and close handlers
        // above and the indicator animation actually run.
        paramDrawerLayout.setDrawerListener(this.drawerToggle);
    }

    /**
     * Requires onCreateView to have run. Rebuilt rows show the placeholder position text again
     * until the next onLocationChanged.
     */
    public void refreshItems() {
        DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
        adapter.clear();
        List<DrawerMenuItem> items = buildItems();
        adapter.addAll(items);
        // Setting the same adapter again makes the ListView re-read getViewTypeCount, which here
        // equals the item count and changes when the contact list row appears or disappears.
        drawerList.setAdapter(adapter);
    }

    /**
     * The names serve as string tags on the items and are compared ignoring case.
     */
    public enum DrawerItemTag {
        LATITUDE,
        LONGITUDE,
        ACCURACY,
        CONTACT_LIST,
        OPERATION_LIST,
        SEARCH,
        SETTINGS
    }

    /**
     * Implemented by the host activity. onDrawerItemSelected gets the tag string of the clicked
     * row, or null for a caption.
     */
    public interface DrawerCallbacks {
        void onDrawerItemSelected(String tag);
        void onDrawerClose();
        void onDrawerOpen();
    }

    public void onLocationChanged(Location location) {
        // getString needs an attached context, so updates that arrive while the fragment is
        // detached are dropped.
        if (!isAdded()) {
            return;
        }

        // With latitude 48.2081743 and accuracy 12.34, the rows receive 48.208174 and 12.3
        // inserted into their format strings.
        if (null != latitudeItem) {
            latitudeItem.setTitle(String.format(getString(R.string.drawer_current_position_lat), preciseFormat.format(location.getLatitude())));
        }

        if (null != longitudeItem) {
            longitudeItem.setTitle(String.format(getString(R.string.drawer_current_position_long), preciseFormat.format(location.getLongitude())));
        }

        if (null != accuracyItem) {
            accuracyItem.setTitle(String.format(getString(R.string.drawer_current_position_accuracy), accuracyFormat.format(location.getAccuracy())));
        }

        // invalidate the view to display changes
        drawerList.invalidateViews();
    }

    /**
     * Builds a new view on every getView call instead of reusing convertView, choosing the layout
     * from the item's type and tag.
     */
    private class DrawerAdapter extends ArrayAdapter<DrawerMenuItem> {

        private LayoutInflater inflater;

        public DrawerAdapter(Context context, List<DrawerMenuItem> items) {
            // Resource id 0 is passed because getView inflates its own layouts.
            super(context, 0, items);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private View createCaptionView(DrawerMenuItem item) {
            // Inflated without a parent. The text is set only when the layout has a title view,
            // and click handling is switched off on the row view.
            View view = inflater.inflate(R.layout.drawer_caption, null);

            TextView textView = view.findViewById(R.id.drawerItemTitle);
            if (null != textView) {
                textView.setText(item.getTitle());
            }

            view.setClickable(false);
            view.setLongClickable(false);
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);

            return view;
        }

        /**
         * Latitude, longitude and accuracy rows are handed to createPositionView. Other entries
         * get a title and an icon, and in night mode the icon is tinted with the text colour.
         */
        private View createEntryView(DrawerMenuItem item) {
            // position items are formatted differently
            if (null != item.getTag() &&
                    (item.getTag().equalsIgnoreCase(DrawerItemTag.LATITUDE.name()) ||
                     item.getTag().equalsIgnoreCase(DrawerItemTag.LONGITUDE.name()) ||
                     item.getTag().equalsIgnoreCase(DrawerItemTag.ACCURACY.name()))) {
                return createPositionView(item);
            }

            View view = inflater.inflate(R.layout.drawer_item, null);

            TextView textView = view.findViewById(R.id.drawerItemTitle);
            if (null != textView) {
                textView.setText(item.getTitle());
            }

            ImageView iconImageView = view.findViewById(R.id.drawerItemIcon);

            int nightModeFlags = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (Configuration.UI_MODE_NIGHT_YES == nightModeFlags) {
                iconImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_color), PorterDuff.Mode.SRC_IN);
            }

            // A drawable set on the item takes priority over a resource id. An icon of 0 or less
            // means none, which leaves the layout's default image.
            if (null != item.getDrawable()) {
                iconImageView.setImageDrawable(item.getDrawable());
            } else if (item.getIcon() > 0) {
                iconImageView.setImageResource(item.getIcon());
            }

            if (!item.isSelectable()) {
                view.setClickable(false);
                view.setLongClickable(false);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }

            return view;
        }

        private View createPositionView(DrawerMenuItem item) {
            View view = inflater.inflate(R.layout.drawer_position_item, null);

            TextView textView = view.findViewById(R.id.drawerItemTitle);
            // There is no null check here, so drawer_position_item must contain drawerItemTitle.
            textView.setText(item.getTitle());

            if (item.getIcon() > 0) {
                ImageView iconImageView = view.findViewById(R.id.drawerItemIcon);
                iconImageView.setImageResource(item.getIcon());
            }

            if (!item.isSelectable()) {
                view.setClickable(false);
                view.setLongClickable(false);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerMenuItem item = getItem(position);
            // A missing item returns convertView unchanged, and that may be null.
            if (null == item)
                return convertView;

            View view = convertView;
            // Types other than ENTRY and CAPTION also fall through to convertView.
            if (item.getType() == DrawerMenuItem.ItemType.ENTRY) {
                view = createEntryView(item);
            } else if (item.getType() == DrawerMenuItem.ItemType.CAPTION) {
                view = createCaptionView(item);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per row, so 9 rows give 9 types, matching getItemViewType.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own type, so the ListView only offers a recycled view back to
            // the same position; getView builds a fresh one anyway.
            return position;
        }
    }
}
