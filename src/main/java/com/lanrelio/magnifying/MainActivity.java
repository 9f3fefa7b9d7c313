/*
 * Shows an image in an ImageView with a MagnifyingCustomView attached, lets the user replace it
 * through an image picker, and loads a banner and a full-screen ad. The progress dialog is shown
 * by message 1 to dialogHandler and dismissed by message 2 or by a 10-second timer. mExit decides
 * whether an interstitial that finishes loading may still appear. On every resume the storage
 * permission is checked and the magnifier settings are read from PreferencesManager. A second back
 * press within 2.5 seconds closes the activity.
 */
package com.lanrelio.magnifying;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelio.magnifying.util.MagnifyingCustomView;
import com.lanrelio.magnifying.util.PreferencesManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity  extends Activity implements View.OnClickListener {

    public static final String TAG = "LanreLio";
    public static final int CODE_GALLERY = 6;   //  갤러리 버튼 클릭시 넘어가는 REQUEST 변수

    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Factor applied to both sides of a picked image before it is shown, so a 1000x600 bitmap
     * becomes 800x480.
     */
    private static final float SCALE = 0.8f;

    /**
     * Both hold this activity itself; galleryCall and the permission checks use them where an
     * Activity or a Context is needed.
     */
    private Activity mActivity  = null;
    private Context  mContext   = null;
    private InterstitialAd mInterstitialAd;

    private ImageView        mMagnifyingImageView;
    private MagnifyingCustomView mMagnifyingCustomView;
    private ProgressDialog       mDialog   = null;

    private ImageView mAddImageButton;    //   갤러리 업 버튼
    private TextView mAddTextView;       //   text_view
    private ImageView mSettingImageButton;


    /**
     * Set to true on pause, on destroy and 10 seconds after the interstitial starts loading; while
     * it is true, showInterstitial does nothing, so an ad that loads late is not shown.
     */
    private boolean mExit;
    private AdView mAdView;

    /**
     * True during the 2.5-second window after the first back press; volatile because the timer
     * thread clears it while the UI thread reads it.
     */
    private volatile boolean mFinishFlag=false;
    private Thread  mFinishThread=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        // Not cancelable, so it stays up until a what=2 message or the 10-second timer in
        // addFullBanner dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setMessage("showing ads...");

        mActivity = this;

        mMagnifyingImageView = findViewById(R.id.full_image);

        mAddImageButton = findViewById(R.id.add_button);
        mAddImageButton.setOnClickListener(this);

        mAddTextView = findViewById(R.id.full_text);

        mSettingImageButton = findViewById(R.id.settings);
        mSettingImageButton.setOnClickListener(this);

        Intent intent  = getIntent();
        // When the activity is launched to view an image, the URI from the intent is shown;
        // otherwise the bundled drawable is shown.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            mMagnifyingImageView.setImageURI(intent.getData());
        }
        else
            mMagnifyingImageView.setImageResource(R.drawable.candies);

        // The magnifier is attached here, but its scale, radius, border and offset are set in
        // onResume, which runs after onCreate.
        mMagnifyingCustomView = new MagnifyingCustomView(this);
        mMagnifyingCustomView.attach(mMagnifyingImageView);

        // Message 1 shows the dialog; posting it to the handler means it is shown only after
        // onCreate has returned.
        Message msg=Message.obtain();
        msg.what=1;
        dialogHandler.sendMessage(msg);

        //  load AD
        callAds();
    }

    @Override
    protected void onPause() {

        // Blocks any interstitial that finishes loading while the activity is paused.
        mExit = true;
        if (mAdView != null) mAdView.pause();

        // Message 2 dismisses the dialog if it is showing.
        Message msg=Message.obtain();
        msg.what=2;
        dialogHandler.sendMessage(msg);

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        mExit = true;
        if (mAdView != null) mAdView.destroy();

        super.onDestroy();
    }

    private void callAds(){
        //  For Banner
        addBanner();
        //  Full Banner
        addFullBanner();
    }

    /**
     * Starts an asynchronous load; the listener set in addFullBanner reacts when the load
     * completes or fails.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void showInterstitial() {
        // Both branches dismiss the dialog first; when mExit is already true nothing happens,
        // because onPause or the timer has already taken the dialog down.
        if (!mExit) {
            if (mInterstitialAd.isLoaded()) {
                //  Interstitial is loaded and ready to be displayed
                Message msg=Message.obtain();
                msg.what=2;
                dialogHandler.sendMessage(msg);
                mInterstitialAd.show();
                Log.d(TAG, "showInterstitial()");
            } else {
                Message msg=Message.obtain();
                msg.what=2;
                dialogHandler.sendMessage(msg);
                Log.d(TAG, "Interstitial ad was not ready to be shown.");
            }
        }
    }

    /**
     * Maps an ad error code to a short text for the log; any other code gives an empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    private void addFullBanner() {
        // Create an ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);

        // Begin loading your interstitial.
        loadInterstitial();

        // Set the AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
                showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
                Log.d(TAG, "onAdFailedToLoad : " + message);
                Message msg=Message.obtain();
                msg.what=2;
                dialogHandler.sendMessage(msg);
            }
        });

        // Ten seconds after loading starts, the interstitial is given up: mExit blocks a later
        // show, and the dialog is dismissed on the main thread if it is still up.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable(){
            @Override
            public void run() {

                mExit = true;

                if(mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }, 10000); // 10000 is time in miliseconds
    }

    /**
     * Loads the banner in the layout's adView; onPause, onResume and onDestroy pause, resume and
     * destroy it.
     */
    private void addBanner() {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().
                build();
        mAdView.loadAd(adRequest);

    }

    public void onBackPressed() {
        finishApplication();
    }

    /**
     * The first press shows a toast, sets mFinishFlag and starts a thread that clears the flag
     * after sleeping 2500 ms. A second press inside that window interrupts the thread and finishes
     * the activity.
     */
    private void finishApplication(){
        if(mFinishFlag==false){
            Toast.makeText(this, getResources().getString(R.string.finish), Toast.LENGTH_SHORT).show();
            mFinishFlag=true;

            mFinishThread = new Thread ()
            {
                public void run ()
                {
                    try
                    {
                        sleep(2500);
                    }
                    catch (InterruptedException e) { }
                    mFinishFlag=false;
                }
            };
            mFinishThread.start();
        }
        else
        {
            // mFinishThread is always assigned on the first press, in the same UI-thread call that
            // sets mFinishFlag, so it exists here.
            mFinishThread.interrupt();
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The settings button opens SettingsActivity; the add button opens the image picker with
        // CODE_GALLERY.
        switch( v.getId() ){
            case R.id.settings:{
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            }
            case R.id.add_button: {
                galleryCall(CODE_GALLERY);
                break;
            }
        }
    }

    /**
     * approch Gallery
     * @param requestCode
     */
    public void galleryCall(final int requestCode)
    {
        // Asks for any openable image through a chooser; the pick comes back to onActivityResult
        // with the given request code.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            mActivity.startActivityForResult(
                    Intent.createChooser(intent, mContext.getResources().getString(R.string.upload)), requestCode);

            Log.e(TAG, "galleryCall : " + requestCode);

        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uri to path
     * @param uri
     * @return
     */
    public String getPath(Uri uri) {
        // Reads the media store's DATA column for the given URI and returns the value from the
        // first row.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Shows the image picked from the gallery, scaled down and rotated to portrait
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode : " + requestCode);
        Log.d(TAG, "resultCode : " + resultCode);

        // When the result carries no Intent, nothing changes.
        if(data != null){
            switch (requestCode) {
                case CODE_GALLERY:

                    // Only a RESULT_OK answer with a URI is used; anything else leaves the current
                    // image and text as they are.
                    Uri selectedImage = (data!=null && Activity.RESULT_OK==resultCode) ? data.getData() : null;
                    if (selectedImage == null) {
                        break;
                    }
                    Log.d(TAG, "CODE_GALLERY : "+selectedImage.toString());

                    try {
                        mMagnifyingImageView.setVisibility(View.VISIBLE);
                        mAddTextView.setVisibility(View.GONE);

                        // Any failure from here on is shown in a toast by the catch below. The image
                        // view keeps its previous bitmap, but the hint text is already hidden.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                        Log.d(TAG, "getWidth : " + bm.getWidth());
                        Log.d(TAG, "getHeight : " + bm.getHeight());

                        // The cast truncates: a 1001x601 bitmap gives 800.8 and 480.8, which
                        // become 800x480.
                        int width = (int) (bm.getWidth() * SCALE);
                        int height = (int) (bm.getHeight() * SCALE);
                        Bitmap resized = Bitmap.createScaledBitmap(bm, width, height, true);

                        // 이미지 회전 및 반전 테스트
                        Matrix matrix = new Matrix();
                        // Landscape images are turned 90 degrees to portrait, so 800x480 becomes
                        // 480x800; square and portrait images keep the identity matrix and are
                        // only copied.
                        if(resized.getWidth()==resized.getHeight()){
                            Log.d(TAG, "같으면 아무짓도 하지 않는다.");
                        }
                        else if(resized.getWidth() > resized.getHeight()){
                            matrix.postRotate(90);
                        }
                        Bitmap rotatedImg = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix, false);

                        mMagnifyingImageView.setImageBitmap(rotatedImg);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, R.string.str_not_loaded, Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by PermittedUtil.checkPermissions(Context). Grants are
        // checked again through the system rather than read from grantResults; if any is missing,
        // a toast is shown and the activity finishes.
        switch (requestCode) {
            case 1:
                if (PermittedUtil.checkPermissions(mContext, permissions)) {
                    init();
                } else {
                    Toast.makeText(MainActivity.this, R.string.str_not_permitted, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    private void init() {
    }

    @Override
    protected void onResume() {
        // The banner resumes before super.onResume, in step with onPause, which pauses it before
        // super.onPause.
        if (mAdView != null) mAdView.resume();
        super.onResume();
        // If the storage permission is missing, this starts the system request, whose answer
        // arrives in onRequestPermissionsResult.
        if (PermittedUtil.checkPermissions(mContext)) {
            init();
        }

        // Settings are read again on every resume, so values saved while another activity was in
        // front apply on return. The defaults are scale 2.0, radius 110, a red border and zero
        // offsets, and the border width is always 3.
        PreferencesManager pm = PreferencesManager.getInstance(this);

        mMagnifyingCustomView.setScale(pm.readFloat("PREFERENCES_KEY_SCALE", 2.0f));
        mMagnifyingCustomView.setCircleRadius(pm.readInteger("PREFERENCES_KEY_RADIUS", 110));
        mMagnifyingCustomView.setBorderWidth(3);
        mMagnifyingCustomView.setBorderColor(pm.readInteger("PREFERENCES_KEY_BORDER_COLOR", Color.RED));
        mMagnifyingCustomView.setOffset(pm.readInteger("PREFERENCES_KEY_OFFSET_X", 0),
                pm.readInteger("PREFERENCES_KEY_OFFSET_Y", 0));
    }

    /**
     * Created on the UI thread without an explicit looper, so it handles messages on the main
     * thread: what 1 shows the dialog, what 2 dismisses it if it is showing, and any other value
     * is ignored.
     */
    public Handler dialogHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            if(msg.what==1)
                mDialog.show();
            else if(msg.what==2) {
                if(mDialog!=null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    };
}
