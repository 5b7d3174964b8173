/*
 * Screen for composing an operation from a tag field, a note field, a locality picked from a map
 * or an object list, a set of alert groups and a send button. All state lives in an
 * OperationViewModel created lazily through ViewModelLazy. onCreate wires views and view model
 * both ways: text watchers push edits into LiveData, and observers push LiveData back into the
 * views. Picker activities report back through onActivityResult, keyed by request codes 431 to
 * 433, and update the locality or alert groups in the view model. A successful submit returns
 * RESULT_OK and finishes, while a failure opens an error dialog.
 */
package at.gallavel.emerec.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.Resource;
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;
import at.gallavel.emerec.mobile.view.ProgressButton;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;

public final class DispatcherActivity extends AppCompatActivity{
    static final KProperty[] delegatedProperties = new KProperty[] {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DispatcherActivity.class), "viewModel", "getViewModel()Lat/gallavel/emerec/dispatcher/DispatcherViewModel;"))};
    /**
     * Maps a view id to its found view; created on first use by findCachedView.
     */
    private HashMap viewCache;
    /**
     * On the first getValue the view model is created with the default factory and kept in this
     * activity's ViewModelStore, so it outlives configuration changes; both providers are lambda
     * classes defined alongside.
     */
    private final Lazy viewModelDelegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(OperationViewModel.class), new ViewModelStoreProvider(this), new ViewModelFactoryProvider(this));

    /**
     * Static accessor so AlertGroupRemoveListener can reach the private getViewModel.
     */
    public static final OperationViewModel viewModelOf(DispatcherActivity activity) {
        return activity.getViewModel();
    }

    private OperationViewModel getViewModel() {
        return (OperationViewModel)this.viewModelDelegate.getValue();
    }

    /**
     * Single holder of createIntent, through which callers build the Intent that launches this
     * screen.
     */
    public static final DispatcherActivity.Companion companion = new DispatcherActivity.Companion();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findCachedView call, since findViewById finds nothing until the
        // layout is set and the not-null checks below would throw.
        this.setContentView(R.layout.activity_dispatcher);
        RetrofitFactory retrofitFactory = RetrofitFactory.instance;
        String endpoint = AppConfig.getApiUrl(this);
        Intrinsics.checkExpressionValueIsNotNull(endpoint, "ServerUtil.getServerEndpoint(this)");
        // Retrofit is built for the configured API URL, and the resulting EmerecApi service is
        // handed to the view model further down.
        Retrofit api = retrofitFactory.createRetrofit(this, endpoint);
        final EmerecApi service = api.create(EmerecApi.class);
        // Text flows both ways: this observer writes primaryText into the tag field, and the
        // watcher below writes field edits back into primaryText.
        this.getViewModel().getPrimaryText().observe(this, new Observer<String>() {
            public final void onChanged(String text) {
                AutoCompleteTextView view = (AutoCompleteTextView)DispatcherActivity.this.findCachedView(R.id.input_tag);
                Intrinsics.checkExpressionValueIsNotNull(view, "input_tag");
                // Writes only when the text differs, because setText fires the TextWatcher, which
                // sets the LiveData again; without this check each update would bounce back and
                // forth.
                if(!Objects.equals(view.getText().toString(), text)) {
                    ((AutoCompleteTextView)DispatcherActivity.this.findCachedView(R.id.input_tag)).setText(text);
                }

            }
        });
        this.getViewModel().getPrimaryState().observe(this, new Observer() {
            public final void onChanged(Object it) {
                SearchState state = (SearchState)it;
                // A Selected state shows the too-long error with the state's position as format
                // argument; any other state clears the error.
                if(state instanceof SearchState.Selected) {
                    AutoCompleteTextView view = (AutoCompleteTextView)DispatcherActivity.this.findCachedView(R.id.input_tag);
                    Intrinsics.checkExpressionValueIsNotNull(view, "input_tag");
                    view.setError(DispatcherActivity.this.getString(R.string.dispatch_create_error_too_long, Integer.valueOf(((SearchState.Selected)state).getPosition())));
                } else {
                    AutoCompleteTextView view = (AutoCompleteTextView)DispatcherActivity.this.findCachedView(R.id.input_tag);
                    Intrinsics.checkExpressionValueIsNotNull(view, "input_tag");
                    view.setError((CharSequence)null);
                }

            }
        });
        AutoCompleteTextView tagInput = (AutoCompleteTextView)this.findCachedView(R.id.input_tag);
        Intrinsics.checkExpressionValueIsNotNull(tagInput, "input_tag");
        tagInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each edit is pushed into primaryText; the observer above then sees equal text
                // and leaves the field alone.
                DispatcherActivity.this.getViewModel().getPrimaryText().setValue(String.valueOf(s));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        OperationViewModel viewModel = this.getViewModel();
        Intrinsics.checkExpressionValueIsNotNull(service, "service");
        // The service must be set before fetchTitles, so the fetch has an API to call.
        viewModel.setService(service);
        this.getViewModel().fetchTitles();
        // If titles arrive before this observer is attached, LiveData still delivers the latest
        // value once observation starts.
        this.getViewModel().getItemTitles().observe(this, new Observer() {
            // Each new title list replaces the tag field's adapter, which supplies its drop-down
            // suggestions.
            public final void onChanged(Object it) {
                ((AutoCompleteTextView)DispatcherActivity.this.findCachedView(R.id.input_tag)).setAdapter(new ArrayAdapter(DispatcherActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, (List)it));
            }
        });
        this.getViewModel().getSecondaryText().observe(this, new Observer<String>() {
            public final void onChanged(String text) {
                EditText view = (EditText)DispatcherActivity.this.findCachedView(R.id.input_note);
                Intrinsics.checkExpressionValueIsNotNull(view, "input_note");
                // Same guard as for the tag field, so the watcher below and this observer don't
                // feed each other endlessly.
                if(!Objects.equals(view.getText().toString(), text)) {
                    ((EditText)DispatcherActivity.this.findCachedView(R.id.input_note)).setText(text);
                }

            }
        });
        EditText noteInput = (EditText)this.findCachedView(R.id.input_note);
        Intrinsics.checkExpressionValueIsNotNull(noteInput, "input_note");
        noteInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                DispatcherActivity.this.getViewModel().getSecondaryText().setValue(String.valueOf(s));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.getViewModel().getSecondaryState().observe(this, new Observer() {
            public final void onChanged(Object it) {
                SearchState state = (SearchState)it;
                // Same rule as the tag field: Selected shows the too-long error with its position,
                // and anything else clears it.
                if(state instanceof SearchState.Selected) {
                    EditText view = (EditText)DispatcherActivity.this.findCachedView(R.id.input_note);
                    Intrinsics.checkExpressionValueIsNotNull(view, "input_note");
                    view.setError(DispatcherActivity.this.getString(R.string.dispatch_create_error_too_long, Integer.valueOf(((SearchState.Selected)state).getPosition())));
                } else {
                    EditText view = (EditText)DispatcherActivity.this.findCachedView(R.id.input_note);
                    Intrinsics.checkExpressionValueIsNotNull(view, "input_note");
                    view.setError((CharSequence)null);
                }

            }
        });
        ((Button)this.findCachedView(R.id.action_pick_map)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The map picker opens at the position carried in this activity's Intent, which is
                // null when none was passed; onActivityResult overwrites it after each address
                // pick.
                MapPosition position = (MapPosition)DispatcherActivity.this.getIntent().getParcelableExtra("position");
                // Request code 431 is handled in onActivityResult, which reads an "address" extra.
                DispatcherActivity.this.startActivityForResult(MapAddressSelectionActivity.Companion.create(DispatcherActivity.this, position), 431);
            }
        });
        ((Button)this.findCachedView(R.id.action_pick_object)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Request code 432 is handled in onActivityResult, which reads an "object" extra.
                DispatcherActivity.this.startActivityForResult(ObjectSelectionActivity.Companion.createIntent(DispatcherActivity.this), 432);
            }
        });
        ((TextView)this.findCachedView(R.id.action_add_alert_groups)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Request code 433 is handled in onActivityResult, which reads a "groups" list
                // extra.
                DispatcherActivity.this.startActivityForResult(AlertGroupSelectionActivity.LAUNCHER.createIntent(DispatcherActivity.this), 433);
            }
        });
        ((ImageButton)this.findCachedView(R.id.action_remove_locality)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Resetting to Unknown makes the locality observer show the picker buttons again
                // and hide the data card.
                DispatcherActivity.this.getViewModel().setLocality(Locality.Unknown.UNKNOWN);
            }
        });
        ((Button)this.findCachedView(R.id.migrationButton)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(DispatcherActivity.this, OnboardingActivity.class);
                intent.setAction("ACTION_MIGRATE");
                // NEW_TASK together with CLEAR_TASK clears this activity and the rest of its task,
                // so Back does not return here once the migration flow starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                DispatcherActivity.this.startActivity(intent);
            }
        });
        Boolean migrated = AppPreferences.getMigratedAccount(this);
        Intrinsics.checkExpressionValueIsNotNull(migrated, "PreferenceUtil.isMigratedAccount(this)");
        LinearLayout overlay;
        // A migrated account sees the migration overlay; otherwise the overlay is removed from
        // layout with GONE.
        if(migrated.booleanValue()) {
            overlay = (LinearLayout)this.findCachedView(R.id.migrationOverlay);
            Intrinsics.checkExpressionValueIsNotNull(overlay, "migrationOverlay");
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay = (LinearLayout)this.findCachedView(R.id.migrationOverlay);
            Intrinsics.checkExpressionValueIsNotNull(overlay, "migrationOverlay");
            overlay.setVisibility(View.GONE);
        }

        // canSubmit sets the send button's enabled state; the operationResult observer below also
        // sets it while a request runs.
        this.getViewModel().getCanSubmit().observe(this, new Observer() {
            public final void onChanged(Object it) {
                ProgressButton button = (ProgressButton)DispatcherActivity.this.findCachedView(R.id.action_send);
                Intrinsics.checkExpressionValueIsNotNull(button, "action_send");
                button.setEnabled(((Boolean)it).booleanValue());
            }
        });
        ((ProgressButton)this.findCachedView(R.id.action_send)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The view model performs the request and reports progress and outcome through
                // operationResult.
                DispatcherActivity.this.getViewModel().submitOperation();
            }
        });
        this.getViewModel().getOperationResult().observe(this, (Observer)(new Observer<Resource>() {
            // While the result is Loading the button shows progress and is disabled; every other
            // state turns progress off and enables it again.
            public final void onChanged(Resource it) {
                ((ProgressButton)DispatcherActivity.this.findCachedView(R.id.action_send)).setLoading(it instanceof Resource.Loading);
                ProgressButton button = (ProgressButton)DispatcherActivity.this.findCachedView(R.id.action_send);
                Intrinsics.checkExpressionValueIsNotNull(button, "action_send");
                button.setEnabled(!((ProgressButton)DispatcherActivity.this.findCachedView(R.id.action_send)).getLoading());
                // Success returns RESULT_OK to the caller and closes the screen; Error opens a
                // dialog chosen by showError; other states only update the button.
                if(it instanceof Resource.Success) {
                    DispatcherActivity.this.setResult(Activity.RESULT_OK);
                    DispatcherActivity.this.finish();
                } else if(it instanceof Resource.Error) {
                    DispatcherActivity.this.showError(((Resource.Error)it).getError());
                }

            }
        }));
        this.getViewModel().getLocality().observe(this, new Observer() {
            public final void onChanged(Object it) {
                Locality locality = (Locality)it;
                ConstraintLayout view = (ConstraintLayout)DispatcherActivity.this.findCachedView(R.id.locality_selection);
                Intrinsics.checkExpressionValueIsNotNull(view, "locality_selection");
                // Unknown shows locality_selection and hides locality_data, and any other locality
                // does the reverse; the ^ true below negates the instanceof test.
                view.setVisibility(locality instanceof Locality.Unknown?View.VISIBLE:View.GONE);
                view = (ConstraintLayout)DispatcherActivity.this.findCachedView(R.id.locality_data);
                Intrinsics.checkExpressionValueIsNotNull(view, "locality_data");
                view.setVisibility((locality instanceof Locality.Unknown ^ true)?View.VISIBLE:View.GONE);
                // An Address fills the card with a map icon and its two lines; a NamedObject fills
                // it with an object icon, its title and its address.
                if(locality instanceof Locality.Address) {
                    ((ImageView)DispatcherActivity.this.findCachedView(R.id.locality_icon)).setImageResource(R.drawable.ic_destination_map_gray);
                    TextView title = (TextView)DispatcherActivity.this.findCachedView(R.id.locality_title);
                    Intrinsics.checkExpressionValueIsNotNull(title, "locality_title");
                    title.setText(((Locality.Address)locality).getLine1());
                    title = (TextView)DispatcherActivity.this.findCachedView(R.id.locality_description);
                    Intrinsics.checkExpressionValueIsNotNull(title, "locality_description");
                    title.setText(((Locality.Address)locality).getLine2());
                } else if(locality instanceof Locality.NamedObject) {
                    ((ImageView)DispatcherActivity.this.findCachedView(R.id.locality_icon)).setImageResource(R.drawable.ic_destination_object_gray);
                    TextView title = (TextView)DispatcherActivity.this.findCachedView(R.id.locality_title);
                    Intrinsics.checkExpressionValueIsNotNull(title, "locality_title");
                    title.setText(((Locality.NamedObject)locality).getTitle());
                    title = (TextView)DispatcherActivity.this.findCachedView(R.id.locality_description);
                    Intrinsics.checkExpressionValueIsNotNull(title, "locality_description");
                    title.setText(((Locality.NamedObject)locality).getAddress());
                }

            }
        });
        // Rebuilds the alert group rows each time the list changes.
        this.getViewModel().getAlertGroups().observe(this, new AlertGroupObserver(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches one picker launched in onCreate; other request codes go to the
        // superclass.
        switch(requestCode) {
            case 431:
                if(resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK a missing Intent or extra throws a NullPointerException
                    // through Intrinsics.throwNpe instead of being skipped.
                    if(data == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    Parcelable addressExtra = data.getParcelableExtra("address");
                    if(addressExtra == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    Locality selectedAddress = (Locality)addressExtra;
                    this.getViewModel().setLocality(selectedAddress);
                    // Only an Address carries coordinates; they are written into this activity's
                    // Intent as "position" so the next map pick opens there, while NamedObject
                    // picks leave it unchanged.
                    if(selectedAddress instanceof Locality.Address) {
                        Intent intent = this.getIntent();
                        intent.putExtra("position", new MapPosition(((Locality.Address)selectedAddress).getLatitude(), ((Locality.Address)selectedAddress).getLongitude(), 10.0F));
                    }
                }

                return;
            case 432:
                if(resultCode == Activity.RESULT_OK) {
                    if(data == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    Parcelable objectExtra = data.getParcelableExtra("object");
                    if(objectExtra == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    Locality selectedObject = (Locality)objectExtra;
                    this.getViewModel().setLocality(selectedObject);
                }

                return;
            case 433:
                if(resultCode == Activity.RESULT_OK) {
                    // Unlike the other cases, a null Intent or a missing or empty list is ignored,
                    // so such a result leaves the view model untouched.
                    List groups = data != null?data.getParcelableArrayListExtra("groups"):null;
                    if(groups != null && !groups.isEmpty()) {
                        this.getViewModel().addAlertGroups((java.util.ArrayList)groups);
                    }
                }

                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showError(Throwable error) {
        // Only an HttpException with status 403 gets the missing-permission dialog; every other
        // throwable, including other HTTP codes, gets the generic error text; both dialogs close
        // on OK.
        if(error instanceof HttpException && ((HttpException)error).code() == 403) {
            (new AlertDialog.Builder(this)).setTitle(R.string.dispatch_create_error_missing_permission_title).setMessage(R.string.dispatch_create_error_missing_permission_message).setPositiveButton(android.R.string.ok, (android.content.DialogInterface.OnClickListener)null).show();
        } else {
            (new AlertDialog.Builder(this)).setTitle(R.string.error_overlay_title).setMessage(R.string.error_overlay_text).setPositiveButton(android.R.string.ok, (android.content.DialogInterface.OnClickListener)null).show();
        }

    }

    // Finds a view by id once and caches it for later lookups.
    public View findCachedView(int id) {
        // The cache is created lazily on the first lookup.
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        // A null from findViewById is stored but still fails this check, so an id that isn't found
        // is looked up again on every call.
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(Context context, MapPosition position) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Stores the position under "position", the same key the map-pick click reads and
            // onActivityResult rewrites.
            return (new Intent(context, DispatcherActivity.class)).putExtra("position", position);
        }
    }
}
