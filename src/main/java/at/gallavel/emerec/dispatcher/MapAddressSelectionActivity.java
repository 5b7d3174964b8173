/*
 * Lets the user pick an address by positioning a map, and hands it back to the caller as an
 * "address" extra with RESULT_OK. The map is obtained once through a cached Single. Every
 * map-dependent step subscribes to that Single, so each can be requested before the map is ready:
 * initial camera, UI settings, map type, place search and geocoding. While the activity is
 * started, camera moves are reverse-geocoded, and the result panel, progress bar and send button
 * follow each GeocodeResult. The camera can be placed from a position in the start intent, from
 * the device location once the coarse location permission is granted, or from a Places
 * autocomplete pick. An autocomplete pick's address replaces the next geocoded first line.
 */
package at.gallavel.emerec.dispatcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.navigation.SubscriptionDelegateKt;

public final class MapAddressSelectionActivity extends AppCompatActivity {

  /**
   * Passing the layout to the AppCompatActivity constructor makes super.onCreate set the content
   * view, so findViewCached works right after that call.
   */
  public MapAddressSelectionActivity() {
    super(R.layout.activity_map_address_selection);
  }

  /**
   * Builds launch intents; the position it stores is read back by moveToInitialPosition.
   */
  public static final IntentFactory Companion = new IntentFactory();
  // property references handed to the subscription delegates
  static final KProperty[] properties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MapAddressSelectionActivity.class), "centerMapDisposable", "getCenterMapDisposable()Lrx/Subscription;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MapAddressSelectionActivity.class), "observeMapDisposable", "getObserveMapDisposable()Lrx/Subscription;"))};
  /**
   * Hold the current center-on-location and geocode subscriptions; reads and writes go through the
   * delegate with the matching property reference.
   */
  private final ReadWriteProperty centerMapDisposable = SubscriptionDelegateKt.createDelegate();
  private final ReadWriteProperty observeMapDisposable = SubscriptionDelegateKt.createDelegate();
  /**
   * Created in onCreate and shared by every map step; because it is cached, getMapAsync runs only
   * for the first subscriber.
   */
  private Single<GoogleMap> mapSingle;
  private CoordinateFormatter formatter;
  /**
   * Address text from the latest autocomplete pick. The next Found result shows it instead of its
   * own first line, then clears it.
   */
  private String placeAddress;
  /**
   * Created on first use by findViewCached; maps view ids to views.
   */
  private HashMap viewCache;

  private final void setCenterMapDisposable(Subscription subscription) {
    centerMapDisposable.setValue(this, properties[0], subscription);
  }

  private final void setObserveMapDisposable(Subscription subscription) {
    observeMapDisposable.setValue(this, properties[1], subscription);
  }

  private final Subscription getCenterMapDisposable() {
    return (Subscription) centerMapDisposable.getValue(this, properties[0]);
  }

  private final Subscription getObserveMapDisposable() {
    return (Subscription) observeMapDisposable.getValue(this, properties[1]);
  }

  /**
   * Called from onCreate only on a fresh start. A position from the intent sets the camera without
   * animation at that position's zoom; otherwise the camera goes to the device location, also
   * without animation.
   */
  private final void moveToInitialPosition() {
    MapPosition initialPosition = getIntent().getParcelableExtra("position");

    if (initialPosition != null) {
      mapSingle.subscribe(new PositionCameraAction(initialPosition));
    } else {
      // expects mapSingle to be initialized
      centerOnLocation(false);
    }
  }

  /**
   * Once the map is ready, subscribes to reverse-geocoded camera moves and drives the result
   * panel. It is started in onStart and unsubscribed in onStop, so results arrive only while the
   * activity is started.
   */
  private final void observeMap() {
    Subscription observeMap = mapSingle
        .flatMapObservable(new Func1<GoogleMap, Observable<MapAddressResolver.GeocodeResult>>() {
          @Override
          public Observable<MapAddressResolver.GeocodeResult> call(GoogleMap map) {
            // A new resolver is built for each subscription, so every onStart gets a fresh stream
            // of camera moves on the same map.
            MapAddressResolver resolver = new MapAddressResolver(MapAddressSelectionActivity.this, map);
            return resolver.observeCameraMoves();
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<MapAddressResolver.GeocodeResult>() {
                     @Override
                     public final void call(final MapAddressResolver.GeocodeResult result) {
                       // Started and Moving count as busy: the progress bar shows and the result
                       // content hides. NotFound, Failure and Found reverse that.
                       boolean isBusy =
                           (result instanceof MapAddressResolver.GeocodeResult.Started) || (result instanceof MapAddressResolver.GeocodeResult.Moving);

                       ProgressBar progress = (ProgressBar) findViewCached(ViewIds.progress);
                       progress.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);

                       LinearLayout resultContent = (LinearLayout) findViewCached(ViewIds.result_content);
                       resultContent.setVisibility(isBusy ? View.INVISIBLE : View.VISIBLE);

                       TextView resultLine1 = (TextView) findViewCached(ViewIds.result_line1);
                       resultLine1.setHint(null);

                       Button actionSend = (Button) findViewCached(ViewIds.action_send);
                       // Sending is possible only while the latest result is Found; any Started,
                       // Moving, NotFound or Failure disables it again.
                       actionSend.setEnabled(result instanceof MapAddressResolver.GeocodeResult.Found);

                       if (result instanceof MapAddressResolver.GeocodeResult.Moving) {
                         // The camera is moving, so a center-on-location request still waiting for
                         // its fix is dropped and cannot pull the camera away afterwards.
                         getCenterMapDisposable().unsubscribe();
                       } else if (result instanceof MapAddressResolver.GeocodeResult.Found) {
                         final Address address = ((MapAddressResolver.GeocodeResult.Found) result).getAddress();

                         final String line1 = (placeAddress == null) ? address.getAddressLine(0) : placeAddress;
                         placeAddress = null;

                         TextView resultLine1_1 = (TextView) findViewCached(ViewIds.result_line1);
                         resultLine1_1.setText(line1);

                         TextView resultLine1_2 = (TextView) findViewCached(ViewIds.result_line1);
                         resultLine1_2.setHint(null);

                         // When the address has no second line, the country name is used instead.
                         // It is then combined with the formatted coordinates through a string
                         // resource.
                         String secondLine = address.getAddressLine(1);
                         if (secondLine == null) {
                           secondLine = address.getCountryName();
                         }

                         String location = formatter.formatLocation(((MapAddressResolver.GeocodeResult.Found) result).getAddress().getLatitude(), ((MapAddressResolver.GeocodeResult.Found) result).getAddress().getLongitude());
                         final String address2 = getString(R.string.map_address_selection_format_second_line, secondLine, location);

                         TextView line2 = (TextView) findViewCached(ViewIds.result_line2);
                         line2.setText(address2);

                         Button actionSend_1 = (Button) findViewCached(ViewIds.action_send);
                         // The listener is replaced on every Found result, so a tap sends the
                         // address currently shown. It uses the line1 and address2 captured here.
                         actionSend_1.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public final void onClick(View view) {
                                                             // A null first line is sent as an empty string.
                                                             String firstLine = line1 == null ? "" : line1;
                                                             Locality.Address selection = new Locality.Address(address.getFeatureName(), address.getLatitude(), address.getLongitude(), address.getCountryCode(), address.getCountryName(), address.getPostalCode(), address.getAdminArea(), address.getSubAdminArea(), address.getLocality(), address.getSubLocality(), address.getThoroughfare(), address.getSubThoroughfare(), firstLine, address2);
                                                             // The caller receives the selection under the
                                                             // "address" extra with RESULT_OK, and the activity
                                                             // closes.
                                                             Intent intent = (new Intent()).putExtra("address", selection);
                                                             setResult(Activity.RESULT_OK, intent);
                                                             finish();
                                                           }
                                                         }
                         );
                       } else if (result instanceof MapAddressResolver.GeocodeResult.NotFound) {
                         // No address exists for this position: both lines are cleared and the
                         // first shows the empty-result hint.
                         TextView resultLine1_1 = (TextView) findViewCached(ViewIds.result_line1);
                         resultLine1_1.setText(null);

                         TextView resultLine1_2 = (TextView) findViewCached(ViewIds.result_line1);
                         resultLine1_2.setHint(R.string.map_address_selection_error_empty_result);

                         TextView resultLine2 = (TextView) findViewCached(ViewIds.result_line2);
                         resultLine2.setText(null);
                       } else if (result instanceof MapAddressResolver.GeocodeResult.Failure) {
                         // Geocoding failed for this position: both lines are cleared in the same
                         // way, and the first shows the failure hint.
                         TextView resultLine1_1 = (TextView) findViewCached(ViewIds.result_line1);
                         resultLine1_1.setText(null);
                         ((TextView) findViewCached(ViewIds.result_line1)).setHint(R.string.map_address_selection_error_failed);
                         TextView resultLine2 = (TextView) findViewCached(ViewIds.result_line2);
                         resultLine2.setText(null);
                       }

                     }
                   }
            ,
            new Action1<Throwable>() {
              @Override
              public final void call(Throwable error) {
                // An error ends the stream, so no further results arrive until the next onStart
                // subscribes again. The error is recorded in Crashlytics, and the panel replaces
                // the progress bar with a geocoder-unavailable hint.
                FirebaseCrashlytics.getInstance().recordException(error);

                ProgressBar progress = (ProgressBar) findViewCached(ViewIds.progress);
                progress.setVisibility(View.INVISIBLE);
                LinearLayout resultContent = (LinearLayout) findViewCached(ViewIds.result_content);
                resultContent.setVisibility(View.VISIBLE);
                TextView resultLine1 = (TextView) findViewCached(ViewIds.result_line1);
                resultLine1.setText(null);
                resultLine1.setHint(R.string.map_address_selection_error_geocoder_not_availble);
                TextView resultLine2 = (TextView) findViewCached(ViewIds.result_line2);
                resultLine2.setText(null);
              }
            });
    // Stored so onStop can unsubscribe it.
    setObserveMapDisposable(observeMap);
  }

  /**
   * Used when autocomplete returns an error. It shows a long snackbar on operationDetailLayout in
   * the secondary color, with its text allowed two lines.
   */
  private final void showRequestError() {
    Snackbar snackbar = Snackbar.make(findViewById(R.id.operationDetailLayout), R.string.default_request_error_text, Snackbar.LENGTH_LONG);
    snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.secondaryColor));
    TextView snackBarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
    snackBarText.setMaxLines(2);
    snackbar.show();
  }

  /**
   * Uses the coarse location permission. With it, the map and one
   * location fix are zipped into a zoom-14 camera move. Without it, permission is requested and
   * the request code carries the animate flag to onRequestPermissionsResult.
   */
  private final void centerOnLocation(boolean updateAnimated) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      final LocationProvider l = new LocationProvider(this);
      Single location = l.requestLocation();
      Subscription centerMap = Single.zip(mapSingle, location, CameraUpdateMapper.INSTANCE).subscribe(new CameraMoveAction(updateAnimated));
      // Kept so a Moving result or onDestroy can cancel the move while the fix is still pending.
      setCenterMapDisposable(centerMap);
    } else {
      // 35: animate to the location once granted, 34: move without animation
      int requestCode;
      if (updateAnimated) {
        requestCode = 35;
      } else {
        requestCode = 34;
      }

      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 36 is the autocomplete request started by the search button; other codes go to the
    // superclass.
    switch (requestCode) {
      case 36:
        switch (resultCode) {
          // 2 is the Autocomplete error result. Any other result, such as cancel, is ignored.
          case Activity.RESULT_OK:
            if (data != null) {
              Place place = Autocomplete.getPlaceFromIntent(data);
              String message = "Place: " + place.getName() + ", " + place.getAddress();

              // The next Found result shows this address as its first line.
              placeAddress = place.getAddress();

              // Once the map is ready, the camera moves to the picked place.
              mapSingle.subscribe(new PlaceCameraAction(place, this, data));
            }
            break;
          case 2:
            if (data != null) {
              Status status = Autocomplete.getStatusFromIntent(data);
              status.getStatusMessage();
              // The status message goes into the exception recorded in Crashlytics, and the user
              // sees a snackbar.
              Throwable e = new IllegalStateException("Autocomplete failed. " + status.getStatusMessage());
              FirebaseCrashlytics.getInstance().recordException(e);
              this.showRequestError();
            }
            break;
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    // After super.onCreate sets the layout, the MapView is created from the "map_bundle" saved in
    // onSaveInstanceState, or from null on a fresh start.
    super.onCreate(savedInstanceState);
    ((MapView) findViewCached(ViewIds.map_view)).onCreate(savedInstanceState != null ? savedInstanceState.getBundle("map_bundle") : null);

    // Wraps getMapAsync in a Single that only ever succeeds, through SuccessForwarder, when the
    // map is ready.
    Single<GoogleMap> mapSource = Single.create(new Single.OnSubscribe<GoogleMap>() {
      @Override
      public final void call(SingleSubscriber<? super GoogleMap> subscriber) {
        MapView mapView = (MapView) findViewCached(ViewIds.map_view);
        mapView.getMapAsync(new MapReadyCallback(new SuccessForwarder(subscriber)));
      }
    });
    // cache() subscribes to the source once and replays the same map to every later subscriber,
    // including those from button taps. mapSingle must be assigned before moveToInitialPosition
    // below subscribes to it.
    mapSingle = mapSource.cache();
    formatter = new CoordinateFormatter(this);
    // Runs only on a fresh start; after recreation the initial camera move is not repeated.
    if (savedInstanceState == null) {
      moveToInitialPosition();
    }

    ((ImageButton) findViewCached(ViewIds.action_center)).setOnClickListener(new View.OnClickListener() {
                                                                               @Override
                                                                               public final void onClick(View view) {
                                                                                 // A manual center animates the camera, unlike the
                                                                                 // initial move.
                                                                                 centerOnLocation(true);
                                                                               }
                                                                             }
    );

    mapSingle.subscribe(new Action1<GoogleMap>() {
                          @Override
                          public final void call(GoogleMap map) {
                            // The built-in my-location button and map toolbar are turned off;
                            // centering goes through action_center instead. The my-location layer
                            // is enabled here only if permission is already granted; otherwise
                            // onRequestPermissionsResult enables it later.
                            UiSettings ui = map.getUiSettings();
                            ui.setMyLocationButtonEnabled(false);
                            ui.setMapToolbarEnabled(false);
                            // Tapping the map animates the camera to the tapped point.
                            map.setOnMapClickListener(new MapClickCenterer(map));
                            if (ContextCompat.checkSelfPermission(MapAddressSelectionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                              map.setMyLocationEnabled(true);
                            }
                          }
                        }
    );

    ((ImageButton) findViewCached(ViewIds.action_toggle_layers)).setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public final void onClick(View view) {
                                                                                        // Waits for the map, so a tap before the map is
                                                                                        // ready opens the dialog once it is.
                                                                                        mapSingle.subscribe(new Action1<GoogleMap>() {
                                                                                                              @Override
                                                                                                              public final void call(GoogleMap map) {
                                                                                                                MapTypeController controller = new MapTypeController(MapAddressSelectionActivity.this);
                                                                                                                controller.showMapTypeDialog(map);
                                                                                                              }
                                                                                                            }
                                                                                        );
                                                                                      }
                                                                                    }
    );

    ((ImageButton) findViewCached(ViewIds.action_search)).setOnClickListener(new View.OnClickListener() {
                                                                               @Override
                                                                               public final void onClick(View view) {
                                                                                 // Places is initialized on every tap, before the
                                                                                 // autocomplete intent is built.
                                                                                 Places.initialize(getApplicationContext(), getString(R.string.places_api_key));
                                                                                 // Autocomplete returns only these fields of the
                                                                                 // picked place.
                                                                                 final List fields = CollectionsKt.listOf(new Place.Field[]{Place.Field.ADDRESS, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.TYPES});
                                                                                 mapSingle.subscribe(new Action1<GoogleMap>() {
                                                                                                       @Override
                                                                                                       public final void call(GoogleMap map) {
                                                                                                         BoundsCalculator boundsCalculator = BoundsCalculator.INSTANCE;
                                                                                                         LatLng position = map.getCameraPosition().target;
                                                                                                         // Suggestions are biased toward bounds that
                                                                                                         // BoundsCalculator computes around the current
                                                                                                         // camera target.
                                                                                                         LatLngBounds locationBias = boundsCalculator.computeBounds(position, 10000.0);
                                                                                                         Intent intent = (new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)).setLocationBias(RectangularBounds.newInstance(locationBias)).build(MapAddressSelectionActivity.this);
                                                                                                         // Handled as code 36 in onActivityResult.
                                                                                                         startActivityForResult(intent, 36);
                                                                                                       }
                                                                                                     }
                                                                                 );
                                                                               }
                                                                             }
    );
  }

  /**
   * MapView needs each activity lifecycle call forwarded to it. This override and the others below
   * do so after the superclass call.
   */
  protected void onDestroy() {
    super.onDestroy();
    // Drops a location request that is still waiting for its first fix.
    getCenterMapDisposable().unsubscribe();
    ((MapView) findViewCached(ViewIds.map_view)).onDestroy();
  }

  public void onLowMemory() {
    super.onLowMemory();
    ((MapView) findViewCached(ViewIds.map_view)).onLowMemory();
  }

  protected void onPause() {
    super.onPause();
    ((MapView) findViewCached(ViewIds.map_view)).onPause();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 34:
      case 35:
        // An empty result means the request was interrupted, so nothing happens.
        if (grantResults.length == 0) {
          return;
        }

        // Counts as granted only if every result is PERMISSION_GRANTED.
        boolean granted = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }

        if (granted) {
          // Code 35 restores the animated move requested before asking; for example, a
          // center-button tap without permission becomes an animated move after the grant. The
          // my-location layer is enabled now, because onCreate enabled it only when permission
          // already existed.
          this.centerOnLocation(requestCode == 35);
          mapSingle.subscribe(MyLocationEnabler.INSTANCE);
        } else {
          ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
        }
        return;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

  }

  protected void onResume() {
    super.onResume();
    ((MapView) findViewCached(ViewIds.map_view)).onResume();
  }

  /**
   * Map state goes into its own bundle under "map_bundle", the key onCreate reads back.
   */
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Bundle mapBundle = new Bundle();
    ((MapView) findViewCached(ViewIds.map_view)).onSaveInstanceState(mapBundle);
    outState.putBundle("map_bundle", mapBundle);
  }

  protected void onStart() {
    super.onStart();
    ((MapView) findViewCached(ViewIds.map_view)).onStart();

    // The stored map type is applied on each start, and then geocoding resumes.
    mapSingle.subscribe(new Action1<GoogleMap>() {
                          @Override
                          public final void call(GoogleMap map) {
                            MapTypeController controller = new MapTypeController(MapAddressSelectionActivity.this);
                            controller.applyMapType(map);
                          }
                        }
    );
    observeMap();
  }

  protected void onStop() {
    super.onStop();
    ((MapView) findViewCached(ViewIds.map_view)).onStop();
    // Stops geocode results while stopped; onStart subscribes again.
    getObserveMapDisposable().unsubscribe();
  }

  /**
   * Looks up each id with findViewById once and reuses the result. A null lookup is stored but
   * reads the same as a miss, so it is looked up again next time.
   */
  public View findViewCached(int resId) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }

    View view = (View) viewCache.get(resId);
    if (view == null) {
      view = findViewById(resId);
      viewCache.put(resId, view);
    }

    return view;
  }

  public static final class IntentFactory {
    private IntentFactory() {
      super();
    }

    /**
     * Stores the position under "position", which moveToInitialPosition reads on a fresh start.
     */
    public final Intent create(Context context, MapPosition position) {
      return (new Intent(context, MapAddressSelectionActivity.class)).putExtra("position", position);
    }

  }
}
