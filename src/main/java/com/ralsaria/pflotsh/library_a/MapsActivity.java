/*
 * Runs the main map screen: a Google Map overlaid with a translucent bitmap and a StormView,
 * stepped through time frames on a TimeView. Each camera stop builds a fresh MapData for the
 * visible bounds and passes it to Utils.loadMainImage. imageIsReady then fills
 * pflotshImageArrayList with history and future frames and loads them, and indexChanged swaps the
 * overlay as the user scrubs. Start-up runs as posted steps: file cleanup, HTTP cache and billing
 * connection, then onCreate2 builds the views and requests the map, whose onMapReady wires
 * listeners, location and intents. Licence state is the static purchased flag, set by billing, a
 * downloaded message list or custom-scheme replies.
 */
package com.ralsaria.pflotsh.library_a;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

/**
 * The activity is itself the listener for downloads, the accelerometer, map readiness, camera and
 * click events, TimeView delegation and billing updates, so all these callbacks work on the same
 * fields below. Most run on the main thread. createGif and generateGIF run on the worker thread
 * started by startCreatingGif, read the frame list from there, and post StormView drawing back to
 * the UI thread.
 */
public class MapsActivity extends AppCompatActivity implements
        StringDownloadListener,
        SensorEventListener,
        OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        TimeView.TimeViewDelegate,
        PurchasesUpdatedListener {

    /**
     * A reading counts as a shake when total acceleration exceeds 2.7 g. Shakes within 500 ms of
     * the previous counted one are ignored, and the count restarts when more than 3000 ms have
     * passed since it.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    /**
     * Set in onCreate2 while TOUCHED_PREFERENCEKEY is still false. The first successful
     * indexChanged clears it and stores the preference, so it stays true only until the user first
     * changes frames.
     */
    private boolean playHaendli = false;

    private ProgressBar mLoadingSpinner;
    private int indexOfBackImages = 0;

    /**
     * The extras and request codes below are used in the licence exchange between flavors.
     * checkIfPurchased and checkIfSubscription3y put these booleans on their result intent, and
     * onActivityResult reads them back for request code 12 or 13.
     */
    public static final String ECMWF_SUCCESS_EXTRA = "com.ralsaria.pflotsh.ecmwfsuccess";
    public static final String ECMWF_SUCCESS_EXTRA_3Y = "com.ralsaria.pflotsh.ecmwf3ysuccess";
    public static final int REQUEST_CODE_3Y_ECMWF = 13;
    public static final int REQUEST_CODE_PING_ECMWF = 12;

    /**
     * Time of the last counted shake and the number of shakes in the current window.
     * onSensorChanged calls onShake when the count reaches exactly two.
     */
    private long mShakeTimestamp;
    private int mShakeCount;
    /**
     * Keys into the default SharedPreferences. Stored values survive app restarts, so renaming a
     * key string loses whatever earlier runs saved under it.
     */
    public static final String SHOW_FLOODS_PREFERENCEKEY = "com.ralsaria.pflotshstorm.showfloods";
    public static final String SHOW_STORMS_PREFERENCEKEY = "com.ralsaria.pflotshstorm.showstorms";
    public static final String SHOW_AIRPOLLUTIONMEASUREMENTS_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.showairpollutionmeasurements";
    public static final String SHOW_MEASUREMENTS_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.showmeasurements";
    public static final String SHOW_WHICH_MEASUREMENTTYPE_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.showwhichmeasurementpreference";
    public static final String SHOW_WHICH_LIGHTNINGS_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.showwhichlightings";
    public static final String MAP_TYPE_PREFERENCEKEY = "com.ralsaria.pflotshstorm.maptype";
    public static final String TOUCHED_PREFERENCEKEY = "com.ralsaria.pflotshstorm.touched";
    public static final String LOAD_MODE_PREFERENCEKEY = "com.ralsaria.pflotshstorm.loadmode";
    public static final String SATELITE_TYPE_PREFERENCEKEY =
            "com.ralsaria.pflotshtropical.satellitetype";
    public static final String UNIT_TYPE_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.unittype";
    public static final String WIND_PREFERENCEKEY = "com.ralsaria.pflotsh.windmode";
    public static final String SHOW_FORECAST_PREFERENCEKEY = "com.ralsaria.pflotsh.showforecast";
    public static final String SHOW_ABOINFO_ALERT_PREFERENCEKEY = "com.ralsaria.pflotsh.showalert";
    public static final String SELECTED_TYPE_PREFERENCEKEY = "com.ralsaria.pflotsh.selectedtype";
    public static final String SHOW_LAYERINFO_PREFERENCEKEY = "com.ralsaria.library.layerinfo" +
            ".preferencekey";
    public static final String UDID_PREFERENCEKEY = "com.ralsaria.pflotsh.udid";
    public static final String CACHE_UDID_PREFERENCEKEY = "com.ralsaria.pflotsh.cacheudidpreferenceok";
    /**
     * Holds an expiry time in epoch milliseconds, not a flag. purchaseFromECMWF writes now plus 30
     * days and checkIfSubscription3y writes now plus 1080 days. isPurchased compares it with the
     * current time and writes 0 once it has passed.
     */
    public static final String PURCHASE_VIA_ECMWF_PREFERENCEKEY =
            "com.ralsaria.pflotshstorm.ecmwflicense.20190226";
    /**
     * Counts isPurchased checks made without a licence. While the incremented count stays below
     * 21, access is allowed. checkIfSubscription3y stores 100 here, so that grace period is over
     * at once.
     */
    public static final String NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY =
            "com.ralsaria.pflotsh.purchtries";
    public static final String LAST_LATITUDE_PREFERENCEKEY = "com.ralsaria.pflotsh.lastlattitude";
    public static final String LAST_LONGITUDE_PREFERENCEKEY = "com.ralsaria.pflotsh.lastlongitude";
    public static final String FAVORITES_PREFERENCEKEY = "com.ralsaria.pflotshstorm.favorites";
    /**
     * Set by pingECMWF to a random value from 0 to 798 and sent as the last path segment of the
     * ping URI.
     */
    static int challenge;

    /**
     * Process-wide licence flag; being static, it outlives a single activity instance. It is set
     * true by handlePurchase, stringDownloaded, purchaseForFriends, checkIfSubscription3y and an
     * unexpired date in isPurchased, and only isPurchased sets it back to false.
     */
    static boolean purchased;
    /**
     * Sent as the price extra to the StormDetailActivity purchase and welcome screens.
     */
    public static String price = "";

    String menuType;
    /**
     * Flat array of title/type pairs: titles sit at even positions and types at odd ones.
     * changeType(int) reads menu[2p] and menu[2p+1], and onCreate2 takes the title of a found type
     * from the entry just before it.
     */
    String[] menu;
    /**
     * calendar is the time of the main frame: history frames step back from it and future frames
     * step forward. latestCalendar is assigned in setRightTime only while it is null, so it keeps
     * the newest time since it was last cleared. refresh and toggleViewMode clear both of them.
     */
    Calendar calendar;
    Calendar latestCalendar;
    /**
     * Step received in setRightTime. When it is non-zero, onCameraIdle applies it to each new main
     * MapData through setStep.
     */
    int defaultStep;
    /**
     * The main frame sits at timeline index nrOfHistoryImages, with history before it and future
     * after it. Values set in this class: 18/12 for radar-like types, 20/0 for sat and
     * observations, 0/24 in 24-hour mode, and 0/1 for ENSEMBLE_TRACK.
     */
    int nrOfHistoryImages;
    int nrOfFutureImages;

    /**
     * Request codes dispatched in onActivityResult. startSummaryView also uses
     * START_PARAMETER_REQUEST, so a RESULT_OK from SummaryActivity goes through the same type and
     * time branch as the parameter list.
     */
    static final int START_PURCHASE_REQUEST = 1;
    static final int START_PARAMETER_REQUEST = 20;
    static final int START_FAVORITES_REQUEST = 50;
    /**
     * Static, set by setVersionName and passed to the about screen as an extra.
     */
    public static String versionName;

    public GoogleMap mMap;
    public MapFragment mapFragment;
    private ImageView mOverlayView;
    private StormView mStormView;
    private ImageView mHaendli;
    public float density;
    public float screenHeight;
    public float screenWidth;
    private ImageView mLeftButton;
    private ImageView mRightButton;
    private ImageView mPlayButton;
    public TimeView mTimeView;
    private RelativeLayout forecastWarning;
    private RelativeLayout hailWarning;
    private TextView forecastTextView;
    private TextView hailTextView;
    private TextView mTimeTextView;
    private TextView wlanTextView;
    private FrameLayout gifView;
    private TextView gifTextView;
    private TextView gifOkView;
    private FrameLayout timeGroup;
    /**
     * Frame for the current camera bounds and calendar. onCameraIdle replaces it on every load,
     * and imageIsReady clones it as the template for every history, future and forecast frame.
     */
    private MapData mainPflotshImage;
    private Bitmap alternativeImage;
    private DrawerLayout mDrawerLayout;

    public Location mLastKnownLocation;

    private boolean mLocationPermissionGranted;

    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 303;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Fallback camera target. onCreate2 replaces it with the stored last map centre only when both
     * stored coordinates are non-zero, so a stored latitude or longitude of exactly 0 keeps this
     * default.
     */
    private LatLng mDefaultLocation = new LatLng(47.366, 8.55);
    /**
     * Zoom used when the camera jumps to the default or device location; setDefaultZoom can change
     * it.
     */
    private float DEFAULT_ZOOM = 9;

    /**
     * Load progress, reset by onCameraIdle before each load. mainImageComplete lets imageIsReady
     * run its main-frame branch once per load and keeps playPauseAnimation from starting early.
     * loadedHistoryImages counts successful side-frame callbacks.
     */
    boolean allImagesLoaded = false;
    int loadedHistoryImages = 0;
    boolean mainImageComplete = false;
    String imageType = "";
    private ServerRequests serverRequests;
    /**
     * History frames oldest first, then real future frames, then forecast frames; the main frame
     * is never in it. Rebuilt by imageIsReady after each main load and null until the first one,
     * which several methods check.
     */
    private ArrayList<MapData> pflotshImageArrayList;
    /**
     * Read from preferences in onResume. When it is true, imageIsReady appends forecast frames
     * after the real future frames.
     */
    boolean showForecast = true;
    /**
     * Overlay opacity. resetAlpha restores 0.55 and setAlpha stores any new value, which
     * imageIsReady reapplies after each main load.
     */
    final float DEFAULT_ALPHA = 0.55f;
    private float alpha = DEFAULT_ALPHA;

    String TAG = "mapsactivity";

    private boolean onStart = true;
    /**
     * Auto-refresh timer. indexChanged posts refreshRunnable 120 s after the main frame is
     * selected and cancels it on any index change, and onPause cancels it too. So an automatic
     * reload happens only after two minutes resting on the main frame.
     */
    final Handler refreshHandler = new Handler();
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(false);
        }
    };

    /**
     * Cleared by pingECMWF when no activity resolves the ping URI. handleECMWFSituation then shows
     * the cancel message instead of offering the transfer button.
     */
    private boolean ecmwfIsInstalled = true;
    /**
     * Set once the transfer intent has been started. It switches handleECMWFSituation to its
     * transfer-result messages and makes onActivityResult show that dialog again after a reply.
     */
    private boolean tried3ytransfer = false;
    /**
     * showHail is a radar variant: changeType maps type hail to imageType radar with this flag
     * set. show24hPrediction is the 24-hour mode flipped by toggleViewMode.
     */
    boolean showHail = false;
    boolean show24hPrediction = false;
    /**
     * Timeline index currently displayed. animate advances from it, and onCameraIdle resets it to
     * the main slot.
     */
    int shownIndex = 0;
    /**
     * 0 loads side frames automatically only while Wi-Fi is on, and 1 always does. Any other value
     * never loads them automatically and shows wlanTextView instead, whose tap starts
     * loadSideImages.
     */
    int loadmode;
    /**
     * askForPermission lets updateLocationUI ask for location permission once, and refresh(true)
     * arms it again. While isAskingForPermission is set, onCameraIdle returns early, so nothing
     * loads until onRequestPermissionsResult clears it.
     */
    boolean askForPermission = true;
    boolean isAskingForPermission = false;
    boolean friendTry = false;
    /**
     * Selected timeline index. It is initialised from nrOfHistoryImages, which is still 0 when
     * fields initialise, so it starts at 0.
     */
    int panIndex = nrOfHistoryImages;
    /**
     * -1 means not chosen. gifOkViewClicked fills both from panIndex, and createGif resets both to
     * -1 after success, cancel or failure.
     */
    int startGif = -1;
    int endGif = -1;

    /**
     * canceled is set by the progress dialog's Cancel button and checked by generateGIF before
     * each frame. progressAlert is dismissed on the UI thread by createGif.
     */
    boolean canceled = false;
    AlertDialog progressAlert;
    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    /**
     * productID is replaced through getSkuName in createConnectionToBillingAPI, and handlePurchase
     * matches purchases against it. buyFullVersion does nothing while productDetails is null.
     */
    String productType = BillingClient.ProductType.SUBS;
    BillingClient mBillingClient;
    String productID = "???";
    ProductDetails productDetails = null;

    AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = response -> Log.v(TAG, "Purchase " +
            "acknowledged");

    /**
     * Lets disableAllPurchases trigger the licence check at most once per activity instance.
     */
    private boolean initialSubscriptionWarningShown;
    /**
     * Zoom of the last load. onCameraIdle clears the ServerRequests cache whenever the zoom
     * differs, and changeType for observations zooms out to 6.2 when it is above that.
     */
    float zoom;
    /**
     * pingECMWF sets this whenever it runs outside the companion flavor, even if the ping cannot
     * be sent. isPurchased pings only while it is false, and onActivityResult opens the purchase
     * site on a negative reply only while it is false. checkIfNotECMWFAndShowPurchaseSite clears
     * it before pinging again.
     */
    boolean pingedECMWFOnStart = false;
    public Projection projection;
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 5000;
    int DATABASE_AUTOCOMPLETE_REQUEST_CODE = 6000;

    /**
     * Timer used only for the frame animation. animate reposts itself here and pauseAnimation
     * removes every message, so anything else posted to this handler would be dropped too.
     */
    final Handler handler = new Handler();

    boolean isAnimating = false;

    @Override
    public MapData getPflotshImageForIndex(int index) {
        if (pflotshImageArrayList != null && index <= pflotshImageArrayList.size() || index == nrOfHistoryImages) {
            try {
                if (index < nrOfHistoryImages)
                    return pflotshImageArrayList.get(index);
                else if (index == nrOfHistoryImages)
                    return mainPflotshImage;
                else if (index > nrOfHistoryImages && pflotshImageArrayList.size() > index - 1)
                    return pflotshImageArrayList.get(index - 1);
            } catch (Exception ex) {
                Log.e(TAG, "Exception while getting pflotsh image:" + ex.getMessage());
                return null;
            }
        }
        return null;
    }

    private void animate() {
        // Removing pending callbacks first keeps a second timer chain from running in parallel
        // with the current one.
        handler.removeCallbacksAndMessages(null);
        if (pflotshImageArrayList == null)
            return;
        // Takes the index that mTimeView.selectNextPossible returns for the current frame and adds
        // one. Past the last slot, list size + 1, it wraps to 0: with 30 listed frames, index 31
        // becomes 0.
        shownIndex = mTimeView.selectNextPossible(shownIndex)+ 1;
        if (shownIndex == pflotshImageArrayList.size() + 1)
            shownIndex = 0;
        int nextAnimationTime;
        // History, main, model and 24-hour frames are shown for 333 ms. A forecast frame whose
        // predecessor in the list is a non-forecast frame is held for 1000 ms; later forecast
        // frames go back to 333 ms.
        if (mainPflotshImage.isModel || show24hPrediction || shownIndex<=nrOfHistoryImages || pflotshImageArrayList.size()<=shownIndex-1 || pflotshImageArrayList==null || pflotshImageArrayList.get(shownIndex-1)==null || !pflotshImageArrayList.get(shownIndex-1).isForecast ||pflotshImageArrayList.get(shownIndex-2)==null)
            nextAnimationTime = 333;
        else if (pflotshImageArrayList.get(shownIndex-2).isForecast)
            nextAnimationTime = 333;
        else
            nextAnimationTime = 1000;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate();
            }
        }, nextAnimationTime);
    }

    /**
     * Starts the Play Billing purchase flow for productDetails. For subscriptions it picks an
     * offer token: the first offer, replaced by any offer whose id is freetrial, so a free-trial
     * offer wins when one exists. Without a token, the product is sent with no offer. If the store
     * answers that the item is already owned, retrievePurchases reads the existing purchases so
     * the licence is restored instead.
     */
    private void buyFullVersion() {
        Log.e(TAG, "Trying to purchase full version");

        if (productDetails == null) {
            Log.e(TAG, "*** Missing Purchase Information");
            return;
        }

        String offerToken = null;
        if (productType.equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && offerDetails.size() > 0) {
                for (int index = 0; index < offerDetails.size(); index++) {
                    ProductDetails.SubscriptionOfferDetails offerDetail = offerDetails.get(index);
                    String tag = offerDetail.getOfferId();
                    if (offerToken == null || "freetrial".equals(tag)) {
                        offerToken = offerDetail.getOfferToken();
                    }
                }
            }
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
        if (offerToken != null) {
            productDetailsParamsList = ListHelper.listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
            );
        } else {
            productDetailsParamsList = ListHelper.listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
				.build();

        // Launch the billing flow
        Log.e(TAG, "Launching billing flow");
        BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			retrievePurchases();
		}
    }

    /**
     * Opens the Places autocomplete overlay asking for location and display name; the choice
     * returns in onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE. With restrict, results
     * are limited to the box from 45°N 3°E to 56°N 17.5°E. Any exception, including a failed
     * initialisation, is printed and no screen opens.
     */
    private void callPlaceAutocompleteActivityIntent(boolean restrict) {
        try {
            // Places is initialised once per process with the google_api_key string resource;
            // later calls skip this.
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
            }
            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            List<Place.Field> fields = Arrays.asList(
                    Place.Field.LOCATION,
                    Place.Field.DISPLAY_NAME);

            Autocomplete.IntentBuilder intentBuilder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields);
            if (restrict) {
                intentBuilder.setLocationRestriction(RectangularBounds.newInstance(
                        new LatLng(45d, 3d),
                        new LatLng(56d, 17.5d)));
            }
            // Start the autocomplete intent.
            Intent intent = intentBuilder
                    .build(this);
            intent.putExtra("primary_color", Color.WHITE);
            intent.putExtra("primary_color_dark", Color.BLACK);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables the right button, which enters 24-hour mode, only for plain radar without hail, at a
     * time exactly equal to latestCalendar, and outside 24-hour mode. A single step back with
     * previousButton therefore disables it again.
     */
    private void checkIf24HToggleButtonMustBeEnabled() {
        if ("radar".equals(imageType) && !showHail && (latestCalendar != null) && (calendar != null) &&
                (latestCalendar.getTimeInMillis() - calendar.getTimeInMillis() == 0) &&
                !show24hPrediction) {
            mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_right, null));
            mRightButton.setEnabled(true);
        } else {
            mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_right_disabled, null));
            mRightButton.setEnabled(false);
        }
    }

    /**
     * Defers runnable until the drawer reports it has closed. The listener removes itself before
     * running, so each registration fires once. The navigation handler registers it and then calls
     * closeDrawers.
     */
    private void closeDrawerAndExecute(Runnable runnable) {
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerLayout.removeDrawerListener(this);
                runnable.run();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * productID must be resolved before the client exists, because handlePurchase compares every
     * purchase with it. The activity is the purchases listener, so launchBillingFlow results
     * arrive in onPurchasesUpdated, and connection events go to BillingListener.
     */
    private void createConnectionToBillingAPI() {
        productID = getSkuName();
        mBillingClient = BillingClient.newBuilder(MapsActivity.this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Kick off the connection to Google Play
        mBillingClient.startConnection(new BillingListener(this));
    }

    /**
     * Called by retrievePurchases when no purchases are owned. It acts once per instance and only
     * while unlicensed. It does nothing when the activity was opened by a URI whose host starts
     * with pflotsh in the companion flavor. Otherwise, unless the type is observations, it calls
     * isPurchased(true), which may ping the companion app or open the purchase site.
     */
    private void disableAllPurchases() {
        if (!purchased && !initialSubscriptionWarningShown) {
            if (getIntent() == null || getIntent().getData() == null || !getIntent().getData().getHost().startsWith("pflotsh")
            || !this.getString(R.string.app_name).equals("Pflotsh ECMWF")) {
                initialSubscriptionWarningShown = true;
                if (!imageType.equals("observations")) {
                    Log.i(TAG, "Not purchased, triggering purchase screen");
                    isPurchased(true);
                }
            }
        }
    }

    /**
     * Runs after a confirmed purchase. It turns off the alert extra that showPurchaseSite adds,
     * shows the success toast, and reloads through onShake(2), which is refresh(true).
     */
    private void enableAllPurchases() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean(SHOW_ABOINFO_ALERT_PREFERENCEKEY, false)
                .apply();
        Toast.makeText(this, R.string.purchase_success, Toast.LENGTH_LONG).show();
        onShake(2);
    }

    /**
     * Linear scan returning the last position whose entry equals type, or -1. Titles are compared
     * too, so a title string equal to a type would also match. For a genuine type the result is
     * odd, and its title is at result - 1.
     */
    private int findTypeInMenu(String type) {
        int result = -1;
        int i = 0;
        for (String currentType : menu) {
            if (currentType.equals(type)) {
                result = i;
            }
            i++;
        }
        return result;
    }

    /**
     * Runs once per install. While its private preferences file lacks the fixed key, it deletes
     * four map-library data files from the files directory, then stores the key. Missing files
     * only make delete return false. An exception skips storing the key, so the deletion runs
     * again on the next launch.
     */
    private void fixGoogleMapBug() {
        try {
            SharedPreferences googleBugPrefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);

            if (!googleBugPrefs.contains("fixed")) {
                File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
                File corruptedSavedClientParams = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File corruptedServerControlledParams = new File(getFilesDir() , "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File corruptedServerControlledParamsV1 = new File(getFilesDir() , "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

                corruptedZoomTables.delete();
                corruptedSavedClientParams.delete();
                corruptedServerControlledParams.delete();
                corruptedServerControlledParamsV1.delete();
                googleBugPrefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while trying to fix Google Map Bug: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Uses the locale's medium-date, short-time pattern with an abbreviated weekday and a comma in
     * front. A null calendar gives an empty string, which is how labels are cleared.
     */
    public static String formatCalendar(Calendar calendar) {
        String myFormat = "EEE, " + ((SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.SHORT)).toLocalizedPattern();
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        if (calendar == null) {
            return "";
        }
        return sdf.format(calendar.getTime());
    }

    /**
     * Asynchronous: the camera moves when the last known location arrives, and nothing happens
     * without permission. A location south of the equator (latitude below 0) falls back to
     * mDefaultLocation. Otherwise the camera centres on it, keeping a current zoom above
     * DEFAULT_ZOOM: 11 stays 11, while 5 becomes 9. The position is stored under the latitude and
     * longitude keys. No location, or a SecurityException, moves to the default.
     */
    private void getDeviceLocation() {
        try {
            if (mLocationPermissionGranted) {
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            if (mLastKnownLocation.getLatitude()<0.0) {
                                Log.d(TAG, "Current location is under the equator. Using defaults.");
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                            }
                            else
                            {
                                if (mMap.getCameraPosition().zoom > DEFAULT_ZOOM)
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), mMap.getCameraPosition().zoom));
                                else
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
                                PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                                        .edit()
                                        .putFloat("latitude", (float) MapsActivity.this.mLastKnownLocation.getLatitude())
                                        .putFloat("longitude", (float) MapsActivity.this.mLastKnownLocation.getLongitude())
                                        .apply();
                            }
                        }
                        else {
                            Log.d(TAG, "Current location is null. Using defaults.");
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
        }
    }

    /**
     * Sends the observation code lookFor with the last known position, the stored UDID and the
     * current main frame. Nothing is sent without permission or a location, and the position is
     * stored as in getDeviceLocation.
     */
    private void getLocationForObservationAndReport(final String lookFor) {
        try {
            if (mLocationPermissionGranted) {
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            Log.v(TAG, "Sending report for: " + mLastKnownLocation.getLatitude()
                            + " : " + mLastKnownLocation.getLongitude());
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
                            String udid = preferences.getString(UDID_PREFERENCEKEY, "");
                            Utils.reportObservation(
                                    mLastKnownLocation.getLatitude(),
                                    mLastKnownLocation.getLongitude(),
                                    lookFor,
                                    udid,
                                    mainPflotshImage);
                            preferences.edit()
                                    .putFloat("latitude", (float) mLastKnownLocation.getLatitude())
                                    .putFloat("longitude", (float) mLastKnownLocation.getLongitude())
                                    .apply();
                        }
                        else {
                            Log.e(TAG, "Current location is null. Not reporting.");
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e(TAG, "Exception while getting Location for Reporting: " + e.getMessage());
        }
    }
    /**
     * Like getDeviceLocation, but it opens the summary instead of moving the camera. Every path,
     * including missing permission, southern latitudes and errors, ends in startSummaryView, which
     * still requires a licence.
     */
    private void getLocationForSummaryView() {
        try {
            if (mLocationPermissionGranted) {
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastKnownLocation = task.getResult();
                            if (mLastKnownLocation.getLatitude()<0.0) {
                                Log.d(TAG, "Current location is under the equator. Using defaults.");
                                startSummaryView(mDefaultLocation.latitude, mDefaultLocation.longitude);
                            }
                            else
                            {
                                startSummaryView(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude());
                                PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                                        .edit()
                                        .putFloat("latitude", (float) mLastKnownLocation.getLatitude())
                                        .putFloat("longitude", (float) mLastKnownLocation.getLongitude())
                                        .apply();
                            }
                        }
                        else {
                            Log.d(TAG, "Current location is null. Using defaults.");
                            startSummaryView(mDefaultLocation.latitude, mDefaultLocation.longitude);
                        }
                    }
                });
            }
            else
                startSummaryView(mDefaultLocation.latitude, mDefaultLocation.longitude);
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
            startSummaryView(mDefaultLocation.latitude, mDefaultLocation.longitude);
        }
    }

    /**
     * When permission is already granted, it records that and re-enters updateLocationUI, which
     * then takes its granted branch, so there is no loop. Otherwise the request's answer continues
     * in onRequestPermissionsResult.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            updateLocationUI();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public static boolean getPurchasedState() {
        return purchased;
    }

    /**
     * Two package names map to fixed product ids. Every other flavor appends .subscription1y_a to
     * its package_name string resource.
     */
    private String getSkuName() {
        if (getString(R.string.package_name).equals("com.ralsaria.pflotsh.storm_a"))
            return "com.ralsaria.pflotsh.subscription1y_a";
        else if (getString(R.string.package_name).equals("com.ralsaria.pflotsh.superhd_a"))
            return "com.ralsaria.pflotsh.superhd_a.subscription_1y_a";
        return getString(R.string.package_name) + ".subscription1y_a";
    }

    /**
     * Two-tap range picker. The first tap stores panIndex as the start; the second stores the end,
     * swaps a reversed pair and widens an equal pair by one: taps at 20 then 12 give 12..20, and 5
     * then 5 give 5..6. createAnimatedGif then runs. Later taps are ignored until createGif resets
     * both values to -1.
     */
    private void gifOkViewClicked() {
        if (startGif == -1) {
            startGif = panIndex;
            gifTextView.setText(getString(R.string.selectsecondpoint));
        } else {
            if (endGif == -1) {
                endGif = panIndex;
                if (endGif < startGif) {
                    int temp = startGif;
                    startGif = endGif;
                    endGif = temp;
                } else if (endGif == startGif) {
                    endGif = startGif + 1;
                }
                createAnimatedGif();
            }
        }
    }

    /**
     * Runs only for two package names and shows one status dialog. After a transfer attempt it
     * reports whether the three-year flag was stored. Otherwise, a licensed user sees the
     * activated message when the stored date lies ahead or a UDID or three-year flag exists;
     * failing that, the transfer offer with Cancel appears if the companion resolved. Unlicensed
     * users are asked to activate.
     */
    private void handleECMWFSituation() {
        if (getString(R.string.package_name).equals("com.ralsaria.pflotsh.beach_a") || getString(R.string.package_name).equals("com.ralsaria.pflotsh.sail_a")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            long ecmwfDate = preferences.getLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0);
            boolean hasUDID = preferences.getBoolean(CACHE_UDID_PREFERENCEKEY, false);
            boolean has3y = preferences.getBoolean("activatedECMWF3y", false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int skipButton = R.string.ok;
            if (tried3ytransfer) {
                if (has3y)
                    builder.setMessage(R.string.ecmwf_3ysuccess);
                else {
                    builder.setMessage(R.string.ecmwf_3ycancel);
                }
            }
            else {
                if (purchased) {
                    if (ecmwfDate >= System.currentTimeMillis() || hasUDID || has3y) {
                        builder.setMessage(R.string.activated_ecmwf);
                    }
                    else {
                        if (ecmwfIsInstalled) {
                            builder.setMessage(R.string.activate_on_ecmwf_needed);
                            builder.setPositiveButton(R.string.activate_on_ecmwf_now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    aboTransferECMWF();
                                }
                            });
                            // With the transfer button present, the dismiss button reads Cancel
                            // instead of OK.
                            skipButton = R.string.cancel;
                        }
                        else
                            builder.setMessage(R.string.ecmwf_3ycancel);
                    }
                }
                else {
                    builder.setMessage(R.string.please_activate_on_ecmwf);
                }
            }
            builder.setNegativeButton(skipButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * True when WifiManager reports Wi-Fi switched on; imageIsReady uses it to decide automatic
     * side-frame loading in loadmode 0.
     */
    private boolean isInWifi() {
        boolean isInWifi = false;
        WifiManager mgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (mgr != null && mgr.isWifiEnabled()) {
            isInWifi = true;
        }

        return isInWifi;
    }

    /**
     * Second start-up stage, posted from onCreate after billing setup. It inflates the layout
     * first, because every findViewById below depends on it. It then restores the last map centre,
     * binds views and listeners, picks the initial type, measures the screen in dp, and requests
     * the map. It also ensures a UDID exists, downloads the message list, pings the companion app
     * after 1 s, and shows its status dialog after 4 s.
     */
    private void onCreate2() {
        setContentView(R.layout.activity_maps);

        float latitude = PreferenceManager.getDefaultSharedPreferences(this).getFloat(LAST_LATITUDE_PREFERENCEKEY, 0);
        float longitude = PreferenceManager.getDefaultSharedPreferences(this).getFloat(LAST_LONGITUDE_PREFERENCEKEY, 0);
        if (latitude != 0 && longitude != 0)
            mDefaultLocation = new LatLng(latitude, longitude);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        mOverlayView = findViewById(R.id.overlay);
        ImageView previousButton = findViewById(R.id.previousButton);
        ImageView nextButton = findViewById(R.id.nextButton);
        ImageView favoriteButton = findViewById(R.id.favoriteButton);
        mHaendli = findViewById(R.id.haendli);
        mHaendli.setVisibility(View.INVISIBLE);
        mLeftButton = findViewById(R.id.leftButton);
        mRightButton = findViewById(R.id.rightButton);
        mPlayButton = findViewById(R.id.playButton);
        mTimeTextView = findViewById(R.id.timeTextView);
        mStormView = findViewById(R.id.stormView);
        forecastTextView = findViewById(R.id.forecastTextView);
        forecastWarning = findViewById(R.id.forecastWarning);
        hailWarning = findViewById(R.id.hailWarning);
        hailWarning.setVisibility(View.INVISIBLE);
        hailTextView = findViewById(R.id.hailTextView);
        mTimeView = findViewById(R.id.timeView);
        wlanTextView = findViewById(R.id.wlanTextView);
        wlanTextView.setVisibility(View.GONE);
        gifView = findViewById(R.id.gifView);
        gifTextView = findViewById(R.id.gifTextView);
        gifOkView = findViewById(R.id.gifOkView);
        gifOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gifOkViewClicked();
            }
        });
        gifView.setVisibility(View.GONE);
        timeGroup = findViewById(R.id.timeGroup);
        // Shown instead of automatic loading in the load modes that skip it; a tap hides it and
        // loads all side frames.
        wlanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wlanTextView.setVisibility(View.INVISIBLE);
                loadSideImages();
            }
        });

        mDrawerLayout = findViewById(R.id.drawerLayout);
        NavigationView navigationView = findViewById(R.id.nv);
        navigationView.setItemIconTintList(null);
        // Items are matched by their localised titles, so any change to those string resources
        // changes the matching. Each action waits until the drawer has closed, and closeDrawers at
        // the end closes it for every item, matched or not.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getTitle().equals(getString(R.string.find))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Two flavor names use the app's own SearchActivity, answered under
                            // DATABASE_AUTOCOMPLETE_REQUEST_CODE; all others use the Places
                            // overlay.
                            if (getString(R.string.app_name).equals("Pflotsh Storm") ||
                                    getString(R.string.app_name).equals("Pflotsh SuperHD")) {
                                Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
                                startActivityForResult(intent, DATABASE_AUTOCOMPLETE_REQUEST_CODE);
                            }
                            else {
                                boolean restrict = getString(R.string.app_name).equals("Pflotsh Storm") || getString(R.string.app_name).equals("Pflotsh SuperHD");
                                callPlaceAutocompleteActivityIntent(restrict);
                            }
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.refresh))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            refresh(false);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.replay))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            refresh(true);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.summary))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            getLocationForSummaryView();
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.gif))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            startConfiguringAnimatedGif();
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.report_observation))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            observation("main");
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.show_favorites))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showFavorites();
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.mapoptions))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.buttonlabel_aboinfo))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent",
                                    "aboinfo");
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra",
                                    MapsActivity.price);
                            intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", MapsActivity.purchased);
                            intent.putExtra("type", imageType);
                            startActivityForResult(intent, START_PURCHASE_REQUEST);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.about))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent",
                                    "about");
                            intent.putExtra("type", imageType);
                            intent.putExtra("com.ralsaria.pflotsh.stormDetailVersionIntent", versionName);
                            startActivityForResult(intent, START_PURCHASE_REQUEST);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                else if (item.getTitle().equals(getString(R.string.support))) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String lang = getString(R.string.LANG);
                            String url = "https://radarapp.example/" + lang + "/support.html";
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    };
                    closeDrawerAndExecute(runnable);
                }
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        Button mainMenuButton = findViewById(R.id.mainMenuButton);
        Button infoButton = findViewById(R.id.infoButton);

        // Picks the info key: hail and 24-hour mode override the type, RADARPR and radarmerged map
        // to fixed keys, and other types turn slashes into underscores, so a/b becomes a_b. The
        // layer extra names the frame at panIndex, or the main frame if none, prefixed with its
        // build time for forecast and model frames.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent",
                        "info");
                if (showHail) {
                    intent.putExtra("type", "hail");
                }
                else if (show24hPrediction)
                {
                    intent.putExtra("type", "maxDBZ");
                }
                else if (imageType.equals("RADARPR"))
                {
                    intent.putExtra("type", "SWEEP_V");
                }
                else if (imageType.equals("radarmerged"))
                {
                    intent.putExtra("type", "REFBrad_pubnc");
                }
                else
                    intent.putExtra("type", imageType.replace("/", "_"));
                if (mainPflotshImage!=null) {
                    MapData image = getPflotshImageForIndex(panIndex);
                    if (image==null)
                        image = mainPflotshImage;
                    String extra = image.layerName;
                    if (image.isForecast || image.isModel) {
                        extra = MapData.formatTime(image.buildTime) + " " + extra;
                    }
                    intent.putExtra("layer", extra);
                }
                startActivity(intent);
            }
        });

        mLoadingSpinner = findViewById(R.id.loadingSpinner);
        mLoadingSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#508dbd"),
                PorterDuff.Mode.SRC_IN);

        // The TimeView gets its delegate and the counts current at this point. changeType,
        // toggleViewMode and imageIsReady push new counts later.
        mTimeView.setDelegate(this);
        mTimeView.setNumberOfHistoryImages(nrOfHistoryImages);
        mTimeView.setNumberOfFutureImages(nrOfFutureImages);
        hailWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHail();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseAnimation();
            }
        });
        playHaendli = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TOUCHED_PREFERENCEKEY, false);

        // Steps the main time back by the current frame's stepMinutes, then reloads the way a
        // camera move does: onCameraMoveStarted cancels and clears, panIndex returns to the main
        // slot, and onCameraIdle loads. It works only for observations or with a licence, and only
        // once a time is known.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageType.equals("observations") || isPurchased()) {
                    if (calendar!=null) {
                        calendar.add(Calendar.MINUTE, -mainPflotshImage.stepMinutes);
                        onCameraMoveStarted(-1);
                        panIndex = nrOfHistoryImages;
                        onCameraIdle();
                    }
                }
            }
        });

        // The same as previousButton, but forward by one step. No upper bound is checked here, so
        // the time can pass latestCalendar.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageType.equals("observations") || isPurchased()) {
                    if (calendar!=null) {
                        calendar.add(Calendar.MINUTE, mainPflotshImage.stepMinutes);
                        Log.v(TAG, "Calendar = " + MapData.formatTime(latestCalendar));
                        panIndex = nrOfHistoryImages;
                        onCameraMoveStarted(-1);
                        onCameraIdle();
                    }
                }
            }
        });

        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavorites();
            }
        });

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleViewMode(true);
            }
        });
        // Starts disabled because the left button leaves 24-hour mode, which is off at start;
        // toggleViewMode enables it.
        mLeftButton.setEnabled(false);

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleViewMode(true);
            }
        });

        mTimeTextView.setText("");
        // A tap opens the date-then-time picker, and a long press reloads without the location
        // step.
        mTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        mTimeTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                refresh(false);
                return true;
            }
        });

        // For one flavor name, the type comes from preferences, defaulting to menu[1], the first
        // type in the flat array. A stored hail type becomes radar with showHail. Other flavors
        // take the default and title from Utils by menuType and, for superhd and ecmwf menus, turn
        // the play button into a summary button.
        if (getString(R.string.app_name).equals("Pflotsh Storm")) {
            forecastWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            String selectedType = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_TYPE_PREFERENCEKEY, menu[1]);

            int index = findTypeInMenu(selectedType);
            if (index!=-1) {
                // Types sit at odd positions, so index - 1 is the matching title resource name.
                forecastTextView.setText(getString(menu[index-1]));
            }
            imageType = selectedType;
            if (imageType.equals("hail")) {
                imageType = "radar";
                showHail = true;
            }
            else
                showHail = false;
        }
        else {
            mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_right_disabled, null));
            mRightButton.setEnabled(false);

            forecastWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            String defaultType = Utils.getDefaultType(menuType);
            String selectedType = PreferenceManager.getDefaultSharedPreferences(this).getString(SELECTED_TYPE_PREFERENCEKEY, defaultType);

            forecastTextView.setText(getString(Utils.getTitleKey(selectedType, menuType)));
            imageType = selectedType;
            if (menuType.equals("superhd") || menuType.equals("ecmwf")) {
                mPlayButton.setVisibility(View.VISIBLE);
                mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.summary));
                mPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMap != null && mMap.getCameraPosition() != null) {
                            if (mStormView.crosshairLatLng != null)
                                onMapLongClick(mStormView.crosshairLatLng);
                            else
                                getLocationForSummaryView();
                        }
                    }
                });
            }
            else
                mPlayButton.setVisibility(View.GONE);
        }
        // Screen size is kept in dp, pixels divided by density: 1080 px at density 3 gives
        // screenWidth 360. onCameraIdle and generateGIF convert view sizes with the same density.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float scale = getResources().getDisplayMetrics().density;
        density = scale;
        screenWidth = size.x / scale;
        screenHeight = size.y / scale;

        // onMapReady continues start-up once the map exists. mMap stays null until then, and
        // several methods return early on that.
        mapFragment.getMapAsync(this);
        resetAlpha();
        serverRequests = ServerRequests.getInstance();

        // The UDID is generated only when none is stored, so it stays stable across launches;
        // stringDownloaded matches it against the message list.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(UDID_PREFERENCEKEY, null) == null)
            generateRandomUDIDStringAndSaveToSharedPrefs();

        // The answer arrives in stringDownloaded under the key messages. The path uses the app's
        // language string and its lowercased name without the pflotsh prefix.
        ServerRequests.getInstance().downloadString(this, "messages", "https://radarapp.example/messages/" + getString(R.string.LANG) + "/android/" + getString(R.string.app_name).toLowerCase().replace("pflotsh ", "") + "/messages.txt");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pingECMWF();
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleECMWFSituation();
            }
        }, 4000);
    }

    /**
     * The count is only logged. Every caller gets a full refresh that also goes through the
     * location step.
     */
    private void onShake(int count) {
        Log.v(TAG, "Shake: " + count);
        refresh(true);
    }

    /**
     * Returns at once for all flavors except one, leaving the animation handler and play icon
     * untouched. Only that flavor keeps the play button wired to playPauseAnimation.
     */
    private void pauseAnimation() {
        if (!getString(R.string.app_name).equals("Pflotsh Storm"))
            return;
        isAnimating = false;
        handler.removeCallbacksAndMessages(null);
        mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.play));
    }

    /**
     * Slides the hint image left, then right, 2 s each, converting dp to pixels with density, and
     * hides it at the end. At screenWidth 360 and density 3, it moves to -450 px and then to 345
     * px.
     */
    private void playHaendliAnimation() {
        mHaendli.setVisibility(View.VISIBLE);
        mHaendli.animate().translationX((-screenWidth + 60) * density / 2).setDuration(2000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mHaendli.animate().translationX((screenWidth - 130) * density / 2).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mHaendli.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Ignored until the main frame has loaded. Otherwise it toggles between starting animate and
     * pausing.
     */
    private void playPauseAnimation() {
        if (!mainImageComplete)
            return;
        isAnimating = !isAnimating;
        if (isAnimating) {
            mPlayButton.setBackground(ContextCompat.getDrawable(this, R.drawable.pause));
            animate();
        }
        else {
            pauseAnimation();
        }
    }

    /**
     * Reloads when allowed: cancels current loads, resets the selection to the main slot, clears
     * both calendars so the next MapData has no fixed time, and empties Utils.lastRequest. Without
     * the location step it loads straight away. With it, it warns when the GPS provider is off,
     * allows one new permission request, and hands over to updateLocationUI.
     */
    private void refresh(boolean getGps) {
        if ((imageType.equals("observations") || isPurchased()) && mMap!=null) {
            panIndex = nrOfHistoryImages;
            onCameraMoveStarted(-1);
            latestCalendar = null;
            calendar = null;
            Utils.lastRequest = "";
            if (!getGps)
                onCameraIdle();
            else {
                try {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Log.e("About GPS", "GPS is Enabled in your devide");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("About GPS", "GPS is not Enabled in your devide");
                                showGPSDisabledAlertToUser();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                askForPermission = true;
                updateLocationUI();
            }
        }
    }

    /**
     * Rewrites the stored favorites without the entry at index, as Gson JSON. An index outside the
     * array keeps every entry.
     */
    private void removeFavorite(Favorite[] favorites, int index) {
        List<Favorite> list = new ArrayList<>();
        for (int i = 0; i < favorites.length; i++) {
            if (index != i) {
                list.add(favorites[i]);
            }
        }
        Favorite[] newFavorites = list.toArray(new Favorite[list.size()]);
        Gson gson = new Gson();
        String json = gson.toJson(newFavorites);
        Log.v(TAG , "Favorites after deletion: " + json);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(FAVORITES_PREFERENCEKEY, json).apply();
    }

    /**
     * Asks billing for owned purchases of productType. Each one goes through handlePurchase, and
     * an empty answer leads to disableAllPurchases.
     */
    final void retrievePurchases() {
        MapsActivity activity = this;
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams
				.newBuilder()
				.setProductType(productType)
				.build(),
				(billingResult, purchases) -> {
					Log.e(TAG, "Number of purchases: " + purchases.size());
					if (purchases.size() > 0) {
						for (Purchase purchase : purchases) {
							activity.handlePurchase(purchase);
						}
					}
				    else {
                        Log.e(TAG, "Item is not purchased or was cancelled");
                        activity.disableAllPurchases();
                    }
				});
	}

    /**
     * Reads MAP_TYPE_PREFERENCEKEY: true gives hybrid, false the normal map. Called on map ready
     * and on every resume, so a change in settings shows up after returning.
     */
    private void setMapType() {
        boolean hybrid =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MAP_TYPE_PREFERENCEKEY, false);
        if (hybrid) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    private void showDateOnLabel(Calendar calendar) {
        mTimeTextView.setText(formatCalendar(calendar));
    }

    /**
     * Applies a saved favorite: leaves 24-hour mode, clears the request key for model frames, sets
     * a non-zero timestamp, and switches type without loading. It then moves the camera to the
     * stored spot or, when latitude, longitude and zoom are all 0, keeps the camera and loads
     * directly.
     */
    private void showFavorite(Favorite favorite) {
        panIndex = nrOfHistoryImages;
        if (show24hPrediction) {
            toggleViewMode(false);
        }
        if (mainPflotshImage != null && mainPflotshImage.isModel)
            Utils.lastRequest = "";
        if (favorite.timestamp != 0) {
            calendar.setTimeInMillis(favorite.timestamp);
        }
        if (favorite.imageType != null) {
            changeType(Utils.getTitleKey(favorite.imageType, menuType), favorite.imageType, false);
        }
        onCameraMoveStarted(-1);
        if (favorite.latitude != 0 || favorite.longitude != 0 || favorite.zoom != 0)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(favorite.latitude, favorite.longitude), favorite.zoom));
        else
            onCameraIdle();
    }

    /**
     * Needs a known time and a ready map. It passes the current time, camera and type so
     * FavoritesActivity can save them; a chosen favorite returns as JSON in onActivityResult.
     */
    private void showFavorites() {
        if (calendar != null && mMap != null) {
            Intent intent = new Intent(this, FavoritesActivity.class);
            intent.putExtra("timestamp", calendar.getTimeInMillis());
            intent.putExtra("latitude", mMap.getCameraPosition().target.latitude);
            intent.putExtra("longitude", mMap.getCameraPosition().target.longitude);
            intent.putExtra("zoom", mMap.getCameraPosition().zoom);
            intent.putExtra("imageType", imageType);

            startActivityForResult(intent, START_FAVORITES_REQUEST);
        }
    }

    /**
     * Non-cancellable; the positive button opens the system location settings.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.gogps),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                MapsActivity.this.startActivity(callGPSSettingIntent);
                            }
                        });
                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Only for German or English locales, and only once per install through the veryfirstDone
     * flag. The welcome screen uses the purchase request code, so its RESULT_OK starts the billing
     * flow.
     */
    private void showInfoIfNeeded() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("de") || lang.equals("en")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (!preferences.getBoolean("veryfirstDone", false)) {
                preferences.edit().putBoolean("veryfirstDone", true).apply();
                Intent intent = new Intent(this, StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent",
                        "welcome");
                intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra", price);
                intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", purchased);
                startActivityForResult(intent, START_PURCHASE_REQUEST);
            }
        }
    }

    private void showLoadingSpinner(boolean show) {
        if (show)
            mLoadingSpinner.setVisibility(View.VISIBLE);
        else
            mLoadingSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes hail as the selected type when showHail is set, since imageType is then radar; the
     * choice returns under START_PARAMETER_REQUEST.
     */
    private void showMenu() {
        Intent intent = new Intent(this, ParameterExpandableListViewActivity.class);
        intent.putExtra(ParameterExpandableListViewActivity.PARAMETER_TYPES_EXTRA, menuType);
        if (showHail) {
            intent.putExtra(ParameterExpandableListViewActivity.SELECTED_TYPE_EXTRA, "hail");
        }
        else
            intent.putExtra(ParameterExpandableListViewActivity.SELECTED_TYPE_EXTRA, imageType);

        startActivityForResult(intent, START_PARAMETER_REQUEST);
    }

    /**
     * Explains the notification permission and asks for it after OK. With cancelable off, the
     * dialog closes only through that button.
     */
    private void showPermissionNotification() {
        new AlertDialog.Builder(this)
                .setTitle("Flower Walks")
                .setMessage(getString(R.string.txt_permission_notification))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MapsActivity.this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showPurchaseDialog() {
        buyFullVersion();
    }

    /**
     * isPurchased() may itself open the purchase site, so an unlicensed tap ends there instead of
     * opening the summary.
     */
    private void startSummaryView(double latitude, double longitude) {
        if (this.isPurchased()) {
            Intent intent = new Intent(this, SummaryActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivityForResult(intent, START_PARAMETER_REQUEST);
        }
    }

    /**
     * Flips hail display, updates its label, and reloads the current view.
     */
    private void toggleHail() {
        showHail = !showHail;
        if (showHail)
            hailTextView.setText(getString(R.string.show_hail));
        else
            hailTextView.setText(getString(R.string.no_hail));

        onCameraMoveStarted(-1);
        onCameraIdle();
    }

    /**
     * Switches between 24-hour mode (0 history and 24 future frames, selection 0, left button on)
     * and normal mode (18 and 12, selection 18, right button on). With refresh it clears both
     * calendars and reloads; without it, only counts and buttons change. Nothing happens without a
     * licence.
     */
    private void toggleViewMode(boolean refresh) {
        if (this.isPurchased()) {
            show24hPrediction = !show24hPrediction;
            if (show24hPrediction) {
                mLeftButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_left, null));
                mLeftButton.setEnabled(true);
                mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_right_disabled, null));
                mRightButton.setEnabled(false);
                this.nrOfHistoryImages = 0;
                this.nrOfFutureImages = 24;
                panIndex = 0;
                mTimeView.setNumberOfHistoryImages(0);
                mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
                mTimeView.layoutCircles();
                if (refresh) {
                    this.calendar = null;
                    this.latestCalendar = null;
                    onCameraMoveStarted(-1);
                    onCameraIdle();
                }
            } else {
                mLeftButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_left_disabled, null));
                mLeftButton.setEnabled(false);
                mRightButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_right, null));
                mRightButton.setEnabled(true);
                this.nrOfHistoryImages = 18;
                this.nrOfFutureImages = 12;
                panIndex = 18;
                mTimeView.setNumberOfHistoryImages(18);
                mTimeView.setNumberOfFutureImages(this.nrOfFutureImages);
                mTimeView.layoutCircles();
                if (refresh) {
                    this.calendar = null;
                    this.latestCalendar = null;
                    onCameraMoveStarted(-1);
                    onCameraIdle();
                }
            }
        }
    }

    /**
     * Central location step after map ready, permission answers and location refreshes. It clears
     * the crosshair and re-reads the permission. With permission, it enables the location dot and
     * moves to the device location. Without it, it moves to mDefaultLocation and, once per arming,
     * asks for permission, which blocks onCameraIdle meanwhile. It also shows the first-run
     * welcome screen.
     */
    private void updateLocationUI() {
        if (mMap == null)
            return;

        if (mStormView != null)
            mStormView.setCrosshair(null);
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            }
            if (!mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(false);
                mLastKnownLocation = null;
                if (askForPermission) {
                    isAskingForPermission = true;
                    askForPermission = false;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                    getLocationPermission();
                }
                else {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
                }
            }
            else {
                mMap.setMyLocationEnabled(true);
                getDeviceLocation();
            }
            showInfoIfNeeded();
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
        }
    }

	/**
	 * Opens a custom-scheme URI whose host is the lowercased app name without spaces and whose
	 * path is the current time minus a fixed offset. In the companion flavor, handleIntent accepts
	 * the request only if its own clock reaches the same formula less than 8000 ms later. Returns
	 * early in the companion flavor itself, and tried3ytransfer is set only when some activity
	 * resolves the URI.
	 */
	public void aboTransferECMWF() {
        if (getString(R.string.app_name).equals("Pflotsh ECMWF")) {
            return;
        }
        Log.i(TAG, "Trying to transfer subscription to ECMWF");
        long challenge = System.currentTimeMillis() - 123456789;
        String aboTransferString = "pflotsh3y://" + getString(R.string.app_name).toLowerCase().replace(" ", "") + "/" + challenge;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(aboTransferString));
        Log.v(TAG, aboTransferString);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(intent, REQUEST_CODE_3Y_ECMWF);
            tried3ytransfer = true;
        }
        else
            Log.i(TAG, "Trying to transfer subscription to ECMWF failed as there is no such Intent");
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context before anything else, so every resource lookup in
        // this activity uses the chosen locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
        Log.d(TAG, "attachBaseContext");
    }

    /**
     * Position p reads the title at menu[2p] and the type at menu[2p+1], so position 2 uses
     * entries 4 and 5. Ignored until setMenu has filled the array.
     */
    public void changeType(int position) {
        if (menu == null) {
            return;
        }
        String title = menu[position * 2];
        String type = menu[position * 2 + 1];
        changeType(title, type, true);
    }

    /**
     * Clears the start-up ping flag so a new ping can be sent. If no app answers the ping URI, the
     * purchase site opens after 500 ms; otherwise the reply handled in onActivityResult decides.
     */
    public void checkIfNotECMWFAndShowPurchaseSite() {
        Log.i(TAG, "Checking if not ECMWF for purchased");
        pingedECMWFOnStart = false;
        boolean pinged = pingECMWF();
        if (!pinged) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPurchaseSite();
                }
            }, 500);
        }
    }

    /**
     * The companion flavor's answer to a ping: it returns this instance's licence state in
     * ECMWF_SUCCESS_EXTRA with result code 12 and finishes, so the calling app's onActivityResult
     * reads it.
     */
    public void checkIfPurchased() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (purchased)
            intent.putExtra(ECMWF_SUCCESS_EXTRA, true);
        else
            intent.putExtra(ECMWF_SUCCESS_EXTRA, false);
        this.setResult(REQUEST_CODE_PING_ECMWF, intent);
        this.finish();
    }

    /**
     * The answer to a transfer request. If already licensed, it replies without the three-year
     * extra. Otherwise it licenses itself for 1080 days and stores 100 tries so the grace period
     * is over. The long literal keeps 93,312,000,000 ms from overflowing an int. It finishes
     * either way.
     */
    public void checkIfSubscription3y() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (purchased)
            intent.putExtra(ECMWF_SUCCESS_EXTRA, false);
        else {
            purchased = true;
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            long newLicenseDate = gregorianCalendar.getTimeInMillis() + (1080l * 24 * 60 * 60 * 1000);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit()
                    .putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, newLicenseDate)
                    .apply();
            preferences.edit()
                    .putInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 100)
                    .apply();
            intent.putExtra(ECMWF_SUCCESS_EXTRA_3Y, true);
        }
        this.setResult(REQUEST_CODE_PING_ECMWF, intent);
        this.finish();
    }

    /**
     * Restores the time controls, shows a non-cancellable progress dialog whose Cancel only sets
     * canceled, and takes a map snapshot. That snapshot is the background of every GIF frame,
     * which startCreatingGif builds on a worker thread.
     */
    public void createAnimatedGif() {
        gifTextView.setText(getString(R.string.creatinggif));
        gifView.setVisibility(View.GONE);
        timeGroup.setVisibility(View.VISIBLE);
        canceled = false;
        Log.v(TAG, "Start creating gif");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(" ");
        builder.setView(R.layout.progress_dialog);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                canceled = true;
            }
        });
        progressAlert = builder.create();
        progressAlert.show();
        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                startCreatingGif(bitmap);
            }
        });
    }

    /**
     * For each StormView pixel row i, it takes the latitude interpolated linearly from maxLatitude
     * at row 0 to minLatitude at the bottom, and stores the map's screen y for it. With height 100
     * and latitudes 50 to 45, row 20 uses 49.0°.
     */
    public int[] createDistortionArray(MapData mapData) {
        int[] result = new int[mStormView.getHeight()];

        for (int i = 0; i < mStormView.getHeight(); i++) {
            double maxlat = mapData.maxLatitude;
            double minlat = mapData.minLatitude;
            double realLatitude = maxlat - i * (maxlat - minlat)/ mStormView.getHeight();
            double realLongitude = (mapData.maxLongitude - mapData.minLongitude)/2;
            LatLng currentLatLng = new LatLng(realLatitude, realLongitude);
            Point currentPoint = this.mMap.getProjection().toScreenLocation(currentLatLng);
            result[i] = currentPoint.y;
        }
        return result;
    }

    /**
     * Worker-thread body. It writes the GIF bytes to pflotsh.gif in the external files directory,
     * closes the dialog, and resets the TimeView and range on the UI thread. Unless cancelled, it
     * shares the file through the FileProvider authority package_name plus .provider. A null
     * result means cancelled, so no file is written. Failures reset the same state.
     */
    public void createGif(Bitmap bitmap) {
        try {
            byte[] data = generateGIF(bitmap);
            if (data != null) {
                try (FileOutputStream outputStream =
                        new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif")) {
                    outputStream.write(data);
                }
                Log.v(TAG, "Gif created");
            }
            else
                Log.v(TAG, "Gif creation cancelled");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimeView.selectIndex(0);
                    if (progressAlert != null && progressAlert.isShowing())
                        progressAlert.dismiss();
                }
            });
            startGif = -1;
            endGif = -1;
            if (!canceled) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/gif");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri contentUri = FileProvider.getUriForFile(MapsActivity.this, getString(R.string.package_name) + ".provider", new File(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif"));
                share.putExtra(Intent.EXTRA_STREAM, contentUri);

                startActivity(Intent.createChooser(share, ""));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            startGif = -1;
            endGif = -1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimeView.selectIndex(0);
                    if (progressAlert != null && progressAlert.isShowing())
                        progressAlert.dismiss();
                }
            });
        }
    }

    /**
     * For each image row i, it asks the map which latitude lies at screen point (width/2, i)
     * scaled by density. It stores where that latitude falls on the image's linear latitude scale:
     * height·(maxLatitude − lat)/(maxLatitude − minLatitude). With height 400, latitudes 50 to 40
     * and lat 47.5, this gives row 100. Latitudes must fall row by row; a rise is logged and
     * recomputed with mapData's own projection.
     */
    public int[] createProjectionArray(MapData mapData) {
        int[] result = new int[mapData.height];
        double lastLatitude = 90;
        for (int i = 0; i < mapData.height; i++) {
            Point currentPoint = new Point((int)((mapData.width/2) * density), (int)(i*density));
            LatLng currentLatLng = this.mMap.getProjection().fromScreenLocation(currentPoint);
            //If something went wrong recheck with own logic
            if (currentLatLng.latitude>lastLatitude) {
                Log.e(TAG, "lat>lastLat Original point: " + currentPoint.toString() + " Point " +
                        "projected back: " + mapData.getProjection().toScreenLocation(currentLatLng).toString());
                currentLatLng = mapData.getProjection().fromScreenLocation(currentPoint);
                if (currentLatLng.latitude > lastLatitude)
                    Log.e(TAG, "Try again: Still wrong Original point: " + currentPoint.toString() + " Point projected back: " + mapData.getProjection().toScreenLocation(currentLatLng).toString());
                else
                    Log.e(TAG, "Try again: Now right");
            }
            lastLatitude = currentLatLng.latitude;
            result[i] = (int)(mapData.height*(mapData.maxLatitude - currentLatLng.latitude)/(mapData.maxLatitude - mapData.minLatitude));
        }
        return result;
    }

    /**
     * Drops the variants of the main frame and every listed frame.
     */
    public void deleteVariants() {
        if (mainPflotshImage != null)
            mainPflotshImage.variants = null;
        if (pflotshImageArrayList != null)
            for (MapData pflotshImage : pflotshImageArrayList) {
                if (pflotshImage != null)
                    pflotshImage.variants = null;
            }
    }

    /**
     * Encodes frames startGif through endGif inclusive, looping forever at 2 frames per second.
     * Each frame scales the snapshot into a dp-sized bitmap and draws the frame bitmap at the
     * overlay's alpha. It draws the StormView on the UI thread and waits for it, then adds a white
     * band with the site name and frame time. Frames with nothing to draw are skipped.
     * Cancellation returns null.
     */
    public byte[] generateGIF(final Bitmap bitmap) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(bos);
        encoder.setRepeat(0);
        encoder.setFrameRate(2);

        // Sizes are in dp minus one: a 1080 px wide view at density 3 gives 359.
        int widthInPixels = (int)(this.mapFragment.getView().getMeasuredWidth() /density - 1);
        int heightInPixels = (int)(this.mapFragment.getView().getMeasuredHeight() / density - 1);

        Rect originalRect = new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
        Rect targetRect = new Rect(0, 0, widthInPixels, heightInPixels);

        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        paint.setTextSize(18);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        for (int i = startGif; i <= endGif; i++) {
            if (canceled)
                return null;
            Log.v(TAG, "Creating Gif-Image " + i);
            MapData workingData = null;
            // Same index mapping as getPflotshImageForIndex: below the main slot read the list
            // directly, at it use the main frame, above it use the list at index minus one.
            if (i < nrOfHistoryImages)
                workingData = pflotshImageArrayList.get(i);
            else if (i == nrOfHistoryImages)
                workingData = mainPflotshImage;
            else if (i <= pflotshImageArrayList.size())
                workingData = pflotshImageArrayList.get(i - 1);
            if (workingData == null || (workingData.getBitmap() == null && !workingData.hasObservations && !workingData.hasStorms && !workingData.type.equals("observations")))
                continue;
            Bitmap imageBitmap = workingData.getBitmap();

            Bitmap result = Bitmap.createBitmap(widthInPixels, heightInPixels, bitmap.getConfig());

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, originalRect, targetRect, null);
            paint.setAlpha((int)(mOverlayView.getAlpha()*255));
            if (imageBitmap!=null)
                canvas.drawBitmap(imageBitmap, 0, 0, paint);
            // The on-screen storm view draws the frame, so it is used on the UI thread only.
            final MapData frameData = workingData;
            // StormView is a live on-screen view, so it is set up and drawn into this canvas on
            // the UI thread. get() blocks this worker until that drawing ends and rethrows its
            // failure, which createGif then catches.
            FutureTask<Void> drawFrame = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    mStormView.setUp(frameData);
                    mStormView.widthPx = widthInPixels;
                    mStormView.heightPx = heightInPixels;
                    mStormView.density = 1;
                    mStormView.layout(0,0,bitmap.getWidth(), bitmap.getHeight());
                    mStormView.draw(canvas);
                }
            }, null);
            runOnUiThread(drawFrame);
            drawFrame.get();
            paint.setAlpha(255);
            paint.setColor(Color.argb(204, 255,255,255));

            // A 38 px band across the top; the centred text sits on baseline 28.
            canvas.drawRect(0, 0, widthInPixels, 38, paint);
            paint.setColor(Color.BLACK);
            int x = canvas.getWidth() / 2;
            int y = 28;
            canvas.drawText("www.radarapp.example" + " " + formatCalendar(workingData.calendar), x, y, paint);
            encoder.addFrame(result);
        }
        encoder.finish();

        return bos.toByteArray();
    }

    /**
     * Twelve lowercase letters from SecureRandom: nextFloat lies in [0, 1), so times 26 it gives 0
     * to 25, which maps onto a to z.
     */
    public void generateRandomUDIDStringAndSaveToSharedPrefs() {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < 12; i++)
            sb.append((char)('a' + (int)(random.nextFloat() * 26)));
        String randomString = sb.toString();
        Log.e(TAG, "Generated String");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(UDID_PREFERENCEKEY, randomString).apply();
    }
    /**
     * Looks up a string resource by name and falls back to the name itself when none exists.
     */
    public String getLocalizedString(String name) {
        int res = getResources().getIdentifier(name, "string", getPackageName());
        if (res==0)
            return name;
        return getString(res);
    }
    /**
     * Overloads Context.getString(int) by parameter type. A missing name is logged and returned
     * unchanged, so labels show the raw key instead of failing.
     */
    public String getString(String name) {
        int res = getResources().getIdentifier(name, "string", getPackageName());
        if (res==0) {
            Log.e(TAG, "String " + name + " not found in translations");
            return name;
        }
        return getString(res);
    }

    /**
     * Handles VIEW intents, most branches clearing the intent so it runs once. A pflotsh host
     * whose path starts with the flavor's short name selects the type in the rest of the path: for
     * app Pflotsh Abc, /abc/radar/index.html becomes radar, and at least 3 characters are needed.
     * A forecast host opens the summary. Custom replies are answered in the companion flavor. Any
     * other host is the type for a time and position path.
     */
    public void handleIntent() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri intentdata = intent.getData();
            String urlString = intentdata.getEncodedPath();
            String urlHost = intentdata.getHost();
            if (urlHost.startsWith("pflotsh") && urlString.startsWith("/" + getString(R.string.app_name).toLowerCase().replace("pflotsh ", ""))) {
                urlString = urlString.replace("index.html", "");
                urlString = urlString.replace(getString(R.string.app_name).toLowerCase().replace("pflotsh ", ""), "");
                urlString = urlString.replace("/", "");
                Log.e(TAG, "Parameter is: " + urlString);
                if (urlString.length() >= 3)
                    changeType(null, urlString, true);
                setIntent(null);
            }
            else if (urlHost.startsWith("forecast")) {
                setIntent(null);
                if (mStormView.crosshairLatLng != null)
                    onMapLongClick(mStormView.crosshairLatLng);
                else
                    getLocationForSummaryView();
            }
            else if (intentdata.toString().startsWith("pflotsh3y") && getString(R.string.app_name).equals("Pflotsh ECMWF")) {
                // The path holds the sender's now minus a fixed offset, so this value is the delay
                // in ms since it was sent. Between 0 and 8000 the transfer is granted; otherwise
                // only the licence state is returned.
                long neededChallenge = System.currentTimeMillis() - ((long)123456789) - Long.parseLong(urlString.replace("/", ""));
                if (neededChallenge>0 && neededChallenge < 8000) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkIfSubscription3y();
                        }
                    }, 500);
                }
                else {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkIfPurchased();
                        }
                    }, 500);
                }
            }
            else if (urlHost.startsWith("pflotsh") && getString(R.string.app_name).equals("Pflotsh ECMWF")) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkIfPurchased();
                    }
                }, 500);
            }
            // Path carrying a timestamp, a latitude and a longitude
            else {
                // Expects /time/latitude/longitude: the leading slash gives an empty first
                // element, so a path like /<time>/47.4/8.5 splits into four parts. The time drops
                // its T and Z before parsing. Bad coordinates still switch to the host's type
                // without moving.
                String[] elements = urlString.split("/");
                if (elements.length == 4) {
                    Calendar calendar = SummaryActivity.getCalendarFromTimeStamp(elements[1].
                            replace("T", " ").
                            replace("Z", ""));
                    if (calendar!=null) {
                        if (this.calendar == null)
                            this.calendar = new GregorianCalendar();
                        this.calendar.setTimeInMillis(calendar.getTimeInMillis());
                    }
                    setIntent(null);
                    try {
                        float latitude = Float.parseFloat(elements[2]);
                        float longitude = Float.parseFloat(elements[3]);
                        Log.v(TAG, "Lat = " + latitude);
                        Log.v(TAG, "Long = " + longitude);
                        LatLng latLng = new LatLng(latitude, longitude);
                        changeType(null, urlHost, latLng);
                    } catch (Exception ex) {
                        changeType(null, urlHost, true);
                    }
                }
            }
        }
    }
    /**
     * Only a purchase containing this flavor's productID in PURCHASED state licenses; pending
     * purchases wait for a later update. The flag is set before enableAllPurchases reloads, so the
     * reload passes isPurchased. Unacknowledged purchases are acknowledged here, since Play
     * Billing refunds purchases left unacknowledged for three days.
     */
    public void handlePurchase(Purchase purchase) {
        Log.e(TAG, "Handling purchase: " + purchase.getOrderId());
        List<String> purchaseSkus = purchase.getProducts();
        for (String productID : purchaseSkus) {
            if (productID.equals(this.productID) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(purchase.getPurchaseTime());
                Log.e(TAG, "Purchase confirmed at time = " + formatCalendar(calendar));
                purchased = true;
                enableAllPurchases();

                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
                }
            }
        }
    }

    /**
     * Load callback per timeline index. The first success for the main slot builds the frame list
     * and starts side loads; any other success marks a side frame ready.
     */
    public void imageIsReady(int nr, boolean success) {
        if (nr == nrOfHistoryImages && !mainImageComplete) {
            if (success) {
                mainImageComplete = true;
                // Adapts the timeline to the frame kind. Observations and sat get 20 history
                // frames and no future ones, ENSEMBLE_TRACK gets a single future slot, and models
                // get no history plus Utils.getForecastImageCount future frames.
                if (this.mainPflotshImage.type.equals("observations")) {
                    if (nrOfHistoryImages != 20) {
                        setNrOfFutureAndHistoryImages(20, 0);
                        mTimeView.setCounts(nrOfHistoryImages, nrOfFutureImages);
                        panIndex = nrOfHistoryImages;
                    }
                } else if (mainPflotshImage!=null && mainPflotshImage.subType!=null && mainPflotshImage.subType.equals("ENSEMBLE_TRACK")) {
                    panIndex =1;
                    setNrOfFutureAndHistoryImages(0, 1);
                    mTimeView.setCounts(nrOfHistoryImages, nrOfFutureImages);
                } else if (mainPflotshImage.isModel && !show24hPrediction){
                    if (Utils.getForecastImageCount(mainPflotshImage.subType) != nrOfFutureImages || nrOfHistoryImages != 0) {
                        mTimeView.setCounts(0, Utils.getForecastImageCount(mainPflotshImage.subType));
                        setNrOfFutureAndHistoryImages(0, Utils.getForecastImageCount(mainPflotshImage.subType));
                    }
                    if (panIndex == nrOfHistoryImages)
                        setUpStormView(mainPflotshImage);
                } else if (mainPflotshImage!=null && mainPflotshImage.subType!=null && mainPflotshImage.subType.equals("sat") && nrOfHistoryImages != 20) {
                    setNrOfFutureAndHistoryImages(20, 0);
                    mTimeView.setCounts(nrOfHistoryImages, nrOfFutureImages);
                    panIndex = nrOfHistoryImages;
                }
                // Models and 24-hour mode have no history, so the main frame is marked at index 0.
                // Otherwise it is marked at the main slot, and StormView is set up unless hail is
                // shown.
                if (show24hPrediction || mainPflotshImage.isModel) {
                    mTimeView.markImageReady(0, true);
                }
                else {
                    if (panIndex == nrOfHistoryImages && !mainPflotshImage.isHail)
                        setUpStormView(mainPflotshImage);
                    mTimeView.markImageReady(nrOfHistoryImages, false);
                }
                if (panIndex == nrOfHistoryImages) {
                    mTimeView.selectIndex(nrOfHistoryImages);
                    showLoadingSpinner(false);
                }
                mOverlayView.setAlpha(alpha);

                // Side frames are timed from calendar, so without a time the method stops after
                // showing the main frame.
                Calendar nextImageCalendar = Calendar.getInstance();
                if (calendar != null) {
                    nextImageCalendar.setTime(calendar.getTime());
                } else {
                    return;
                }
                pflotshImageArrayList = new ArrayList<>();
                int i = 0;

                // Builds history backwards: each clone steps one stepMinutes earlier and is
                // inserted at the front, leaving the list oldest first. With 18 frames of 5
                // minutes, list[0] is 90 minutes before the main frame and list[17] is 5 minutes
                // before; the clones are numbered 17 down to 0.
                for (i = 0; i < nrOfHistoryImages; i++) {
                    MapData pflotshImage = new MapData(mainPflotshImage, nrOfHistoryImages - 1 - i);
                    nextImageCalendar.add(Calendar.MINUTE, -pflotshImage.stepMinutes);
                    pflotshImage.setCalendar(nextImageCalendar);
                    if (!mainPflotshImage.isHail)
                        Utils.loadImage(pflotshImage);
                    pflotshImageArrayList.add(0, pflotshImage);
                }

                i = 0;
                // Real future frames exist only when viewing a past, non-model time. Starting
                // again from calendar, each step forward is kept until it would pass
                // latestCalendar; that step is undone so forecasts continue from the last real
                // frame. Fifteen minutes before the latest time with 5-minute steps gives 3 real
                // future frames.
                if (!(calendar.after(latestCalendar)) && !mainPflotshImage.isModel) {
                    nextImageCalendar.setTime(calendar.getTime());
                    for (i = 0; i < nrOfFutureImages; i++) {
                        MapData pflotshImage = new MapData(mainPflotshImage, nrOfHistoryImages + 1 + i);
                        nextImageCalendar.add(Calendar.MINUTE, pflotshImage.stepMinutes);
                        if (nextImageCalendar.after(latestCalendar)) {
                            nextImageCalendar.add(Calendar.MINUTE, -pflotshImage.stepMinutes);
                            break;
                        }
                        pflotshImage.setCalendar(nextImageCalendar);
                        if (!mainPflotshImage.isHail)
                            Utils.loadImage(pflotshImage);
                        pflotshImageArrayList.add(pflotshImage);
                    }
                }
                // Fills slots up to nrOfFutureImages - 1 with forecast frames spaced by
                // forecastStepMinutes. After 3 real frames with 12 future slots, i runs 3 to 10,
                // giving 8 forecasts. Frames at or after apparentTime take nextBuildTime.
                if (showForecast && i < nrOfFutureImages && mainPflotshImage.buildTime != null && !mainPflotshImage.isHail) {
                    for (; i < nrOfFutureImages - 1; i++) {
                        MapData pflotshImage = new MapData(mainPflotshImage, nrOfHistoryImages + 1 + i);

                        nextImageCalendar.add(Calendar.MINUTE, pflotshImage.forecastStepMinutes);
                        pflotshImage.switchToForecast();
                        pflotshImage.setCalendar(nextImageCalendar);
                        pflotshImageArrayList.add(pflotshImage);
                        Calendar apparentTime = pflotshImage.apparentTime;
                        if ((apparentTime != null) && !(nextImageCalendar.before(apparentTime))) {
                            pflotshImage.buildTime = mainPflotshImage.nextBuildTime;
                        }
                    }
                }
                // Starts loading the frame under panIndex ahead of the others, using the same
                // index shift as getPflotshImageForIndex.
                try {
                    for (i = 0; i < pflotshImageArrayList.size(); i++) {
                        MapData image = pflotshImageArrayList.get(i);
                        if (image == null)
                            continue;
                        if ((i < nrOfHistoryImages && i == panIndex) || (i > nrOfHistoryImages && i + 1 == panIndex))
                            image.load();
                    }
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "Index out of bound");
                }

                // Loads the other frames at once in load mode 1, or in mode 0 while Wi-Fi is on;
                // otherwise it offers the manual-load hint.
                if (loadmode == 1 || (loadmode == 0 && isInWifi())) {
                    loadSideImages();
                } else
                    wlanTextView.setVisibility(View.VISIBLE);
            }

        }
        else {
            // Side-frame completion. localNr is nr for history frames and nrOfHistoryImages - 1
            // otherwise, so any higher nr reads list[nr - 1]. With 18 history frames, nr 5 reads
            // list[5] and nr 20 reads list[19]. The selected frame is also shown and the spinner
            // hidden, and allImagesLoaded becomes true when the count reaches the list size.
            if (success) {
                int localNr = nrOfHistoryImages - 1;
                if (nr<=localNr)
                    localNr = nr;
                try {
                    if (nr > localNr) {
                        mTimeView.markImageReady(nr, pflotshImageArrayList.get(nr - 1).isForecast);
                    } else {
                        mTimeView.markImageReady(nr, pflotshImageArrayList.get(nr).isForecast);
                    }
                    if (nr == panIndex) {
                        mTimeView.selectIndex(nr);
                        showLoadingSpinner(false);
                    }
                    loadedHistoryImages++;
                    DebugLog.log(TAG, "Loaded image: " + nr + " Totally Loaded history images: " + loadedHistoryImages);
                    if (loadedHistoryImages == pflotshImageArrayList.size()-1-3) {
                        return;
                    }
                    else if (loadedHistoryImages == pflotshImageArrayList.size()) {
                        allImagesLoaded = true;
                    }
                }
                catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "Index out of bounds");
                    ex.printStackTrace();
                }
                catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointer");
                    ex.printStackTrace();
                }
            }
        }
    }


    @Override
    public boolean indexChanged(int index, boolean fromUser) {
        if (((pflotshImageArrayList != null) && (index <= pflotshImageArrayList.size())) || (index == nrOfHistoryImages)) {
            Bitmap bitmap = null;
            refreshHandler.removeCallbacksAndMessages(null);
            if (index<nrOfHistoryImages) {
                MapData pflotshImage = pflotshImageArrayList.get(index);
                mOverlayView.setImageBitmap(pflotshImage.getBitmap());
                setUpStormView(pflotshImage);
                showDateOnLabel(pflotshImage.calendar);
                setPanIndex(index);
            } else if (index == nrOfHistoryImages) {
                bitmap = mainPflotshImage.getBitmap();
                mOverlayView.setImageBitmap(bitmap);
                setUpStormView(mainPflotshImage);
                showDateOnLabel(calendar);
                setPanIndex(index);
                if (getString(R.string.app_name).equals("Pflotsh Storm") && fromUser) {
                    mOverlayView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
                refreshHandler.postDelayed(refreshRunnable, 120000);
            } else if ((index > nrOfHistoryImages) && (pflotshImageArrayList.size()>(index-1))) {
                bitmap = pflotshImageArrayList.get(index - 1).getBitmap();
                mOverlayView.setImageBitmap(bitmap);
                setUpStormView(pflotshImageArrayList.get(index - 1));
                showDateOnLabel(pflotshImageArrayList.get(index - 1).calendar);
                setPanIndex(index);
            }
            else {
                return false;
            }
            shownIndex = index;
            if (playHaendli) {
                playHaendli = false;
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(TOUCHED_PREFERENCEKEY, true)
                        .apply();
            }
            return true;
        }
        return false;
    }

    /**
     * Without the flag, a cached server UDID licence allows access without setting purchased.
     * Otherwise each call adds a try, and below 21 tries access is allowed; a ping that can be
     * sent replaces storing that count. From 21 on, a stored date decides: an expired date is
     * cleared and the site or ping follows. With no date, the site opens only if
     * showPurchaseButton. A stored 19 becomes 20 and allows access.
     */
    public boolean isPurchased(boolean showPurchaseButton) {
        if (!purchased) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
            boolean hasUdid = preferences.getBoolean(CACHE_UDID_PREFERENCEKEY, false);
            if (hasUdid) {
                return true;
            }
            int nrOfNotPurchasedTries = preferences.getInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0)+ 1;
            if (nrOfNotPurchasedTries < 21) {
                if (!pingedECMWFOnStart && this.pingECMWF())
                    pingedECMWFOnStart = true;
                else
                    preferences.edit().putInt(NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, nrOfNotPurchasedTries).apply();
                return true;
            }
            else {
                long ecmwfDate = preferences.getLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0);
                if (ecmwfDate!=0) {
                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    long timeNow = gregorianCalendar.getTimeInMillis();
                    if (timeNow < ecmwfDate) {
                        long daysLeft = ((ecmwfDate - timeNow) / 1000 / 60 / 60 / 24);
                        Log.i(TAG, "'purchased' through ECMWF/Sail/Beach for another " + daysLeft + " days");
                        purchased = true;
                    }
                    else {
                        purchased = false;
                        preferences.edit().putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, 0).apply();
                        checkIfNotECMWFAndShowPurchaseSite();
                    }
                }
                else if (showPurchaseButton){
                    Log.i(TAG, "Show abo info in not purchased through ECMWF");
                    checkIfNotECMWFAndShowPurchaseSite();
                }
            }
        }
        return purchased;
    }

    /**
     * Every call may raise the try counter or start another activity, so reading state only should
     * use getPurchasedState instead.
     */
    public boolean isPurchased() {
        return isPurchased(true);
    }

    /**
     * Loads every frame except the selected one: history from newest to oldest, then list
     * positions nrOfHistoryImages through nrOfHistoryImages + nrOfFutureImages - 2. With 18 and 12
     * that is list 17 down to 0, then 18 to 28. A shorter list, as for models or fewer real future
     * frames, ends a pass through the caught IndexOutOfBoundsException.
     */
    public void loadSideImages() {
        try {
            for (int i = nrOfHistoryImages - 1; i >= 0; i--) {
                MapData pflotshImage = pflotshImageArrayList.get(i);
                if (i==panIndex)
                    continue;
                pflotshImage.load();
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(TAG, "IndexOutOfBounds1!!");
            ex.printStackTrace();
        }
        try {
            for (int i = 0; i < nrOfFutureImages - 1; i++) {
                MapData pflotshImage = pflotshImageArrayList.get(i + nrOfHistoryImages);
                if (i + nrOfHistoryImages + 1 == panIndex)
                    continue;
                pflotshImage.load();
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(TAG, "IndexOutOfBounds2!!");
            ex.printStackTrace();
        }
    }

    /**
     * Drill-down reporting menu. The first call ever shows an explanation and reopens with main.
     * Codes main, c, p and h show a bottom-sheet list; a tap dismisses it and recurses with the
     * tapped code. Any other code is a leaf: after confirmation,
     * getLocationForObservationAndReport sends it. Labels and icons come from string and drawable
     * resources named obs_ plus the code.
     */
    public void observation(String category) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
        boolean showInfo = preferences.getBoolean("com.ralsaria.pflotsh.showObservationInfoDialog", true);
        if (showInfo) {
            preferences.edit().putBoolean("com.ralsaria.pflotsh.showObservationInfoDialog", false).apply();

            AlertDialog.Builder infoBuilder = new AlertDialog.Builder(MapsActivity.this);
            infoBuilder.setTitle(R.string.report_observation);
            infoBuilder.setMessage(R.string.observation_explanation);
            infoBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    observation("main");
                }
            });
            infoBuilder.show();
        }
        else {
            BottomSheetDialog dialog = new BottomSheetDialog(this);

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setTitle(getString(R.string.report_observation));
            String[] labelsToUse;
            dialog.setContentView(R.layout.observation_sheet);
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            if (category.equals("main")) {
                labelsToUse = new String[]{"c0", "c", "p", "g", "t", "h", "f"};
            } else if (category.equals("c")) {
                labelsToUse = new String[]{"c1", "c2", "c3", "cf"};
            } else if (category.equals("p")) {
                labelsToUse = new String[]{"p1", "p2", "p3", "ps", "pf", "s1", "s2", "s3", "ps", "pf"};
            } else if (category.equals("h")) {
                labelsToUse = new String[]{"h0", "h1", "h2", "h3"};
            } else {
                AlertDialog.Builder reportBuilder = new AlertDialog.Builder(MapsActivity.this);
                reportBuilder.setTitle(R.string.reporting);
                reportBuilder.setMessage(getString("obs_" + category));
                reportBuilder.setPositiveButton(R.string.sendreport, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getLocationForObservationAndReport(category);
                    }
                });
                reportBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                reportBuilder.show();
                return;
            }
            Button cancelButton = dialog.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            ListView listView = dialog.findViewById(R.id.observationList);
            final String[] labels = labelsToUse;
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return labels.length;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ObservationItemHolder holder;
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.observation_item, parent, false);
                        holder = new ObservationItemHolder();
                        holder.icon = convertView.findViewById(R.id.observationIcon);
                        holder.checkmark = convertView.findViewById(R.id.observationCheckmark);
                        holder.label = convertView.findViewById(R.id.observationLabel);

                        convertView.setTag(holder);
                    } else {
                        holder = (ObservationItemHolder) convertView.getTag();
                    }
                    holder.checkmark.setVisibility(View.GONE);
                    String lookFor = labels[position];
                    // Shows the night icon, code plus n, when the current UTC time as hours lies
                    // before the sunrise or after the sunset hour from Utils.getSunHour, at the
                    // last location or map centre; 21:30 becomes 21.5. The label keeps the plain
                    // code.
                    if (lookFor.equals("c0") || lookFor.equals("c1"))
                    {
                        Calendar calendar = Calendar.getInstance();
                        double lat = mLastKnownLocation!=null ? mLastKnownLocation.getLatitude(): mainPflotshImage.centerLatitude;
                        double lon = mLastKnownLocation!=null ? mLastKnownLocation.getLongitude(): mainPflotshImage.centerLongitude;
                        double sunriseHour = Utils.getSunHour(calendar, lat , lon, true);
                        double sunsetHour = Utils.getSunHour(calendar, lat, lon, false);
                        @SuppressLint("SimpleDateFormat") DateFormat formatter = new SimpleDateFormat("H:m");
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String dateInFormat= formatter.format(new Date(calendar.getTimeInMillis()));
                        try {
                            float hour = Float.parseFloat(dateInFormat.split(":")[0]);
                            float minutes = Float.parseFloat(dateInFormat.split(":")[1]);
                            double currentTime = hour+(minutes/60);
                            if ((currentTime<sunriseHour)||(currentTime>sunsetHour)) {
                                lookFor = lookFor+"n";
                            }
                        }
                        catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(
                            resources.getIdentifier("obs_" + lookFor, "drawable", MapsActivity.this.getPackageName()));
                    holder.icon.setImageDrawable(drawable);
                    holder.label.setText(getString("obs_" + labels[position]));
                    return convertView;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, final int position, long id) {
                    dialog.dismiss();
                    observation(labels[position]);
                }
            });
            dialog.show();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.i(TAG, "Place:" + place.toString());
                // Choosing one fixed place name and address while unlicensed calls
                // purchaseForFriends, which sets the licence flag.
                if (!purchased && Objects.equals(place.getName(), "Rudolf Diesel") && Objects.equals(place.getAddress(), "8404 Winterthur, Schweiz")) {
                    purchaseForFriends();
                }
                if (mMap != null && mStormView != null) {
                    LatLng latLng = place.getLatLng();
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    mStormView.setCrosshair(latLng);
                }
            }
            else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Log.i(TAG, Autocomplete.getStatusFromIntent(data).getStatusMessage());
            }
        }
        else if (requestCode == DATABASE_AUTOCOMPLETE_REQUEST_CODE) {
            // The search screen returns coordinates as extras. Missing ones default to 0, and the
            // camera and crosshair move there.
            if (resultCode == RESULT_OK && data!=null && mMap != null && mStormView != null) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                LatLng latLng = new LatLng(latitude, longitude);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                mStormView.setCrosshair(latLng);
            }

        }
        else if (requestCode==REQUEST_CODE_PING_ECMWF || requestCode==REQUEST_CODE_3Y_ECMWF) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean ecmwfSuccess = false;
            boolean ecmwf3Y = false;
            if (data!=null && data.getBooleanExtra(ECMWF_SUCCESS_EXTRA, false))
                ecmwfSuccess = true;
            if (data!=null && data.getBooleanExtra(ECMWF_SUCCESS_EXTRA_3Y, false))
                ecmwf3Y = true;
            if (ecmwfSuccess)
                purchaseFromECMWF();
            else if (ecmwf3Y) {
                Log.i(TAG, "Activating ECMWF for three years succeeded");
                preferences.edit().putBoolean("activatedECMWF3y", true).commit();
            }
            else
                if (!pingedECMWFOnStart)
                    showPurchaseSite();
            if (tried3ytransfer)
                handleECMWFSituation();
        }
        else if (requestCode==START_FAVORITES_REQUEST) {
            // The favorite arrives as Gson JSON. The crosshair is placed after showFavorite so it
            // marks the restored position.
            if (resultCode == RESULT_OK) {
                String favoriteString = data.getStringExtra("favorite");
                Favorite favorite = new Gson().fromJson(favoriteString, Favorite.class);
                showFavorite(favorite);

                mStormView.setCrosshair(new LatLng(favorite.latitude, favorite.longitude));
            }

        }
        else if (requestCode == START_PARAMETER_REQUEST) {
            if (resultCode == RESULT_OK) {
                String title = data.getStringExtra("description");
                String type = data.getStringExtra("type");
                long timestamp = data.getLongExtra("timestamp", -1);
                // A positive timestamp replaces the time; model frames also drop minutes and use
                // it as build time, so 14:37 becomes 14:00.
                if (timestamp>0) {
                    if (calendar==null)
                        calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(timestamp);
                    if (mainPflotshImage!=null && mainPflotshImage.isModel) {
                        calendar.set(Calendar.MINUTE, 0);
                        mainPflotshImage.setBuildTime(calendar);
                    }
                }
                if (type!=null)
                    changeType(title, type, true);
            }
        }
        else if (requestCode == START_PURCHASE_REQUEST) {
            if (resultCode == RESULT_OK) {
                showPurchaseDialog();
            }
            else if (resultCode == 1) { // Result code 1 asks for creating a gif
                createAnimatedGif();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCameraIdle() {
        checkIf24HToggleButtonMustBeEnabled();
        if (isAskingForPermission)
            return;
        mTimeView.layoutCircles();
        pauseAnimation();
        showLoadingSpinner(true);
        shownIndex = nrOfHistoryImages;
        projection = mMap.getProjection();
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng southwestLatLng = latLngBounds.southwest;
        LatLng northeastLatLng = latLngBounds.northeast;
        float newZoom = mMap.getCameraPosition().zoom;
        if (newZoom!=zoom) {
            Log.v("pflotshstorm", "Old zoom: " + zoom + " New zoom: " + newZoom);
            zoom = newZoom;
            serverRequests.clearCache();
        }
        mOverlayView.setImageBitmap(null);
        mainImageComplete = false;
        allImagesLoaded = false;
        loadedHistoryImages = 0;
        Calendar buildTimeCalendar = null;
        boolean buildTimeIsForecast = false;
        if (mainPflotshImage != null) {
            buildTimeCalendar = mainPflotshImage.buildTime;
            buildTimeIsForecast = mainPflotshImage.isForecast;
        }
        DebugLog.log("benchmark", "Started");
        if (mainPflotshImage != null && mainPflotshImage.isModel && calendar != null && latestCalendar != null) {
            if (latestCalendar.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
                if (buildTimeCalendar!=null) {
                    long dayTimeToZero = calendar.getTimeInMillis() / 86400000;
                    buildTimeCalendar.setTimeInMillis(dayTimeToZero * 86400000);
                }
            }
        }
        // Loads only once the map view is measured and density is known, which onCreate2 supplies.
        if (mapFragment!=null && mapFragment.getView()!=null && density!=0) {
            mainPflotshImage = new MapData(this, imageType, northeastLatLng, southwestLatLng,
                    (int) (this.mapFragment.getView().getMeasuredWidth()/density),
                    (int) (this.mapFragment.getView().getMeasuredHeight()/density), nrOfHistoryImages);
            if (mainPflotshImage.timeIndex<0)
                Log.v(TAG, "****** Negative timeIndex! ");
            mainPflotshImage.projectionArray = createProjectionArray(mainPflotshImage);
            mainPflotshImage.distortionArray = createDistortionArray(mainPflotshImage);
            mainPflotshImage.buildTime = buildTimeCalendar;
            if (show24hPrediction)
                mainPflotshImage.isForecast = buildTimeIsForecast;
            mainPflotshImage.isHail = showHail;
            mainPflotshImage.setCalendar(this.calendar);
            if (defaultStep != 0) {
                mainPflotshImage.setStep(defaultStep);
            }
            Utils.loadMainImage(mainPflotshImage);
            if (calendar != null && panIndex == nrOfHistoryImages)
                showDateOnLabel(calendar);
            // The centre saved here becomes mDefaultLocation on the next launch.
            PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                    .edit()
                    .putFloat(LAST_LATITUDE_PREFERENCEKEY, (float)mainPflotshImage.centerLatitude)
                    .putFloat(LAST_LONGITUDE_PREFERENCEKEY, (float)mainPflotshImage.centerLongitude)
                    .apply();
        }
    }

    @Override
    public void onCameraMoveStarted(final int reason) {
        if (wlanTextView==null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCameraMoveStarted(reason);
                }
            }, 500);
            return;
        }
        wlanTextView.setVisibility(View.GONE);
        pauseAnimation();
        showLoadingSpinner(true);
        mTimeView.layoutCircles();
        mStormView.detach();
        mOverlayView.setImageBitmap(null);
        if (pflotshImageArrayList!=null)
            for (MapData image : pflotshImageArrayList) {
                image.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "On Create Map activity");

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fixGoogleMapBug();
                try {
                    File httpCacheDir = new File(getCacheDir(), "http");
                    long httpCacheSize = 100 * 1024 * 1024;  // 100 MiB
                    android.net.http.HttpResponseCache.install(httpCacheDir, httpCacheSize);
                }
                catch (IOException e) {
                    Log.i(TAG, "HTTP response cache installation failed:" + e);
                }
                checkIfInternallyPuchased();
                createConnectionToBillingAPI();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCreate2();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Shuts down the shared ServerRequests instance along with this activity.
        ServerRequests.getInstance().shutdown();
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDetachedFromWindow() {
        Log.e(TAG, "Detached");
        // Cancels pending frame loads and ends a ready billing connection when the window goes
        // away.
        onCameraMoveStarted(-1);
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Log.v(TAG, "Map click: " + latLng);
        mStormView.tap(latLng);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Only superhd and ecmwf menus react: the point gets a crosshair and opens the summary.
        if (!menuType.equals("superhd") && !menuType.equals("ecmwf"))
            return;
        mStormView.setCrosshair(latLng);
        startSummaryView(latLng.latitude, latLng.longitude);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style)))
                Log.e(TAG, "Style parsing failed.");
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }
        mMap = googleMap;
        setMapType();
        zoom = mMap.getCameraPosition().zoom;
        mMap.setMinZoomPreference(3.0f);
        if (imageType!=null && imageType.equals("observations"))
            mMap.setMaxZoomPreference(12.0f);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.getUiSettings().b(false);
        mMap.getUiSettings().a(true);
        mMap.getUiSettings().c(false);
        mMap.getUiSettings().d(false);
        updateLocationUI();
        handleIntent();
    }

    public boolean onMyLocationButtonClick() {
        updateLocationUI();
        return true;
    }

    @Override
    protected void onPause() {
        refreshHandler.removeCallbacksAndMessages(null);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
				.putLong("com.ralsaria.pflotshStorm.pauseTime", Calendar.getInstance().getTimeInMillis())
				.apply();
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
	public void onPurchasesUpdated(
			BillingResult billingResult,
			List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Log.e(TAG, "Number of purchases on purchase updated: " + purchases.size());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, "User cancelled purchase");
            return;
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            Log.e(TAG, "**** In-App service unavailable");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            Log.e(TAG, "**** Requested purchase is unavailable");
        }
        else {
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.e(TAG, "Already owned");
                if (purchases!=null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
            else
                Log.e(TAG, "**** Purchase updated with unhandled response code: " + responseCode);
        }
	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Clears the prompt flag so loading can resume, and takes the permission from this answer
        // only for the location request. updateLocationUI then re-reads the live permission either
        // way.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isAskingForPermission = false;
        mLocationPermissionGranted = false;
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            }
        }
        updateLocationUI();
    }

    @Override
    protected void onResume() {
        if (mMap != null)
            handleIntent();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadmode = preferences.getInt(LOAD_MODE_PREFERENCEKEY, 0);
        showForecast = preferences.getBoolean(SHOW_FORECAST_PREFERENCEKEY, true);
        boolean imperialUnits = preferences.getBoolean(UNIT_TYPE_PREFERENCEKEY, false);
        Utils.metricUnits = !imperialUnits;
        Utils.windMode = preferences.getInt(WIND_PREFERENCEKEY, 0);
        Utils.satelliteType = preferences.getBoolean(SATELITE_TYPE_PREFERENCEKEY, true);
        if (mMap!=null)
            setMapType();
        if (onStart)
            onStart = false;
        else {
            long timeOfResuming = Calendar.getInstance().getTimeInMillis();
            long timeOfPause = PreferenceManager.getDefaultSharedPreferences(this)
                    .getLong("com.ralsaria.pflotshStorm.pauseTime", 0);
            long minutesInBackground = (timeOfResuming - timeOfPause) / 1000 / 60;
            Log.e(TAG, "In Background for: " + minutesInBackground + " minutes");
            if (minutesInBackground > 15) {
                onShake(2);
            }
        }
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float gX = x /  SensorManager.GRAVITY_EARTH;
        float gY = y /  SensorManager.GRAVITY_EARTH;
        float gZ = z /  SensorManager.GRAVITY_EARTH;

        // g is the magnitude of the acceleration in units of gravity
        float g = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (g > this.SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            if ((this.mShakeTimestamp + this.SHAKE_SLOP_TIME_MS) > now) {
                // Ignore accelerometer events within the 500ms slop time.
                return;
            }

            if ((this.mShakeTimestamp + this.SHAKE_COUNT_RESET_TIME_MS) < now) {
                // Reset shake counter after 3000ms cooldown.
                this.mShakeCount = 0;
            }

            this.mShakeTimestamp = now;
            this.mShakeCount++;

            if (this.mShakeCount == 2) {
                onShake(this.mShakeCount);
            }
        }
    }

    @Override
    protected void onStop() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            Log.v(TAG, "Requests to cache: " + cache.getHitCount());
            Log.v(TAG, "Requests to network: " + cache.getNetworkCount());
            cache.flush();
        }
        super.onStop();
    }

    /**
     * Asks the companion flavor for its licence by opening a custom-scheme URI with a random
     * challenge; the answer arrives in onActivityResult under code 12. It marks the start-up ping
     * as done even when nothing handles the URI. In that case it records the companion as missing,
     * clears activatedECMWF3y, and returns false. The companion flavor itself never pings.
     */
    public boolean pingECMWF() {
        if (this.getString(R.string.app_name).equals("Pflotsh ECMWF"))
            return false;
        pingedECMWFOnStart = true;
        Log.i(TAG, "Trying to ping ECMWF for purchase");

        Random rand = new Random();
        challenge = rand.nextInt(799);
        String aboTransferString = "pflotshecmwf://" + getString(R.string.app_name).toLowerCase().replace(" ", "") + "/" + challenge;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(aboTransferString));
        Log.v(TAG, aboTransferString);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(intent, REQUEST_CODE_PING_ECMWF);
            return true;
        }
        else {
            Log.i(TAG, "Trying to ping ECMWF for purchase failed as there is no such Intent");
            ecmwfIsInstalled = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activatedECMWF3y", false).commit();
        }
        return false;
    }

    /**
     * Stores the intern preference and sets the licence flag for this process.
     */
    public void purchaseForFriends(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("com.ralsaria.pflotshstorm.intern", true).apply();
        Log.i(TAG, "'Purchased' for friends");
        purchased = true;
    }

    /**
     * Grants 30 days from now. The long literal keeps 2,592,000,000 ms from overflowing an int,
     * whose maximum is 2,147,483,647. It then confirms with a toast and reloads.
     */
    public void purchaseFromECMWF(){
        Log.v(TAG, "Oh happy day");
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        long newLicenseDate = gregorianCalendar.getTimeInMillis() + (30l*24*60*60*1000);
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
				.putLong(PURCHASE_VIA_ECMWF_PREFERENCEKEY, newLicenseDate)
				.apply();
        Toast.makeText(this, getString(R.string.ecmwf_purchase_success), Toast.LENGTH_LONG).show();
        onShake(2);
    }

    public void redrawStormView() {
        mStormView.invalidate();
    }

    /**
     * Shows the explanation dialog first when the system asks for a rationale; both paths use
     * request code 0.
     */
    public void requestNotificationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            showPermissionNotification();
        } else {
            // You can directly ask for the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    0);
        }
    }

    /**
     * Restores the overlay to 0.55 opacity and storm polygons to fully opaque; changeType calls it
     * on every type switch.
     */
    public void resetAlpha() {
        alpha = DEFAULT_ALPHA;
        if (mOverlayView != null)
            mOverlayView.setAlpha(DEFAULT_ALPHA);
        if (mStormView != null)
            mStormView.setPolygonAlpha(1.0);
    }

    @Override
    public void setAlpha(double alpha) {
        this.alpha = (float)alpha;
        if (mOverlayView != null)
            mOverlayView.setAlpha((float) alpha);
        if (mStormView != null)
            mStormView.setPolygonAlpha(alpha);
    }

    public void setDefaultZoom(float zoom) {
        this.DEFAULT_ZOOM = zoom;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }
    /**
     * onCreate2 reads both menu and menuType, so they must be set before it runs.
     */
    public void setMenu(String menuType) {
        this.menu = Utils.getMenu(menuType);
        this.menuType = menuType;
    }
    /**
     * Also moves the selection to the main slot, since the old index may not exist under the new
     * counts.
     */
    public void setNrOfFutureAndHistoryImages(int nrOfHistoryImages, int nrOfFutureImages) {
        this.nrOfHistoryImages = nrOfHistoryImages;
        this.nrOfFutureImages = nrOfFutureImages;
        setPanIndex(nrOfHistoryImages);
    }

    public void setPanIndex(int position) {
        this.panIndex = position;
    }

    /**
     * Receives the time of a loaded main frame. Its UI work is posted with runOnUiThread, so it
     * may be called off the main thread. latestCalendar is set only while null, so it keeps the
     * newest time since it was last cleared, while calendar follows every call. For
     * non-observation types it rechecks the licence without opening the purchase site. Always
     * returns true.
     */
    public boolean setRightTime(Calendar calendar, int defaultStep, boolean showAlertForCalendar) {
        this.defaultStep = defaultStep;
        if (this.latestCalendar == null) {
            this.latestCalendar = Calendar.getInstance();
            this.latestCalendar.setTime(calendar.getTime());
        }
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(calendar.getTimeInMillis());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (panIndex==mainPflotshImage.timeIndex)
                    showDateOnLabel(MapsActivity.this.calendar);
            }
        });
        if (!imageType.equals("observations"))
            isPurchased(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkIf24HToggleButtonMustBeEnabled();
            }
        });

        return true;
    }

    public void setUpStormView(MapData mapData) {
        mStormView.setUp(mapData);
        mStormView.invalidate();
    }
    public void setVersionName(String versionName) {
        MapsActivity.versionName = versionName;
    }
    /**
     * Shows a date picker, then 500 ms later a 24-hour time picker. current is the same object as
     * calendar, so a chosen date already changes calendar before any time is set. The time rounds
     * down to 5 minutes, 14:37 to 14:35, or to the full hour for models; then the cache is cleared
     * and the main slot reloads.
     */
    void showDateDialog() {
        if (this.calendar==null)
            return;

        final Calendar current = this.calendar;
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int dayOfMonth = current.get(Calendar.DAY_OF_MONTH);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int minute = current.get(Calendar.MINUTE);

        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                current.set(Calendar.HOUR_OF_DAY, hourOfDay);
                minute = minute / 5 * 5;
                current.set(Calendar.MINUTE, minute);

                Log.e(TAG, "Milis = " + current.getTimeInMillis());
                ServerRequests.getInstance().clearCache();

                panIndex = nrOfHistoryImages;
                onCameraMoveStarted(-1);
                calendar.setTimeInMillis(current.getTimeInMillis());
                if (mainPflotshImage != null && mainPflotshImage.isModel) {
                    calendar.set(Calendar.MINUTE, 0);
                    mainPflotshImage.setBuildTime(calendar);
                }
                onCameraIdle();
            }
        },  hour, minute, true);

        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                current.set(Calendar.YEAR, year);
                current.set(Calendar.MONTH, month);
                current.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timePicker.show();
                    }
                }, 500);
            }
        }, year, month,dayOfMonth);

        datePicker.show();
    }

    /**
     * Posts a non-cancellable message dialog to the UI thread, so it can be called from any
     * thread.
     */
    void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder warningBuilder = new AlertDialog.Builder(
                        MapsActivity.this);
                warningBuilder.setMessage(message);
                warningBuilder.setCancelable(false);
                warningBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                warningBuilder.show();
            }
        });
    }

    /**
     * Both methods only replace the time label, posted to the UI thread.
     */
    public void showNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeTextView.setText(getString(R.string.nodata));
            }
        });
    }

    public void showNoInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimeTextView.setText("Internet ???");
            }
        });

    }

    /**
     * Opens the subscription info screen. Its RESULT_OK starts the billing flow. The alert extra
     * is added until enableAllPurchases turns off SHOW_ABOINFO_ALERT_PREFERENCEKEY.
     */
    public void showPurchaseSite() {
        Log.i(TAG, "Show purchase site");
        Intent intent = new Intent(this, StormDetailActivity.class);
        intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent",
                "aboinfo");
        intent.putExtra("com.ralsaria.pflotsh.stormDetailPriceExtra", MapsActivity.price);
        intent.putExtra("com.ralsaria.pflotsh.stormLicensedExtra", MapsActivity.purchased);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MapsActivity.SHOW_ABOINFO_ALERT_PREFERENCEKEY, true))
            intent.putExtra("com.ralsaria.pflotsh.showAlertExtra", true);
        startActivityForResult(intent, START_PURCHASE_REQUEST);
    }

    /**
     * The builder is created on the calling thread, but the dialog is shown on the UI thread.
     */
    public void showWarning(final String warning) {
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                warningBuilder.setMessage(warning)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                            }
                        });
                warningBuilder.show();
            }
        });
    }

    /**
     * Swaps the time controls for the GIF range picker; gifOkViewClicked then collects the two
     * ends.
     */
    public void startConfiguringAnimatedGif() {
        gifView.setVisibility(View.VISIBLE);
        timeGroup.setVisibility(View.GONE);
    }

    /**
     * Encoding runs on a new thread, so the UI thread stays free for the progress dialog and the
     * per-frame StormView drawing that generateGIF posts to it.
     */
    public void startCreatingGif(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                createGif(bitmap);
                super.run();
            }
        }.start();
    }

    /**
     * Row view holder stored in each row's tag, so recycled rows skip the findViewById calls.
     */
    static class ObservationItemHolder {
        ImageView icon;
        ImageView checkmark;
        TextView label;
    }

    @Override
    public void stringDownloaded(DownloadedString downloadedString, String outputString) {
        if (!downloadedString.key.equals("messages") || outputString != null) {
            String[] lines = outputString.split("\\R");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String messagesString = preferences.getString("messages", "");
            Gson gson = new Gson();
            HashMap<String, Boolean> messages = gson.fromJson(messagesString, HashMap.class);
            if (messages == null)
                messages = new HashMap<>();
            String udid = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                    .getString(UDID_PREFERENCEKEY, null);

            PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit().putBoolean(CACHE_UDID_PREFERENCEKEY, false).apply();
            for (String line : lines) {
                if (line.startsWith("#!")) {
                    if (udid == null) {
                        continue;
                    }
                    if (line.replace("#!", "").startsWith(udid)) {
                        purchased = true;
                        PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit().putBoolean(CACHE_UDID_PREFERENCEKEY, true).apply();
                        Log.e(TAG, "Purchased via Server");
                        continue;
                    }
                }
                if (!line.startsWith("#") && line.contains(" ")) {
                    Log.e(TAG, "Line: " + line);
                    int firstSpace = line.indexOf(" ");
                    String numberString = line.substring(0, firstSpace);
                    String warning = line.substring(firstSpace + 1);
                    boolean second = numberString.startsWith("-");
                    if (second)
                        numberString = numberString.substring(1);
                    // For example, "7 Rain" shows once and stores 7 as false, and "-7 Dry" then
                    // shows once and stores true. The same list on later downloads shows nothing.
                    if (!messages.containsKey(numberString) && !second) {
                        messages.put(numberString, false);
                        Log.e(TAG, "Show first warning: " + warning);
                        showMessage(warning);
                    }
                    else if (second && messages.containsKey(numberString) && !messages.get(numberString)) {
                        messages.put(numberString, true);
                        Log.e(TAG, "Show second warning: " + warning);
                        showMessage(warning);
                    }
                    preferences.edit().putString("messages", gson.toJson(messages)).commit();
                }
            }
        }
    }

    /**
     * Switches type and loads. Three seconds later it moves the camera to position, sets the
     * crosshair and loads again.
     */
    public void changeType(String text, String type, final LatLng position) {
        Utils.lastRequest = "";
        changeType(text, type, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                    mStormView.setCrosshair(position);
                    Utils.lastRequest = "";
                    onCameraIdle();
                    mStormView.invalidate();
                }
            }
        }, 3000);
    }

    /**
     * Switches the shown parameter. Non-observation types need a licence, and nothing happens
     * before the map exists. It sets the title, cancels current loads, and maps hail to radar with
     * showHail. Counts are 18/12 for radar, hail, RADARPR and radarmerged and 20/0 for sat and
     * observations; other types keep theirs. It leaves 24-hour mode for all of these except plain
     * radar, stores the type, cancels server requests, and loads when reload is true.
     */
    public void changeType(String text, String type, boolean reload) {
        resetAlpha();
        if (!type.equals("observations")) {
            if (!isPurchased())
                return;
        }
        if (mMap == null)
            return;
        mMap.resetMinMaxZoomPreference();
        mMap.setMinZoomPreference(3.0f);
        String localizedTitle;
        if (text == null) {
            localizedTitle = getString(Utils.getTitleKey(type, menuType));
        }
        else {
            localizedTitle = getString(text);
        }
        forecastTextView.setText(localizedTitle);

        onCameraMoveStarted(-1);
        this.imageType = type;
        Utils.lastRequest = "";
        if (this.imageType.equals("hail")) {
            this.imageType = "radar";
            showHail = true;
        } else
            showHail = false;
        if (showHail || this.imageType.equals("RADARPR") || this.imageType.equals("radarmerged")) {
            nrOfHistoryImages = 18;
            nrOfFutureImages = 12;
            panIndex = 18;
            mTimeView.setNumberOfHistoryImages(18);
            mTimeView.setNumberOfFutureImages(nrOfFutureImages);
            mTimeView.layoutCircles();
            if (show24hPrediction)
                toggleViewMode(true);
        } else if (this.imageType.equals("radar")) {
            Utils.lastRequest = "";
            nrOfHistoryImages = 18;
            nrOfFutureImages = 12;
            panIndex = 18;
            mTimeView.setNumberOfHistoryImages(18);
            mTimeView.setNumberOfFutureImages(nrOfFutureImages);
            mTimeView.layoutCircles();
        } else if (this.imageType.equals("sat")) {
            if (show24hPrediction)
                toggleViewMode(true);
            Utils.lastRequest = "";
            nrOfHistoryImages = 20;
            nrOfFutureImages = 0;
            panIndex = 20;
            mTimeView.setNumberOfHistoryImages(20);
            mTimeView.setNumberOfFutureImages(nrOfFutureImages);
            mTimeView.layoutCircles();
        } else if (this.imageType.equals("observations")) {
            // Observations cap zoom at 12, clear a future time, and zoom out to 6.2 when the zoom
            // of the last load is higher.
            mMap.setMaxZoomPreference(12.0f);
            if (show24hPrediction)
                toggleViewMode(true);
            if (calendar != null && calendar.after(Calendar.getInstance()))
                calendar = null;
            Utils.lastRequest = "";
            nrOfHistoryImages = 20;
            nrOfFutureImages = 0;
            panIndex = 20;
            mTimeView.setNumberOfHistoryImages(20);
            mTimeView.setNumberOfFutureImages(nrOfFutureImages);
            mTimeView.layoutCircles();

            float currentZoom = mMap.getCameraPosition().zoom;
            if (zoom > 6.2)
                mMap.moveCamera(CameraUpdateFactory.zoomTo(6.2f));
        }
        ServerRequests.getInstance().cancelAll();
        PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                .edit()
				.putString(SELECTED_TYPE_PREFERENCEKEY, type)
				.apply();

        if (mMap != null) {
            if (reload)
                onCameraIdle();
        }
    }

    private void checkIfInternallyPuchased() {
    }
}
