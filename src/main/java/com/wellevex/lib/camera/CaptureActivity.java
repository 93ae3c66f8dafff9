/*
 * Runs a full-screen portrait screen that takes one photo through one of two camera backends and
 * writes it as a JPEG to the file named by the intent's MediaStore.EXTRA_OUTPUT URI. onCreate
 * picks the backend, builds the preview with its border bars and reads the title; input is enabled
 * only after a one-second delay. The shutter, a tap on the preview or a countdown calls
 * takePicture, which disables input until the backend's onPictureTaken hands back a bitmap; that
 * bitmap is processed natively and then accepted at once or offered for acceptance. Shared state
 * drives the flow: mReadyToCapture gates the listeners, m_photoTaken decides between capturing and
 * accepting, and mTimerStart marks a running countdown. The result is RESULT_OK after a successful
 * write, RESULT_FIRST_USER on write failure or error -100, and RESULT_CANCELED otherwise.
 */
package com.wellevex.lib.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelio.sdk.R;
import com.wellevex.lib.Logger;
import com.wellevex.lib.util.ActivityUtils;
import com.wellevex.lib.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends Activity {

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String TAG = "CaptureActivity";

    /**
     * The String value required in JSON object to define the capture title.
     */
    static final String TAG_CAMERA_TITLE = "Camera.Title";
    /**
     * The String value required in JSON object to define the capture file name.
     */
    static final String TAG_CAMERA_FILENAME = "Camera.FileName";
    /**
     * The String value required in JSON object to define 'FRONT','BACK' or 'DEFAULT' cameras.
     */
    static final String TAG_CAMERA_FRONT_BACK = "Camera.FrontBack";
    /**
     * The Number value required in JSON object to define the maximum size of a image captured.
     */
    static final String TAG_CAMERA_RESOLUTION = "Camera.Resolution";
    /**
     * The Number(double) value required in JSON object to define the compression percentage of generated JPEG file.
     */
    static final String TAG_CAMERA_JPEG_COMPRESSION = "Camera.JpegCompression";
	/**
	 * The String value in JSON object naming the Camera's shutter sound.
	 */
	static final String TAG_CAMERA_SHUTTER_SOUND = "Camera.Sound";
    /**
     * Optional 'TRUE' / 'FALSE' string. If it isn't 'TRUE', the picture is accepted as soon as it is taken, forcing
     * the user to capture only one picture. Defaults to allowing a retry.
     */
    static final String TAG_CAMERA_ALLOW_RETRY = "Camera.AllowRetry";

    /**
     * A blacklist for devices with bugged camera 2 API.
     */
    static boolean mBlackListed = false;

    /**
     * EXIF orientation the backend reported for the last capture, read in onPictureTaken before
     * the bitmap is processed.
     */
    private int m_exifRotationToApply = 0;
    /**
     * Size of the preview container, recorded by the first global layout pass; while either value
     * is 0, resolvePreviewAspectRatio returns without changing anything.
     */
    private int m_viewPortContainerWidth = 0;
    private int m_viewPortContainerHeight = 0;
    /**
     * True once a capture has been processed and input is enabled again; the shoot button and
     * preview taps then call onDone instead of takePicture.
     */
    private boolean m_photoTaken = false;
    private View m_cameraPreview;
    private View m_rootView;
    private ImageView m_switchButton;
    private ImageView m_shootButton;
    private ImageView m_timerButton;
    private TextView m_titleText;
    /**
     * removeListeners never clears this listener, so once setListeners has run, cancel keeps
     * working even while a capture is in flight.
     */
    ImageView m_closeButton;
    /**
     * Reparsed from the native JSON string by initJson at the start of every preference getter, so
     * it always reflects the latest native value.
     */
    private JSONObject m_Preferences;
    /**
     * Path from the intent's EXTRA_OUTPUT URI; onDone overwrites this file with the JPEG.
     */
    protected File m_outputFile;
    /**
     * Processed capture; setCaptureReady(false) is reached only after this is non-null, so every
     * input path to onDone finds a bitmap here.
     */
    private Bitmap m_bitmap;
	private CameraAPI	m_CameraApi;
    /**
     * Original height of the top control bar, captured on the first updateBorders call and used
     * afterwards as the minimum height of both control bars.
     */
    private int mLayoutHeight;
    /**
     * Height of each border bar in pixels; taps closer than this to the top or bottom of the
     * preview are ignored by the touch listener.
     */
    int mSafeFrame;

    /**
     * Gates every input listener except close; false during the start-up delay and from
     * takePicture until input is enabled again.
     */
    boolean mReadyToCapture = false;

    private View m_topBorder;
    private View m_bottomBorder;
    /**
     * Countdown state: mTimerStart of 0 means no countdown is running, and mLastDisplay holds the
     * last number shown so each second is posted to the UI once.
     */
    Timer mTimer;
    final int mTimerDurationInSec = 3;
    long mTimerStart = 0;
    int mLastDisplay = 0;
    private TextView m_timerText;
    /**
     * Overlay inflated when a capture starts and detached again on the retry path of
     * setCaptureReady.
     */
    private View m_afterCapture;

    /**
     * The maximum size comes from getPreferredResolution, which reparses the preferences for each
     * capture.
     */
    private Bitmap processCameraBitmap(Bitmap cameraBitmap, int exifRotationToApply) {
        return jniProcessCameraBitmap(cameraBitmap, getPreferredResolution(), exifRotationToApply);

    }

    /**
     * Fits a square camera area to the content width and shades the rest. For content 1080x1920,
     * barWidth is 1080 and barHeight (1920-1080)/2 = 420. Both control bars become max(420,
     * original bar height), both border views become 1080x420, and mSafeFrame becomes 420. The
     * aspect ratios computed first are only logged.
     */
    private void updateBorders(FrameLayout _CameraLayout) {

        ViewGroup content = ( ViewGroup )( ( ViewGroup )this.findViewById( android.R.id.content ) ).getChildAt( 0 );

        int screenWidth = content.getWidth();
        int screenHeight = content.getHeight();

        // Before the first layout pass the content view measures 0x0; the bars are then left as
        // they are.
        if ( screenHeight != 0 && screenWidth != 0 )
        {
            FrameLayout controlLayoutBottom = (FrameLayout)findViewById( R.id.activity_capture_bottom_controls );
            FrameLayout controlLayoutTop = (FrameLayout)findViewById( R.id.activity_capture_top_controls );


            //Screen Aspect Ratio
            float ARViewport = (float)screenWidth / screenHeight; //e.g 1.77 for 16/9, 1.33 for 12/9 ... etc
            // Inverting ratios below 1 makes the value independent of orientation: 1080x1920 and
            // 1920x1080 both give 1.77.
            if ( ARViewport < 1 ) {
                ARViewport = 1.0F / ARViewport;
            }

            //Image Aspect Ratio
            float ARPreview = ( float )m_CameraApi.getPreviewSize().getWidth() / m_CameraApi.getPreviewSize().getHeight();
            if ( ARPreview < 1 ) {
                ARPreview = 1.0F / ARPreview;
            }


            Logger.v( TAG, "updateBorders" );
            Logger.v( TAG, " | Viewport Aspect Ratio: " + ARViewport );
            Logger.v( TAG, " | Image Aspect Ratio: "+ ARPreview );
            Logger.v( TAG, " | surfaceParams width: " + screenWidth );
            Logger.v( TAG, " | surfaceParams height: " + screenHeight );
            Logger.v( TAG, " | Camera Preview Width: " + m_CameraApi.getPreviewSize().getWidth() );
            Logger.v( TAG, " | Camera Preview Height: " + m_CameraApi.getPreviewSize().getHeight() );


            //Square area for the camera, bars fill the rest
            int barWidth = ((ViewGroup)( (ViewGroup)this.findViewById( android.R.id.content ) ).getChildAt( 0 )).getWidth();
            // Half of the height left over after a square as wide as the content. When the content
            // is wider than tall, this is negative: the control bars fall back to mLayoutHeight
            // and the border views keep their previous size.
            int barHeight = (((ViewGroup)( (ViewGroup)this.findViewById( android.R.id.content ) ).getChildAt( 0 )).getHeight() - barWidth ) / 2;
            mSafeFrame = barHeight;


            Logger.v( TAG, " | Side Bar Height: " + barHeight);


            RelativeLayout.LayoutParams layoutParamsTop = null;
            RelativeLayout.LayoutParams layoutParamsBottom = null;

            Logger.v( TAG, " | Current Top Bar: " + controlLayoutTop.getHeight());
            Logger.v( TAG, " | Current Bottom Bar: "+ controlLayoutBottom.getHeight());

            layoutParamsTop = (RelativeLayout.LayoutParams)controlLayoutTop.getLayoutParams();

            // The original value is captured only once; otherwise a second call would read the
            // already enlarged height and raise the minimum each time.
            if ( mLayoutHeight == 0 )
            {
                mLayoutHeight = layoutParamsTop.height;
            }

            Logger.v( TAG, " | Current controlLayoutTop: " + layoutParamsTop.height );
            // Same as Math.max(barHeight, mLayoutHeight): the control bars never shrink below
            // their layout height, even if the camera square would leave less room.
            layoutParamsTop.height = ( barHeight < mLayoutHeight ) ? mLayoutHeight : barHeight;
            controlLayoutTop.setLayoutParams( layoutParamsTop );

            layoutParamsBottom = (RelativeLayout.LayoutParams)controlLayoutBottom.getLayoutParams();

            Logger.v( TAG, " | Current controlLayoutBottom: " + layoutParamsBottom.height );
            layoutParamsBottom.height = ( barHeight < mLayoutHeight ) ? mLayoutHeight : barHeight;
            controlLayoutBottom.setLayoutParams( layoutParamsBottom );

            controlLayoutBottom.requestLayout();
            controlLayoutTop.requestLayout();

            // Only a positive bar height resizes the shading views; the 10-pixel placeholders from
            // onCreate stay otherwise.
            if ( barHeight > 0 )
            {
                FrameLayout.LayoutParams layoutTop = (FrameLayout.LayoutParams)m_topBorder.getLayoutParams();
                layoutTop.width = barWidth;
                layoutTop.height = barHeight;
                m_topBorder.setLayoutParams( layoutTop );

                FrameLayout.LayoutParams layoutBottom = (FrameLayout.LayoutParams)m_bottomBorder.getLayoutParams();
                layoutBottom.width = barWidth;
                layoutBottom.height = barHeight;
                m_bottomBorder.setLayoutParams( layoutBottom );
            }
        }
        else
        {
            Logger.e( TAG, "Can't update border : android.R.id.content is nil size" );
        }

    }

    /**
     * Returns true for tablets, for the listed device codenames, and on Lollipop or newer when any
     * camera reports a null or legacy hardware level. A positive result is stored in the static
     * mBlackListed, so later calls, including those from new instances of this activity, return
     * without querying the camera service. If querying throws, the result is false and the flag is
     * left unchanged.
     */
    boolean isBlackListed()
    {
        if ( mBlackListed || ( getResources().getBoolean( R.bool.isTablet ) ) ) {
            return true;
        }

        Logger.v(TAG, "Build.DEVICE " + Build.DEVICE);
        Logger.v(TAG, "Build.BRAND " + Build.BRAND);
        Logger.v(TAG, "Build.MANUFACTURER " + Build.MANUFACTURER);


        String[] blacklisedDevices = new String[]{
            "htc_pmec2tuhl",
            "htc_pmeuhl",
            "htc_pmewl"
        };

        List<String> blackListedDevicesList = Arrays.asList(blacklisedDevices);
        // Exact, case-sensitive match against Build.DEVICE.
        if ( blackListedDevicesList.contains( Build.DEVICE ) )
        {
            mBlackListed = true;
            return mBlackListed;
        }


        //A camera with unknown or legacy hardware level forces the V1 API
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try
            {
                for ( String cameraId : manager.getCameraIdList() )
                {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    // The null test comes first and short-circuits, so the Integer is never
                    // unboxed while null.
                    boolean legacyDevice =  characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == null
                            || characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                    if (legacyDevice)
                    {
                        Logger.v( TAG, "Device is legacy, forcing to V1" );
                        mBlackListed = true;
                        // One legacy camera is enough to force the old API for every camera.
                        break;
                    }
                }
            }
            catch (Throwable exception )
            {
                return false;
            }
        }

        return mBlackListed;
    }

    /**
     * Runs in onCreate and on every resolvePreviewAspectRatio call; the static flag keeps the
     * answer stable once a device has been found blacklisted.
     */
    boolean useModernAPI() {
        // We use deprecated Camera API (camera 1 / class Camera ) for blacklisted devices and non-lollipop devices.
        // Recent devices (lollipop or newer) use new Camera2 API.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isBlackListed();
    }

    /**
     * Disables input while a capture is in flight or during a delay. The preview's touch listener
     * stays attached, but its handler checks mReadyToCapture, which is cleared here first; the
     * close button is left active.
     */
    private void removeListeners( )
    {
        Logger.v( TAG, "removeListeners" );

        mReadyToCapture = false;
        m_timerButton.setOnClickListener( null );
        m_shootButton.setOnClickListener( null );
        m_switchButton.setOnClickListener( null );
        m_cameraPreview.setOnClickListener( null );
    }


    /**
     * Called after each start-up or camera-switch delay and on the retry path after a capture;
     * each call installs fresh listener objects and sets the visibility of the buttons.
     */
    private void setListeners( )
    {
        Logger.v( TAG, "setListeners" );

        mReadyToCapture = true;

        //Listeners
        m_cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( mReadyToCapture ) {

                    if ( event.getAction() == MotionEvent.ACTION_UP ) {

                        // With a 1920-pixel preview and mSafeFrame 420, only releases with 420 < y
                        // < 1500 count, so taps on the shaded bars do nothing.
                        boolean inside = (event.getY() > mSafeFrame) && (event.getY() < (v.getHeight() - mSafeFrame) );

                        if ( inside )
                        {
                            if ( m_photoTaken ) {
                                onDone();
                            } else {
                                takePicture();
                            }
                        }
                    }

                    // While ready, every event is consumed so the gesture reaches ACTION_UP here;
                    // when not ready, returning false lets the event pass to other handlers.
                    return true;
                }

                return false;
            }

        } );

        m_switchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if ( mReadyToCapture ) {
                    switchCamera();
                }
            }
        });

        m_shootButton.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {

                if ( mReadyToCapture ) {
                    // Cancelling the countdown first stops the timer task from firing a second
                    // takePicture after this manual shot.
                    if ( isTimerRunning() )
                    {
                        stopTimer();
                    }

                    if (m_photoTaken) {
                        onDone();
                    } else {
                        takePicture();
                    }
                }
            }
        } );

        m_timerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                m_timerText.bringToFront();
                if ( mReadyToCapture )
                {
                    // The button stays hidden for the countdown; stopTimer shows it again.
                    m_timerButton.setVisibility( View.GONE );
                    if ( !isTimerRunning() )
                    {
                        startDelayedPhotoTimer();
                    }
                }
            }
        });


        m_closeButton.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is not -100, so onCancel reports RESULT_CANCELED.
                onCancel( Activity.RESULT_CANCELED );
            }
        } );

        m_closeButton.setVisibility( View.VISIBLE );
        m_timerButton.setVisibility( View.VISIBLE );
        m_cameraPreview.setVisibility( View.VISIBLE );


        // The switch button is hidden when the backend reports one camera or none.
        if ( m_CameraApi.getNumberOfCameras() <= 1 ) {
            m_switchButton.setVisibility( View.GONE );
        }
        else
        {
            m_switchButton.setVisibility( View.VISIBLE );
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Force PORTRAIT
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);


        setContentView( R.layout.activity_capture );

		// Chosen once per activity; the same test decides below whether the returned preview view
		// is added to the container here.
		m_CameraApi = useModernAPI() ? new CameraAPIImplV2() : new CameraAPIImplV1();

        //	activity holds an intent with an output file reference inside
        //
        Intent input = getIntent();
        // Without an output URI the activity finishes with RESULT_CANCELED through onCancel(-1),
        // and none of the views or listeners below are set up.
        Uri tempFileURI = input.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (tempFileURI == null) {
            onCancel( -1 );
        } else {
            m_outputFile = new File(tempFileURI.getPath());

            // The backend creates the preview view and keeps the callback that reports capture and
            // preview events back to this activity.
            m_cameraPreview = m_CameraApi.onInit( this, getPictureCallback() );

            final FrameLayout cameraLayout = (FrameLayout) findViewById(R.id.activity_capture_preview);

			if( ! useModernAPI() )
	            cameraLayout.addView( m_cameraPreview );

            m_topBorder = new View( this );
            // Initial 10-pixel height; updateBorders resizes both bars once the container has been
            // measured.
            FrameLayout.LayoutParams LayoutTop = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 10 );
            LayoutTop.gravity = Gravity.TOP;
            m_topBorder.setLayoutParams(LayoutTop);
            // Semi-transparent black shading over the parts of the preview outside the camera
            // square.
            m_topBorder.setBackgroundColor(Color.parseColor("#80000000"));

            m_bottomBorder = new View(this);
            FrameLayout.LayoutParams LayoutBottom = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 10);
            LayoutBottom.gravity = Gravity.BOTTOM;
            m_bottomBorder.setLayoutParams(LayoutBottom);
            m_bottomBorder.setBackgroundColor(Color.parseColor("#80000000"));

            // Added after the preview view so the bars draw above it.
            cameraLayout.addView(m_topBorder);
            cameraLayout.addView(m_bottomBorder);

            ViewTreeObserver vto = cameraLayout.getViewTreeObserver();
            // Runs on the first layout pass and then removes itself. It records the container
            // size, and if the backend already knows its preview size it fits the preview and
            // borders; otherwise onPreviewChanges does this later.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Before Jelly Bean only the older, later deprecated name of the removal
                    // method exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        cameraLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        cameraLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    m_viewPortContainerWidth = cameraLayout.getWidth();
                    m_viewPortContainerHeight = cameraLayout.getHeight();

                    // A preview height of -1 means the backend has not chosen a size yet.
                    if ( m_CameraApi.getPreviewSize().getHeight() == -1)
                    {
                        Logger.w( TAG, "Resolution aspect ratio failed : camera resolution is not yet determinated." );
                    } else {
                        resolvePreviewAspectRatio(m_CameraApi.getPreviewSize().getWidth(), m_CameraApi.getPreviewSize().getHeight(), false);
                        updateBorders(cameraLayout);
                    }
                }
            });

            m_switchButton = (ImageView) findViewById(R.id.activity_capture_switch_btn);// the button UI
            m_shootButton = (ImageView) findViewById( R.id.activity_capture_shoot_btn ); // the button UI
            m_timerButton = (ImageView) findViewById(R.id.activity_capture_timer_btn);// the button UI
            m_titleText = (TextView) findViewById(R.id.activity_capture_title);
            Typeface custom_font = Typeface.createFromAsset(getAssets(), "ccbResources/Riffic.ttf");
            m_titleText.setTypeface(custom_font);

            m_timerText = (TextView) findViewById(R.id.activity_capture_timer_text);
            m_timerText.setTypeface( custom_font );
            m_timerText.setVisibility( View.GONE );

            m_closeButton = (ImageView) findViewById( R.id.activity_capture_cancel_btn ); // the button UI

            // The decor view is used for full-screen setup here and again on every focus change.
            m_rootView = getWindow().getDecorView();

            // These calls will listen for UI visibility changes and hide the navigation bar if it returns.
            ActivityUtils.setupUiVisibilityListener( m_rootView );

            ActivityUtils.setupFullScreen( m_rootView );

            // Must follow the lookup of m_titleText, since it writes the title text.
            applyPreferences();

            // Input stays off until a second after the screen is built.
            beginDelayInput();
        }
    }

    /**
     * Allow some time for the user to adjust himself before getting inputs.
     */
    private void beginDelayInput()
    {
        // Clears all input, then after 1000 ms resets the capture state and enables the listeners
        // again; used at start-up and after each camera switch.
        removeListeners();
        mReadyToCapture = false;

        // The Handler is bound to the looper of the calling thread; both callers run on the main
        // thread, so the delayed runnable can touch views.
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // setCaptureReady(true) clears m_photoTaken, so the next shutter press captures
                // instead of accepting.
                setCaptureReady( true );
                setListeners();
            }
        },
        1000);


    }

    /**
     * Builds a path inside a "Capture" folder of the app cache, named by the filename preference
     * or "temp.jpeg" by default.
     */
    private File createTempImageFile( )
    {
        File FolderFile = new File( this.getCacheDir(), "Capture" );
        // The result of mkdirs is only logged; the file object is returned even if the folder
        // could not be created.
        if ( !FolderFile.exists() ) {
            boolean status = FolderFile.mkdirs();
            if ( status ) {
                Logger.v(TAG, FolderFile.getAbsolutePath());
            }
        }
        return new File( FolderFile, this.getOutputFilename() );
    }


    /**
     * Writes m_bitmap as JPEG to the caller's output file. When writing throws, the failure is
     * logged and reported with result code 1, as a failed capture.
     */
    private void onDone( )
    {
        Logger.v( TAG, "onDone" );

        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream( m_outputFile );
            // Quality comes from the compression preference, 100 by default.
            m_bitmap.compress( Bitmap.CompressFormat.JPEG, getJpegCompressionPercent(), out );
            out.close();
            Logger.v( TAG,  m_outputFile + " -> "+ m_outputFile.length() + " bytes" );
        }
        catch ( Exception e )
        {
            Logger.w( TAG, "Failed to save file" );
            e.printStackTrace();
            // The stream is closed here only when writing failed; the success path closed it at
            // the line above.
            FileUtils.closeQuietly( out );
            setResult( RESULT_FIRST_USER );
            finish();
            return;
        }

        setResult( RESULT_OK );
        finish();
    }

    private void onCancel( int pError )
    {
        Logger.v( TAG, "onCancel " + pError );
        
        // -100 maps to RESULT_FIRST_USER (result code 1). Every other code, such as -1
        // (no output URI) or -3 (no processed bitmap), maps to RESULT_CANCELED.
        if ( pError == -100 ) {
        	setResult( RESULT_FIRST_USER );
        } else {
        	setResult( RESULT_CANCELED );
        }
        finish();
    }

    /**
     *
     * @param aShouldTakePicture false mean that after capture done, picture can be accepted.
     */
    private void setCaptureReady( boolean aShouldTakePicture )
    {
        // m_photoTaken is the inverse of the argument: true means ready to capture again, false
        // means a picture is waiting.
        m_photoTaken = ( aShouldTakePicture == false );
        if ( aShouldTakePicture )
        {
            m_shootButton.setImageResource( R.drawable.anonymoususer );
            m_shootButton.setVisibility( View.VISIBLE );

        }
        else {
            // Retry is allowed when the preference is missing or unreadable, and only when its
            // value is TRUE.
            if ( getAllowRetry() ) {
                
                m_shootButton.setImageResource( R.drawable.anonymoususer );
                ( ( ViewGroup )m_afterCapture.getParent() ).removeView( m_afterCapture );
                // Listeners come back with m_photoTaken true, so the shoot button and an in-frame
                // tap accept via onDone. The timer button still calls takePicture directly, and
                // switchCamera resets m_photoTaken through beginDelayInput.
                setListeners();

            } else {
                // Without retry, the processed picture is written and the activity finishes at
                // once.
                onDone();
            }
        }
    }

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onResume() {
        super.onResume();
		// The camera backend follows the activity lifecycle; each event is forwarded after the
		// framework call.
		m_CameraApi.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the countdown before the backend pauses means the timer cannot reach
        // takePicture while the camera is paused.
        stopTimer();
		m_CameraApi.onPause();
    }
    
    @Override
    protected void onDestroy( ) {
    	super.onDestroy();
        m_CameraApi.onDestroy();
    }

    /**
     * Sizes and centres the preview surface for the container; inverseDimension is only logged.
     */
    private void resolvePreviewAspectRatio( int pPreviewWidth, int pPreviewHeight, boolean inverseDimension )
    {
        Logger.v( TAG, "resolvePreviewAspectRatio: " + pPreviewWidth + " X " + pPreviewHeight );

		if(useModernAPI()) {
			// Both branches apply the same guard: nothing is done until both the preview size and
			// the container size are positive.
			if (!(pPreviewWidth > 0) || !(pPreviewHeight > 0) || m_viewPortContainerWidth == 0 || m_viewPortContainerHeight == 0) {
				return;
			}
		} else {
			if( !(pPreviewWidth > 0) || !(pPreviewHeight > 0) || m_viewPortContainerWidth == 0 || m_viewPortContainerHeight == 0){
				return;
			}
		}
        ViewGroup.LayoutParams surfaceParams = m_cameraPreview.getLayoutParams();
        if( useModernAPI() ) {

            // The modern backend's preview must be an AutoFitTextureView; width and height are
            // passed swapped because the screen is locked to portrait.
            AutoFitTextureView textureView = (AutoFitTextureView) m_cameraPreview;
            surfaceParams.width = m_viewPortContainerWidth;
            surfaceParams.height = m_viewPortContainerHeight;
            textureView.setFullScreenSize(m_viewPortContainerWidth, m_viewPortContainerHeight);
            textureView.setAspectRatio(pPreviewHeight, pPreviewWidth);
            m_cameraPreview.requestLayout();
        } else {
			// We need to handle the case where the preview ratio and the picture ratio can be different.
            // Ratio are lost when bitmap is resized.
            // We will need to guess if that camera should display 'as is' or need a cropped display
            // and use related rotation.
            if ( ( pPreviewWidth > pPreviewHeight ) && ( m_viewPortContainerWidth < m_viewPortContainerHeight ) ||
                 ( pPreviewWidth < pPreviewHeight ) && ( m_viewPortContainerWidth > m_viewPortContainerHeight ) )
            {
                Logger.w(TAG, " | Camera capture doesn't have the same aspect than preview. Display 'as-is'. Dimension were inverted: " + inverseDimension );
                float ARPreview = (float) pPreviewWidth / (float) pPreviewHeight;
                float ARViewport = (float) m_viewPortContainerWidth / (float) m_viewPortContainerHeight;

                Logger.w( TAG, " | ARPreview: " + ARPreview );
                Logger.w( TAG, " | ARViewport: " + ARViewport );

                if ( ARPreview < 1.0F )
                {
                    // For preview 720x1280 in a 1920x1080 container, ARPreview is 0.5625: the
                    // width is 1080*0.5625 = 607, the height 1080, and tx = (1920-607)/2 = 656.
                    surfaceParams.width = ( int )( (float)m_viewPortContainerHeight * ARPreview );
                    surfaceParams.height = m_viewPortContainerHeight;
                }
                else
                {
                    surfaceParams.width = ( int )( (float)m_viewPortContainerHeight / ARPreview );
                    surfaceParams.height = m_viewPortContainerHeight;
                }

                //Center it since we have useless extra space
                int tx = ( m_viewPortContainerWidth - surfaceParams.width ) / 2;
                int ty = ( m_viewPortContainerHeight - surfaceParams.height ) / 2;

                Logger.v( TAG, " | setTranslation: " + tx + ", " + ty );
                m_cameraPreview.setTranslationX( tx );
                m_cameraPreview.setTranslationY( ty );

            }
            else //Normal case
            {

                Logger.v( TAG, " | Preview: " + pPreviewWidth + " x " + pPreviewHeight);
                Logger.v( TAG, " | Viewport: " + m_viewPortContainerWidth + " x " + m_viewPortContainerHeight);

                // Cross-multiplication compares the aspect ratios without floats, then fills the
                // container and lets the other dimension overflow. For preview 960x1280 in
                // 1080x1920, 1843200 >= 1382400, so the width becomes 1920*960/1280 = 1440, the
                // height 1920, and tx = (1080-1440)/2 = -180.
                if ( m_viewPortContainerHeight * pPreviewWidth >= m_viewPortContainerWidth * pPreviewHeight) {

                    surfaceParams.width = m_viewPortContainerHeight * pPreviewWidth / pPreviewHeight;
                    surfaceParams.height = m_viewPortContainerHeight;
                } else {
                    surfaceParams.width = m_viewPortContainerWidth;
                    surfaceParams.height = m_viewPortContainerWidth * pPreviewHeight / pPreviewWidth;
                }

                // A negative translation shifts an oversized surface left or up so that the
                // overflow is cropped evenly on both sides.
                int tx = ( m_viewPortContainerWidth - surfaceParams.width ) / 2;
                int ty = ( m_viewPortContainerHeight - surfaceParams.height ) / 2;

                Logger.v( TAG, " | setTranslation: " + tx + ", " + ty );
                m_cameraPreview.setTranslationX( tx );
                m_cameraPreview.setTranslationY( ty );
            }

            Logger.v( TAG, " | surfaceParams: " + surfaceParams.width + " x " + surfaceParams.height); 
        }
    }
    
    /**
     * Bridges backend events back to this activity: capture start, cancellation, preview size
     * changes, the resolution query and the finished picture.
     */
    private CameraAPI.CameraPictureCallback getPictureCallback() {
    	return new CameraAPI.CameraPictureCallback() {
	        
			@Override
			public void onCaptureStarted() {
				// Inflating and adding views must happen on the UI thread, so the work is posted
				// there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

                        // Shown over the capture screen, whose views stay for a retry.
                        m_afterCapture = getLayoutInflater().inflate( R.layout.after_capture, null );
                        // addContentView places the overlay above the existing layout without
                        // removing it, so a retry only has to detach the overlay.
                        addContentView( m_afterCapture, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
					}
				});
			}

			@Override
			public void cancelCapture( int errorCode ){
				Logger.v(TAG, "cancelCapture " + errorCode);
				// Backend error codes go straight to onCancel; only -100 yields RESULT_FIRST_USER.
				onCancel(errorCode);
			}

			@Override
			public void onPreviewChanges( boolean inverseDimensions ) {
				final FrameLayout cameraLayout = (FrameLayout) findViewById(R.id.activity_capture_preview);

				Logger.v( TAG, "onPreviewChanges" );
                if ( m_CameraApi.getPreviewSize().getHeight() == -1 )
                {
                    Logger.e( TAG, "Resolution aspect ratio failed : camera resolution is not yet determinated." );
                } else {
                    resolvePreviewAspectRatio(m_CameraApi.getPreviewSize().getWidth(), m_CameraApi.getPreviewSize().getHeight(), inverseDimensions);
                    updateBorders(cameraLayout);
                }
			}

			@Override
			public int getResolution()
			{
				// The backend receives the same validated resolution that processCameraBitmap
				// later uses as the maximum size.
				return getPreferredResolution();
			}

			public Activity getActivity()
			{
				return CaptureActivity.this;
			}

			@Override
			public void onPictureTaken(final Bitmap pCameraBitmap) {
				try {
					m_exifRotationToApply = m_CameraApi.getExifOrientation();
					boolean isFront = ( m_CameraApi.getDevicePosition() == CameraAPI.AVCaptureDevicePositionFront );

					Logger.v( TAG, "m_exifRotationToApply: " + m_exifRotationToApply + " face " + ( isFront ? "front" : "back" ) );

					// An unrotated capture still has to be mirrored, depending on the camera side.
					if (m_exifRotationToApply == ExifInterface.ORIENTATION_NORMAL){
						if (!isFront) {
							m_bitmap = processCameraBitmap(pCameraBitmap, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
						} else {
							m_bitmap = processCameraBitmap(pCameraBitmap, ExifInterface.ORIENTATION_FLIP_VERTICAL );
						}
					} else {
						// Any orientation other than normal is passed to native processing
						// unchanged.
						m_bitmap = processCameraBitmap(pCameraBitmap, m_exifRotationToApply );
					}

					if ( m_bitmap != null )
					{
						setCaptureReady( false );
					} else {
						// A null result from native processing finishes with RESULT_CANCELED
						// through onCancel(-3).
						onCancel( -3 );
					}

				}
				catch (Exception e)
				{
					// On an exception the activity stays open with input still cleared by
					// takePicture; only the close button keeps its listener.
					Logger.e( TAG, "Error while saving camera capture." );
					Logger.logThrowable( e );
				}
			}
		};
    }

    @Override
    public void onWindowFocusChanged(boolean pHasFocus)
    {
    	super.onWindowFocusChanged( pHasFocus );
    	// Reapplies the full-screen setup whenever the window regains focus.
    	ActivityUtils.onWindowFocusChanged( m_rootView, pHasFocus );
    }

    //
    //	Toggles front (2) / back (1) camera
    //
    public void switchCamera() {
        // Any position other than back switches to back; only back switches to front.
        m_CameraApi.setDevicePosition( ( m_CameraApi.getDevicePosition() == CameraAPI.AVCaptureDevicePositionBack )
                ? CameraAPI.AVCaptureDevicePositionFront : CameraAPI.AVCaptureDevicePositionBack );

        // Besides delaying input, this resets m_photoTaken through setCaptureReady(true), so a
        // waiting picture is dropped and the next shot captures again.
        beginDelayInput();

    }
    
    /**
     * Retrieve the preferences Json from native code.
     */
    private void initJson() throws JSONException
    {
        // Every getter calls this, so the whole JSON string is fetched and parsed again each time;
        // a malformed string throws JSONException, which each getter catches before falling back
        // to its default.
        String jsonAsString = jniGetPreferencesJson();
        m_Preferences = new JSONObject( jsonAsString );
    }

    private String getOutputFilename()
    {
        // Default used when the key is missing or the JSON cannot be read.
        String filename = "temp.jpeg";
        try {
            initJson();
            filename = m_Preferences.getString( TAG_CAMERA_FILENAME );// gets the file name from preferences
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }

        return filename;
    }
    
    private int getJpegCompressionPercent()
    {
        // 100 is kept when the key is missing or the JSON cannot be read.
        int percent = 100;
        try {
        	initJson();
        	
            double value = m_Preferences.getDouble( TAG_CAMERA_JPEG_COMPRESSION ); // 1.0 is 100% for final out
            // The preference is a fraction, truncated to a percentage: 0.857 becomes 85. A value
            // above 1.0 gives more than 100, which Bitmap.compress rejects; onDone then reports a
            // failed capture.
            percent = ( int ) (value * 100);
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }

        return percent;
    }
    
    private boolean getAllowRetry()
    {
        boolean allowRetry = true;
        try {
        	initJson();
        	
            String value = m_Preferences.getString( TAG_CAMERA_ALLOW_RETRY );
            // Any other text, such as "yes" or "false", turns retry off; "true" in any case keeps
            // it on.
            allowRetry = value.equalsIgnoreCase( "TRUE" );
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }

        return allowRetry;
    }
    
    protected String getShutterSoundName()
    {
        // Stays null when the key is missing or the JSON cannot be read.
        String soundName = null;
        try {
        	initJson();
        	
            soundName = m_Preferences.getString( TAG_CAMERA_SHUTTER_SOUND );
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }

        return soundName;
    }

    private int getPreferredResolution()
    {
        // 512 is kept when the key is missing or the JSON cannot be read; otherwise the native
        // validator's value is used as returned.
        int resolution = 512;
        try {
            initJson();
            
            resolution = jniValidateCameraResolution( m_Preferences.getInt( TAG_CAMERA_RESOLUTION ) );
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }

        return resolution;
    }

    private void applyPreferences()
    {
        try {
        	initJson();
        	
            // When the key is missing, the title keeps the text from the layout.
            m_titleText.setText( m_Preferences.getString( TAG_CAMERA_TITLE ) );
        }
        catch ( JSONException ex )
        {
            Logger.logThrowable( ex );
        }
    }

    /**
     * Runs on the Timer's own thread, so every view change is posted with runOnUiThread. Ticks
     * start after 100 ms and repeat every 200 ms.
     */
    class UpdateTimeTask extends TimerTask {

        @Override
        public void run() {
            int seconds = ( int )( ( System.currentTimeMillis() - mTimerStart ) / 1000 );
            // Simplifies to 3 minus the elapsed whole seconds: 0 to 999 ms shows 3, 1000 to 1999
            // ms shows 2, 2000 to 2999 ms shows 1, and the first tick at or after 3000 ms gives 0
            // and shoots.
            final int seconds_Left = ( ( mTimerDurationInSec - 1 ) - seconds ) + 1 ;
            Logger.v( TAG, ">" + seconds_Left );
            if ( seconds_Left <= 0 ) {
                // Cancelling the Timer from inside its own task stops further ticks; takePicture
                // is then posted to the UI thread, since it touches listeners and the camera.
                stopTimer();
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                } );
            }
            else if ( seconds_Left != mLastDisplay )
            {
                // With about five ticks per second, this keeps the UI to three text updates: 3, 2
                // and 1.
                mLastDisplay = seconds_Left;

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        m_timerText.setText( String.format( Locale.US, "%d", seconds_Left ) );
                        m_timerText.setVisibility( View.VISIBLE );
                    }
                } );
            }
        }
    }

    private void stopTimer( )
    {
        // A start time of 0 means no countdown, so calling this from onPause or the shoot button
        // without a running countdown does nothing.
        if ( mTimerStart != 0) {
            mTimerStart = 0;
            mTimer.cancel();
            mTimer.purge();

            // Posted to the UI thread because this is also called from the timer thread.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_timerText.setVisibility( View.GONE );
                    m_timerButton.setVisibility( View.VISIBLE );
                }
            } );
        }
    }

    private boolean isTimerRunning( )
    {
        return ( mTimerStart != 0 );
    }

    /**
     * Starts a three-second countdown on a new Timer unless one is already running.
     */
    private void startDelayedPhotoTimer( )
    {
        if ( !isTimerRunning() )
        {
            // -1 never equals a real count, so the first tick always shows its number.
            mLastDisplay = -1;
            mTimerStart = System.currentTimeMillis();

            mTimer = new Timer();
            mTimer.schedule( new UpdateTimeTask(), 100, 200 ); //first tick after 100 ms, then every 200 ms
        }
    }

    /**
     * Input is cleared before the backend is asked to capture, so a second tap or press cannot
     * trigger another capture. Input returns through setCaptureReady(false) on the retry path, or
     * through a camera switch.
     */
    void takePicture() {

        Logger.v( TAG, "takePicture...." );
        removeListeners();

        m_CameraApi.takePicture();
    }

    // the JNI api declaration
    public native String jniGetPreferencesJson();
	/**
	 * Implemented natively; maxCapacity receives the validated preferred resolution and rotation
	 * an EXIF orientation constant, and a null return is treated as a failed capture.
	 */
	public native Bitmap jniProcessCameraBitmap( Bitmap bitmap, int maxCapacity, int rotation );
    public native int jniValidateCameraResolution( int resolution );

}
