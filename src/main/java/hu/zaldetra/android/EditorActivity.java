/*
 * Runs an image-warping editor. It loads a picture from an intent extra, a camera shot, a gallery
 * pick or a downloaded URL, passes it to a CLiquifyC instance through setBitmap, and shows it on a
 * CaricatureSurfaceView. One-finger drags apply the selected effect at mapped bitmap coordinates,
 * and two-finger gestures zoom and pan; both run under the surface view's mLock, which the
 * background download also takes before it replaces the picture. Buttons routed to onClick pick
 * the effect, brush radius and strength, save or share a JPEG, or render a morph animation to a
 * GIF and preview it in a WebView. m_liquifyC is replaced only through setBitmap or the loaders
 * and is null until a picture has loaded, so most handlers check it first.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as the touch listener for its own surface view and as the banner callback target that
 * onCreate registers.
 */
public class EditorActivity extends Activity implements View.OnTouchListener, BannerCallbacks
{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * CHOOSE_SAMPLE_REQUEST is also compared with the CMD value of a launching intent.
	 */
	public static final int CAMERA_PIC_REQUEST		= 1337;
	public static final int CHOOSE_FILE_REQUEST	= 1338;
	public static final int SAVE_FILE_REQUEST		= 1339;
	public static final int SELECT_PICTURE			= 1340;
	public static final int CREATE_PICTURE			= 1341;
	public static final int CHOOSE_SAMPLE_REQUEST	= 1336;
	/**
	 * Kept static so the static dpToPx can reach display metrics; it is assigned in onCreate, so
	 * dpToPx needs an instance to have been created first.
	 */
	private static Resources resources;
	LinearLayout		container;
	MenuLayout			menuLayout;
	RelativeLayout		m_layout;
    CaricatureSurfaceView    mySurfaceView;
	/**
	 * The longest side, in pixels, that setBitmap keeps; larger pictures are scaled down to it.
	 */
	public int			maxPictureSize = 1280;
	/**
	 * Set whenever an effect is applied and cleared after loading a picture or saving a GIF; while
	 * set, leaving the editor asks whether to save.
	 */
	public boolean		changedPic = false;
	WebView				webView;
	public static Tracker	tracker;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		Appodeal.cache(this, 3);
		tracker = ((PhotoWarp2Application) getApplication()).getDefaultTracker();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		resources = getResources();

		// The optional starting picture comes from a "fromFaceOff" extra, or failing that a
		// "fromPlacarder" extra; bFaceChanger records which key supplied it.
		String fileName = null;
		Bitmap sisterBitmap = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			boolean bFaceChanger = true;

			fileName = extras.getString("fromFaceOff");
			if (fileName == null)
			{
				bFaceChanger = false;
				fileName = extras.getString("fromPlacarder");
			}

			if (fileName != null)
			{
				try
				{
					// A real path is loaded directly, while the literal "/internal" means the
					// image sits in the private files of the sending package, reached through
					// createPackageContext.
					if (fileName.compareToIgnoreCase("/internal") != 0)
						sisterBitmap = Utility.LoadBitmap(this, fileName, maxPictureSize);
					else
					{
						FileInputStream fis;
						if (bFaceChanger == true)
						{
							Context con = createPackageContext("hu.zaldetra.facechanger",
																Context.MODE_PRIVATE);
							fis = con.openFileInput("FaceChanger.jpg");
						}
						else
						{
							Context con = createPackageContext("hu.zaldetra.placarder",
																Context.MODE_PRIVATE);
							fis = con.openFileInput("Placarder.jpg");
						}
						sisterBitmap = Utility.LoadBitmap(fis, Bitmap.Config.ARGB_8888, maxPictureSize);
					}
				}
				catch (Exception e)
				{
					// Any failure here leaves sisterBitmap null, and setBitmap ignores null, so
					// the editor opens with no picture.
					e.printStackTrace();
				}
			}
		}
		
		// The layout must be set before the views below are looked up.
		setContentView(R.layout.editor);
		Appodeal.setBannerCallbacks(this);

		m_layout	= findViewById(R.id.editor);
		container	= m_layout.findViewById(R.id.container);
		
		mySurfaceView = new CaricatureSurfaceView(this);
		container.addView(mySurfaceView);
		setBitmap(sisterBitmap);
		
		menuLayout	= new MenuLayout(this);
		m_layout.addView(menuLayout);
		// These are static fields shared by every CLiquifyC, and 40 and 1.5f are the same values
		// the medium size and medium hardness buttons set in onClick.
		CLiquifyC.m_radius = 40; // the new menu marks Medium size and hardness
		CLiquifyC.m_strength = 1.5f;
		
		Object cmd;
		try
		{
			// The CMD extra is compared through Integer.equals after autoboxing, so it matches
			// only when the sender stored an Integer; a missing bundle or CMD throws and is caught
			// below, so no picker is started.
			cmd = getIntent().getExtras().get("CMD");
			if (cmd == null) 
				throw (new Exception("Missing command"));
			if (cmd.equals(SELECT_PICTURE))
			{
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getString(R.string.ChooseFile)),	SELECT_PICTURE);
			}
			else if (cmd.equals(CREATE_PICTURE))
			{
				// The camera writes its shot to the shared temp file through a FileProvider URI,
				// and onActivityResult reads that same file back for CAMERA_PIC_REQUEST.
				Uri outputFileUri = FileProvider.getUriForFile(
						EditorActivity.this,
						getApplicationContext().getPackageName() + ".provider",
						getTempFile());

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
			}
			else if (cmd.equals(CHOOSE_SAMPLE_REQUEST))
			{
				// Starts the download off the UI thread, using the URL extra.
				new getImage().execute(getIntent().getExtras().getString("URL"));
			}
		}
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}

		try
		{
			// A data URI can also ask for a sample, with a query such as CMD=1336 and a URL
			// parameter; here CMD is compared as a string, and a URI without CMD throws and ends
			// in the catch below.
			if (getIntent().getData() != null)
			{
				Uri uri = Uri.parse(getIntent().getData().toString());
				if (uri.getQueryParameter("CMD").equals(Integer.toString(CHOOSE_SAMPLE_REQUEST)))
					new getImage().execute(uri.getQueryParameter("URL"));
			}
		}
		catch ( Exception e ) { e.printStackTrace(); }

		try
		{
			// Missing extras make this throw, so the menu keeps its starting layout.
			int visibleIndex = 
					getIntent().getExtras().getInt("VISIBLE_INDEX");
			menuLayout.changeLayout(visibleIndex);
		}
		catch ( Exception e ) { e.printStackTrace(); }
		
		// Attached last, so no touch reaches onTouch before the bitmap and menu are in place.
		mySurfaceView.setOnTouchListener(this);
	}
	
	/**
	 * Downloads an image over HTTP on a background thread and installs it as the editable picture;
	 * onPostExecute ignores the returned status string.
	 */
	private class getImage extends AsyncTask<String, String, String>
	{
		HttpURLConnection urlConnection;
		@Override
		protected String doInBackground(String... args)
		{
			try
			{
				// Relaxes the StrictMode thread policy for the worker thread, so network and disk
				// access there are not flagged.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);

				String targetUrl = args[0];
				Log.v("getJson", "targetUrl: " + targetUrl);
				URL url = new URL(targetUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
	
				InputStream inputStream = urlConnection.getInputStream();
				// Copying gives setBitmap a mutable ARGB_8888 bitmap. A stream that does not
				// decode yields null, the copy call then throws, and the task returns "error".
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream).copy(Bitmap.Config.ARGB_8888, true);

				// Holding mLock keeps onTouch from using m_liquifyC while setBitmap recycles and
				// replaces it.
				synchronized (mySurfaceView.mLock) { setBitmap(bitmap); }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return ("error");
			}
			finally
			{
				// The connection is released whether the download succeeded or failed.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return ("ok");
		}
		
		@Override
		protected void onPostExecute(String status)
		{
		}
	}

	/**
	 * Handles a new launch while this instance is already running. It accepts a sample URL from
	 * the CMD extra or the data URI, and optionally a menu page.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			Object cmd = (intent.getExtras() != null) ? intent.getExtras().get("CMD") : null;
			if ((cmd != null) && (cmd.equals(CHOOSE_SAMPLE_REQUEST)))
				new getImage().execute(intent.getExtras().getString("URL"));
			else if (intent.getData() != null)
			{
				Uri uri = Uri.parse(intent.getData().toString());
				// Unlike onCreate, the CMD query value is parsed as an integer here, so a
				// non-numeric value throws and is caught.
				if (Integer.parseInt(uri.getQueryParameter("CMD")) == CHOOSE_SAMPLE_REQUEST)
					new getImage().execute(uri.getQueryParameter("URL"));
			}
		}
		catch ( Exception e ) { e.printStackTrace(); }

		try
		{
			int visibleIndex = 
					intent.getExtras().getInt("VISIBLE_INDEX");
			menuLayout.changeLayout(visibleIndex);
		}
		catch ( Exception e ) { e.printStackTrace(); }

		super.onNewIntent(intent);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		// Runs each time the editor comes to the foreground: reloads the top banner, checks
		// connectivity, then records a screen view.
		Utility.loadAppodeal(this, Appodeal.BANNER_TOP, "editor_banner");
		Utility.checkOnline(this);
		tracker.setScreenName("Editor");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onDestroy ()
	{
		// Lets the liquify engine release its resources before the activity is destroyed.
		if (m_liquifyC != null) m_liquifyC.Terminate();
		super.onDestroy();
	}

	/**
	 * Returns the camera output file, always image.jpg in the storage directory, so each new shot
	 * overwrites the last one.
	 */
	public File getTempFile() {
		File path = new File(GetStorageDirectory());
		// mkdir creates only the last directory level.
		if (!path.exists()) path.mkdir();
		File file = new File(path, "image.jpg");
		return file;
	}
	
	public String GetStorageDirectory() 
	{
		// The path ends with a slash, so callers append bare names such as "temp.gif".
		return Environment.getExternalStorageDirectory().getPath() + "/PhotoWarp/";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is always consumed here, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While the GIF preview is showing, back only closes it: the menu is restored, the
			// WebView dropped and the morph reset to its full state 1.0.
			if (MenuLayout.visibleIndex == R.id.buttonMenuGifCreate)
			{
				menuLayout.changeLayout(R.id.buttonMenuGifExit);
				container.removeView(webView);
				webView = null;
				System.gc();
				m_liquifyC.Morph(1.0f, true);
				return true;
			}
			
			// 1 marks the hardware back key.
			backKeyEvent(1);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A backKey of 1 finishes the activity; any other value, such as the 0 from the on-screen back
	 * button, opens LaunchActivity instead. With unsaved changes, a three-button dialog asks
	 * first.
	 */
	private void backKeyEvent(int backKey) {
		if (changedPic)
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.QuitDialogTitle);
			alertDialog.setMessage(getString(R.string.QuitDialogMessage));

			// Yes saves the current working bitmap and then finishes, whatever backKey was.
			alertDialog.setButton(getString(R.string.Yes),
					new DialogInterface.OnClickListener()
					{
                        public void onClick( DialogInterface dialog, int which)
						{
							Utility.loadAppodeal(EditorActivity.this, 3, "leave_editor");

							if (m_liquifyC != null)
							{
								SaveFile(m_liquifyC.GetBitmap());
							}

                            finish();
						}
					});
			// Cancel only closes the dialog and stays in the editor.
			alertDialog.setButton2(getString(R.string.Cancel),
					new DialogInterface.OnClickListener()
					{
                        public void onClick( DialogInterface dialog, int which)
						{
							alertDialog.dismiss();
						}
					});

			// No leaves without saving and follows the same backKey rule as the unchanged path
			// below.
			alertDialog.setButton3(getString(R.string.No),
					new DialogInterface.OnClickListener()
					{
                        public void onClick( DialogInterface dialog, int which)
						{
							Utility.loadAppodeal(EditorActivity.this, 3, "leave_editor");
							if (backKey == 1)
								finish();
							else
								startActivity(new Intent(EditorActivity.this, LaunchActivity.class));
						}
					});

			alertDialog.show();
		}
		else
		{
			Utility.loadAppodeal(EditorActivity.this, 3, "leave_editor");
			if (backKey == 1)
				finish();
			else
				startActivity(new Intent(EditorActivity.this, LaunchActivity.class));
		}
	}

	/**
	 * Distance between the two fingers at the last pinch event; it stays -1 until a second finger
	 * has gone down.
	 */
	float 					m_prevDist = -1;
	/**
	 * The engine holding the editable picture, null until setBitmap has succeeded.
	 */
	CLiquifyC				m_liquifyC;
	/**
	 * When true, a move event scrubs the morph instead of applying an effect.
	 */
	boolean					m_isMorph = false;
	/**
	 * Set as soon as two pointers are seen and cleared on the next release, so lifting the fingers
	 * after a pinch does not apply an effect.
	 */
	boolean					m_panOrZoom = false;

	@Override
	public boolean onTouch( View v, MotionEvent event )
	{
		// Every branch runs under mLock, the same lock the download task and the GIF preview
		// builder take.
		synchronized (mySurfaceView.mLock)
		{
			if (m_liquifyC == null) return true;
			// When the surface view reports that it handled the touch itself, the editor leaves
			// the event alone.
			if ( mySurfaceView.onTouch() ) return true;

			int			x0, x1, y0, y1;
			float		deltaX;

			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
			{
				// touch released: apply the effect at the release point
				if (!m_panOrZoom)
				{
					// Unless the gesture was a pan or zoom, a release applies the effect once at
					// the release point with a zero drag vector; after a pan or zoom, only the
					// flag is reset.
					float touchx = event.getX();
					float touchy = event.getY();

					// Screen to bitmap mapping: subtract the origin of the drawn rectangle, then
					// scale by bitmap size over drawn size. With the bitmap drawn at left 100 and
					// 800 wide, a 1280-wide bitmap and a touch at x 500 give (500-100)*1280/800 =
					// 640.
					touchx -= mySurfaceView.zoomedBitmapDest.left;
					touchy -= mySurfaceView.zoomedBitmapDest.top;

					x0 = (int)(touchx * m_liquifyC.GetBitmap().getWidth() / mySurfaceView.zoomedBitmapDest.width());
					y0 = (int)(touchy * m_liquifyC.GetBitmap().getHeight() / mySurfaceView.zoomedBitmapDest.height());

					// Points outside the bitmap apply nothing, but the view is still redrawn.
					if (x0 >= 0 && y0 >= 0 && x0 < m_liquifyC.GetBitmap().getWidth() && y0 < m_liquifyC.GetBitmap().getHeight())
					{
						changedPic = true;
						m_liquifyC.UpdateEffect(
								new Vector2D(x0, y0),
								new Vector2D(0.0f, 0.0f));
					}

					mySurfaceView.Draw();
				}
				else
					m_panOrZoom = false;
			}
			else if ( m_isMorph && ( event.getAction() == MotionEvent.ACTION_MOVE ) )
			{
				int numh = event.getHistorySize();
				if ( numh > 0 )
				{
					// The last historical x minus the current x, divided by 10, so a move from x
					// 200 to x 150 passes 5.0 to Morph.
					deltaX = ( event.getHistoricalX(numh - 1) - event.getX() ) / 10.0f;
					m_liquifyC.Morph( deltaX, true );
				}
			}
			else if ( event.getPointerCount()==1 && !m_panOrZoom && mySurfaceView.zoomedBitmapDest != null)
			{
				// With a single finger, the current and the last historical positions are both
				// mapped to bitmap coordinates. The effect is applied at the current point with
				// the offset back to the earlier one.
				int			numh;
				float		touchx, touchy;

				touchx	= event.getX();
				touchy	= event.getY();

				touchx -= mySurfaceView.zoomedBitmapDest.left;
				touchy -= mySurfaceView.zoomedBitmapDest.top;

				x0 = (int)(touchx * m_liquifyC.GetBitmap().getWidth() / mySurfaceView.zoomedBitmapDest.width());
				y0 = (int)(touchy * m_liquifyC.GetBitmap().getHeight() / mySurfaceView.zoomedBitmapDest.height());

				// With no history, as on ACTION_DOWN, the offset stays 0 and no effect is applied.
				x1 = y1 = 0;

				numh = event.getHistorySize();
				if ( numh > 0 )
				{
					touchx = event.getHistoricalX( numh - 1 );
					touchy = event.getHistoricalY( numh - 1 );

					touchx -= mySurfaceView.zoomedBitmapDest.left;
					touchy -= mySurfaceView.zoomedBitmapDest.top;

					x1 = (int)(touchx * m_liquifyC.GetBitmap().getWidth() / mySurfaceView.zoomedBitmapDest.width());
					y1 = (int)(touchy * m_liquifyC.GetBitmap().getHeight() / mySurfaceView.zoomedBitmapDest.height());

					// The offset runs from the current point back to the previous one; a drag from
					// bitmap x 600 to 640 gives x1 = -40.
					x1 -= x0;
					y1 -= y0;
				}

				// The effect needs a point inside the bitmap and a non-zero offset, so a finger
				// held still does not keep deforming the picture.
				if (x0 >= 0 && y0 >= 0 && x0 < m_liquifyC.GetBitmap().getWidth() && y0 < m_liquifyC.GetBitmap().getHeight() && (x1 != 0 || y1 != 0))
				{
					changedPic = true;
					m_liquifyC.UpdateEffect(
							new Vector2D(x0, y0),
							new Vector2D(x1, y1));
				}

				mySurfaceView.Draw();
			}
			else if ( event.getPointerCount() > 1 )
			{
				// Once two pointers are seen, the whole gesture counts as pan or zoom until
				// release.
				m_panOrZoom = true;
				// two fingers: pinch to zoom, move to pan
				if ( event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN )
				{
					float fx0 = event.getX( 0 );
					float fy0 = event.getY( 0 );

					float fx1 = event.getX( 1 );
					float fy1 = event.getY( 1 );

					Vector2D vec = new Vector2D(fx1 - fx0, fy1 - fy0);

					// Records the starting finger distance, so the first move measures change from
					// here.
					m_prevDist = vec.GetLength();
				}
				else if ( event.getAction() == MotionEvent.ACTION_MOVE )
				{
					float fx0 = event.getX( 0 );
					float fy0 = event.getY( 0 );

					float fx1 = event.getX( 1 );
					float fy1 = event.getY( 1 );

					Vector2D vec = new Vector2D(fx1 - fx0, fy1 - fy0);

					float dist = vec.GetLength();
					// Zoom gets the change in finger distance divided by 240; spreading from 300
					// to 324 pixels passes 0.1, and pinching in passes a negative value.
					float diff = ( dist - m_prevDist ) / 240.0f;

					m_liquifyC.Zoom( diff );

					int numh = event.getHistorySize();
					if ( numh > 0 )
					{
						// Pan uses only the first pointer and moves by its last historical
						// position minus its current one.
						float histX = event.getHistoricalX( 0, numh - 1 );
						float histY = event.getHistoricalY( 0, numh - 1 );

						m_liquifyC.Pan( (int)(histX - fx0), (int)(histY - fy0) );
					}
					// Stored so that each move zooms by the change since the previous event, not
					// since the gesture began.
					m_prevDist = dist;

					mySurfaceView.Draw();
				}
			}
			// The event is always consumed, even when no picture is loaded.
			return true;
		}
	}

	/**
	 * Handles the editor's buttons by view id. The effect and brush buttons change m_liquifyC
	 * settings and tell MenuLayout which button to mark; the file buttons save, share or render.
	 */
	public void onClick(View v)
	{
		Uri uri;
		Intent intent;
		switch (v.getId())
		{
		case R.id.buttonBack:
			// 0 marks the on-screen back button, which leads to LaunchActivity instead of
			// finishing.
			backKeyEvent(0);
			break;
		case R.id.buttonMenuCameraCamera:
		{
			// Uses the same temp file as onCreate, and grants the camera write as well as read
			// access to it.
			Uri tempFileUri = FileProvider.getUriForFile(
					EditorActivity.this,
					getApplicationContext().getPackageName() + ".provider",
					getTempFile());

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Camera")
					.build());
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
			cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// If no camera activity can be started, the exception is swallowed and the menu is
			// left unchanged.
			try
			{
				startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
				// changeSmudge(1) is the same call the pixel-move button makes.
				menuLayout.changeSmudge(1);
			}
			catch (Exception ignore) {}
			break;
		}
		case R.id.buttonMenuCameraGallery:
		{
			intent = new Intent();
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("ImportGallery")
					.build());
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.ChooseFile)),	SELECT_PICTURE);
			menuLayout.changeSmudge(1);
			break;
		}
		case R.id.buttonMenuCameraRestore:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Restart")
					.build());
			final AlertDialog		alertDialog;
			alertDialog	= new AlertDialog.Builder(this).create();
			alertDialog.setTitle( R.string.ResetDialogTitle );
			alertDialog.setMessage(getString(R.string.ResetDialogMessage));

			alertDialog.setButton(getString(R.string.Yes),
					new DialogInterface.OnClickListener()
					{
                        public void onClick(DialogInterface dialog, int which)
						{
                   			// With no picture loaded, calling Restart on a null m_liquifyC throws
                   			// NullPointerException, which is swallowed. The view is still redrawn,
                   			// and a loaded engine is reset to pixel move to match changeSmudge(1).
                   			try
                   			{
                   				m_liquifyC.Restart();
                   			}
                   			catch (NullPointerException e) {}

							mySurfaceView.Draw();
							Utility.loadAppodeal(EditorActivity.this, 3, "editor_picrestore");
							menuLayout.changeSmudge(1);

							if (m_liquifyC != null)
								m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_PIXELMOVE;

						}
					});

			alertDialog.setButton2(getString(R.string.No),
					new DialogInterface.OnClickListener()
					{
                        public void onClick(DialogInterface dialog, int which)
						{
						}
					});

			alertDialog.show();
			break;
		}
		case R.id.buttonMenuSmudgeDelete:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Restore")
					.build());
			// Each effect button sets the effect only when a picture is loaded but always updates
			// the menu; the number passed to changeSmudge runs from 1 for pixel move to 6 for
			// undo.
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_UNDO;

			menuLayout.changeSmudge(6);
			break;
		}
		case R.id.buttonMenuSmudgeTwirlRight:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Right swirling")
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_SWIRL_CW;
			menuLayout.changeSmudge(5);
			break;
		}
		case R.id.buttonMenuSmudgeTwirlLeft:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Left swirling")
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_SWIRL_CCW;
			menuLayout.changeSmudge(4);
			break;
		}
		case R.id.buttonMenuSmudgeArrowAll:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("PixelMove")
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_PIXELMOVE;
			menuLayout.changeSmudge(1);
			break;
		}
		case R.id.buttonMenuSmudgeArrowWide:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Push")
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_MAGNIFY;
			menuLayout.changeSmudge(2);
			break;
		}
		case R.id.buttonMenuSmudgeArrowNarrow:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Pinch")
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_selectedEffect =
					CLiquifyC.EffectType.ET_MINIFY;
			menuLayout.changeSmudge(3);
			break;
		}
		case R.id.buttonMenuSaveSave:
		{
			// The save ad is deferred by 1000 ms through a Handler on the calling thread.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					Utility.loadAppodeal(EditorActivity.this, 3, "editor_picsave");
				}
			}, 1000);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Save")
					.build());
			// The save runs on a worker thread while a progress dialog is shown, and that thread
			// dismisses the dialog once SaveFile returns.
			final ProgressDialog pbarDialog = ProgressDialog.show(this, "", "Save... ", false);
			new Thread(new Runnable()
			{
                public void run()
				{
					if (m_liquifyC != null)
					{
						// UpdateOrigBitmap runs before GetOriginalBitmap is read; the share button
						// keeps the same order.
						m_liquifyC.UpdateOrigBitmap();
						SaveFile(m_liquifyC.GetOriginalBitmap());
					}
					pbarDialog.dismiss();
				}
			}).start();

			break;
		}

		case R.id.buttonMenuSaveShare:
		{
			Utility.loadAppodeal(this, 3, "editor_picshare");
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("Share")
					.build());
			// Sharing saves on the UI thread, wraps the saved file in a FileProvider content URI
			// with read permission, and opens a chooser.
			if (m_liquifyC == null) return;
			m_liquifyC.UpdateOrigBitmap();
			uri = SaveFile(m_liquifyC.GetOriginalBitmap());
			if (uri != null)
			{
				intent = new Intent(Intent.ACTION_SEND);
				// The saved URI is turned back into a File path. getUriForFile throws
				// IllegalArgumentException for a path outside the provider's roots, such as the
				// path of a MediaStore URI from the SaveFile fallback; that case shows a toast.
				File file = new File(uri.getPath());
				try
				{
					uri = FileProvider.getUriForFile(EditorActivity.this, "hu.zaldetra.android.provider", file);
					if (uri != null)
					{
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
						intent.setDataAndType(uri, getContentResolver().getType(uri));
						// setResult also hands the share intent to a caller that started this
						// activity for a result.
						setResult(RESULT_OK, intent);
					}
					else
					{
						intent.setDataAndType(null, "");
						setResult(RESULT_CANCELED, intent);
					}

					startActivity(Intent.createChooser(intent, "Share"));
				}
				catch (IllegalArgumentException e)
				{
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.e("File Selector", "The selected file can't be shared: " + file.toString());
				}
			}

			break;
		}

		case R.id.buttonMenuGifSave:
		{
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    Utility.loadAppodeal(EditorActivity.this, 3, "editor_gifsave");
                }
            }, 3000);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("GifSave")
					.build());
			// Copies the last rendered temp.gif to a timestamped file; the toast reports whether
			// the copy succeeded.
			Toast.makeText(this, gifSave() != null ? R.string.AnimationSaved : R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.buttonMenuGifShare:
		{
			Utility.loadAppodeal(this, 3, "editor_gifshare");
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("GifShare")
					.build());
			String string = gifSave();
			uri = Uri.parse("file://" + string);
			if (string != null && uri != null)
			{
				intent = new Intent(Intent.ACTION_SEND);
				File file = new File(uri.getPath());
				try
				{
					uri = FileProvider.getUriForFile(EditorActivity.this, "hu.zaldetra.android.provider", file);
					if (uri != null)
					{
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.EmailSubject));
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.EmailBody));
						intent.setDataAndType(uri, getContentResolver().getType(uri));
						setResult(RESULT_OK, intent);
					}
					else
					{
						intent.setDataAndType(null, "");
						setResult(RESULT_CANCELED, intent);
					}

					startActivity(Intent.createChooser(intent, "Share"));
				}
				catch (IllegalArgumentException e)
				{
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.e("File Selector", "The selected file can't be shared: " + file.toString());
				}

			}

			break;
		}

		case R.id.buttonMenuGifCreate:
		{
			if (m_liquifyC == null) return;
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("GifPlay")
					.build());
			// A worker thread renders morph frames into temp.gif behind a non-cancelable progress
			// dialog. Dismissing that dialog then builds a WebView that plays the file over the
			// bitmap.
			final ProgressDialog pbarDialog		= new ProgressDialog(this);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pbarDialog.setMessage(getString(R.string.rendering));

			// frameCount is (speedType + 1) * 4, so speedType 1 gives 8.
			final int frameCount = (menuLayout.speedType + 1) * 4;
				   
			// loopType 0 plays forward and then back, so the maximum is frameCount*2-2, which is
			// 14 for frameCount 8.
			if (menuLayout.loopType == 0) 
				pbarDialog.setMax(frameCount * 2 - 2);
			else
				pbarDialog.setMax(frameCount);
			pbarDialog.setCancelable(false);
			pbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
                public void onDismiss(DialogInterface arg0)
				{
					synchronized (mySurfaceView.mLock)
					{
						System.gc();
						// The preview is built inside the dismiss listener, after rendering ends,
						// and under mLock alongside touch handling.
						webView = new WebView(mySurfaceView.m_activity);
						webView.clearAnimation();
						webView.clearCache(true);
						webView.loadDataWithBaseURL("", "<html><body /></<html>",
								"text/html", "utf-8", "");

						String html = "";
						html += "<html>";
						html += "<head>";
						html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />";
						html += "</head>";
						html += "<body style=\"margin: 0; padding: 0\">";
						// The img is sized to the on-screen bitmap rectangle, and the margins
						// below place the WebView over that rectangle.
						html += "<img src=\"file://" +
								GetStorageDirectory() + "temp.gif\"" +
								" width=\"" + mySurfaceView.bitmapDest.width() +
								"\" height=\"" + mySurfaceView.bitmapDest.height() + "\">";
						html += "</body>";
						html += "</html>";
						
						webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						layoutParams.leftMargin = mySurfaceView.bitmapDest.left;
						layoutParams.topMargin = mySurfaceView.bitmapDest.top;
						layoutParams.rightMargin = mySurfaceView.getWidth() - mySurfaceView.bitmapDest.right;
						layoutParams.bottomMargin = mySurfaceView.getHeight() - mySurfaceView.bitmapDest.bottom;
						// Index 0 places the WebView first among the container's children.
						container.addView(webView, 0, layoutParams);
						// Switching the menu to the GIF page is what makes onKeyDown treat the
						// next back press as closing the preview.
						menuLayout.changeLayout(R.id.buttonMenuGifCreate);
					}
				}
			});
			pbarDialog.show();
			
			Thread renderThread = new Thread(new Runnable(){
                public void run(){
						GifEncoder ge = new GifEncoder();
					if ( ge.start( GetStorageDirectory() + "temp.gif" ) == true )
					{
						// The animation spans (speedType + 1) * 0.5 seconds spread over the
						// frames: speedType 1 with frameCount 8 gives 125 ms per frame, or 71 ms
						// over the 14 steps of the back-and-forth loop.
						int delay = (int)(( menuLayout.speedType + 1 ) * 0.5 / frameCount * 1000.0);
						
						if (menuLayout.loopType == 0)
							delay = (int)(( menuLayout.speedType + 1 ) * 0.5 / ( frameCount * 2 - 2 ) * 1000.0);
						
						ge.setDelay(delay);
						ge.setRepeat(0);
						// The forward pass adds frameCount + 1 frames from morph 0 to 1 inclusive,
						// which is 9 frames for frameCount 8.
						for (int i = 0; i <= frameCount; ++i)
						{
							pbarDialog.setProgress(i);
							m_liquifyC.Morph((float)i / frameCount, false);
							ge.addFrame(m_liquifyC.GetBitmap());
						}
						
						if (menuLayout.loopType == 0)
						{
							// The return pass leaves out both end values, so i from 7 down to 1
							// adds 7 frames, 16 in all.
							for (int i = frameCount-1; i >= 1; --i)
							{
								pbarDialog.setProgress(frameCount*2-i);
								m_liquifyC.Morph((float)i / frameCount, false);
								ge.addFrame(m_liquifyC.GetBitmap());
							}
						}
						
						ge.finish();
						
						// Restores the fully morphed on-screen state after rendering.
						m_liquifyC.Morph(1.0f, true);
					}
					// The dialog is dismissed even if the encoder did not start, so the preview
					// step runs in every case.
					System.gc();
					pbarDialog.dismiss();
				}

			});
			renderThread.start();
			break;
		}
		case R.id.buttonMenuSettingsSize1:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushSize")
					.setValue(1)
					.build());
			// The radius choices are 20, 40 and 60. m_radius is static on CLiquifyC, so the chosen
			// value stays in effect for pictures loaded later.
			if (m_liquifyC != null)
				m_liquifyC.m_radius = 20;
			menuLayout.changeSize(1);
			break;
		}
		case R.id.buttonMenuSettingsSize2:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushSize")
					.setValue(2)
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_radius = 40;
			menuLayout.changeSize(2);
			break;
		}
		case R.id.buttonMenuSettingsSize3:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushSize")
					.setValue(3)
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_radius = 60;
			menuLayout.changeSize(3);
			break;
		}
		case R.id.buttonMenuSettingsHardness1:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushStrength")
					.setValue(1)
					.build());
			// The strength choices 1.0, 1.5 and 2.0 are static too, and work the same way as the
			// radius buttons.
			if (m_liquifyC != null)
				m_liquifyC.m_strength = 1.0f;
			menuLayout.changeHardness(1);
			break;
		}
		case R.id.buttonMenuSettingsHardness2:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushStrength")
					.setValue(2)
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_strength = 1.5f;
			menuLayout.changeHardness(2);
			break;
		}
		case R.id.buttonMenuSettingsHardness3:
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Click")
					.setAction("Button")
					.setLabel("BrushStrength")
					.setValue(3)
					.build());
			if (m_liquifyC != null)
				m_liquifyC.m_strength = 2.0f;
			menuLayout.changeHardness(3);
			break;
		}

		default:
			;
		}
	}
	
	/**
	 * Clears changedPic and copies temp.gif to a timestamped name; because the date pattern itself
	 * starts with an underscore, the name has two underscores after "PhotoWarp". A successful copy
	 * is then passed to the media scanner, and the method returns the new path or null.
	 */
	private String gifSave()
	{
		String outputFileName;
		changedPic = false;
		
		String ts = (new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss")).format(new Date());
		String fileName = "PhotoWarp_" + ts +".gif";
		
		outputFileName = copyFile(GetStorageDirectory(), fileName);
		
		if (outputFileName != null)
			scanMedia(outputFileName);
		
		return outputFileName;
	}

	/**
	 * Creates the directory if needed, then copies filePath + "temp.gif" to filePath + fileName in
	 * 1024-byte chunks. filePath must end with a separator because names are appended directly.
	 * Any failure returns null.
	 */
	private String copyFile(String filePath, String fileName) {

		try
		{
            File dir = new File(filePath);
            if (!dir.exists() && !dir.mkdirs())
            {
            	throw (new FileNotFoundException());
            }

            try (FileInputStream fis = new FileInputStream(filePath + "temp.gif");
                 FileOutputStream fos = new FileOutputStream(filePath + fileName))
            {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) != -1)
                    fos.write(buf, 0, i);
                fos.flush();
            }

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return filePath + fileName;
	}

	private void setBitmap(Bitmap bitmap)
	{
		// A null bitmap returns before anything is released, so a failed load keeps the current
		// picture.
		if (bitmap == null) return;

		if (m_liquifyC != null)
			m_liquifyC.Recycle();

		m_liquifyC = null;
		System.gc();

		Bitmap copy;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// For a 4000x3000 picture the ratio is 1.333 and the result is 1280x960; for a 3000x4000
		// picture the ratio is 0.75 and the result is 960x1280.
		float ratio = 1.0f * width / height;

		if (width > height)
		{
			if (width > maxPictureSize)
				bitmap = Bitmap.createScaledBitmap(bitmap, maxPictureSize,
						(int) (maxPictureSize / ratio), true);
			// The engine needs a mutable ARGB_8888 bitmap; any other config, or an immutable
			// bitmap, is copied and the source recycled.
			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable())
			{
				copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				bitmap.recycle();
				System.gc();
				bitmap = copy;
			}
		}
		else
		{
			if (height > maxPictureSize)
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (maxPictureSize * ratio),
						maxPictureSize, true);
			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable())
			{
				copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				bitmap.recycle();
				System.gc();
				bitmap = copy;
			}
		}

		m_liquifyC = new CLiquifyC(bitmap, mySurfaceView);
		// The surface view draws the engine's bitmap, not the one passed in.
		mySurfaceView.setBitmap(m_liquifyC.GetBitmap());
	}

	/**
	 * Builds MediaStore image columns for a saved JPEG, using the given display name and a single
	 * timestamp for the added, taken and modified dates.
	 */
	Uri saveMediaEntry( String imagePath,String title,long dateTaken)
	{
		ContentValues v = new ContentValues();
		v.put("title", "Photo Warp");
		v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
		v.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Photo Warp Image");
		v.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken);
		v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

		File f = new File(imagePath);
		// If the file already exists, as it does right after SaveFile writes it, a file URI is
		// returned and no MediaStore row is inserted.
		if (f.exists())
			return Uri.fromFile(f);

		File parent = f.getParentFile();
		String path = parent.toString().toLowerCase();
		String name = parent.getName().toLowerCase();
		// The bucket id is the hash of the lowercased parent path, and the bucket name is the
		// lowercased folder name.
		v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
		v.put(MediaStore.Images.ImageColumns.SIZE, f.length());
		v.put(MediaStore.Images.ImageColumns.DATA, imagePath);
		
		return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/**
	 * Returns null instead of throwing; SaveFile takes null as the signal to fall back to
	 * MediaStore.
	 */
	FileOutputStream CreateStream( String filePath )
	{
		try
		{
			return (new FileOutputStream( filePath ));
		}
		catch ( Exception e )
		{
		}
		return ( null );
	}
	
	public Uri SaveFile( Bitmap bitmap )
	{
		// Writes the bitmap as a timestamped JPEG in the storage directory, or through MediaStore
		// when the file cannot be opened, and returns the resulting URI or null.
		long dateTaken = System.currentTimeMillis();
		Uri result = null;
		String ts = (new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss")).format(new Date());
		String filePath = GetStorageDirectory() + "/PhotoWarp" + ts +".jpg";
		File path = new File(GetStorageDirectory());
		if (!path.exists()) path.mkdir();

		FileOutputStream fos = CreateStream(filePath);
		if ( fos == null )
		{
			try
			{

				// In the fallback, MediaStore.Images.Media.insertImage stores the bitmap itself
				// and returns a content URI string.
				result = Uri.parse( 
						MediaStore.Images.Media.insertImage( 
								getContentResolver(), bitmap, "Photo Warp", "Photo Warp Image" ) );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// The JPEG is written at quality 95, and the media entry is made only when
				// compress reports success.
				if ( bitmap.compress( Bitmap.CompressFormat.JPEG, 95, fos ) )
				{
					result = saveMediaEntry(filePath, "Photo Warp" + ts +".jpg", dateTaken);
					fos.flush();
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			catch ( IllegalStateException e )
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed on every path through this branch.
				try { fos.close(); } catch ( IOException e ) { e.printStackTrace(); }
			}
		}
		// The scan is requested even when writing failed.
		scanMedia( filePath );
		return ( result );
	}
	
	FileInputStream getSourceStream( Uri u ) throws FileNotFoundException
	{
		// Opens a readable stream for a content URI. Below API 19 it casts openInputStream's
		// result; from API 19 on, it wraps a read-only descriptor, so closing the stream also
		// closes the descriptor.
		FileInputStream fileInputStream = null;

		// Build < 19
		if ( Build.VERSION.SDK_INT < 19 )
			fileInputStream = (FileInputStream)getContentResolver().openInputStream( u );

		// Build >= 19
		else
		{
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(u, "r");
			if (parcelFileDescriptor==null) throw new FileNotFoundException();
            fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
		}
		return ( fileInputStream );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{

		// When the camera is cancelled, the editor closes only if no picture has loaded yet.
		if (requestCode == CAMERA_PIC_REQUEST)
		{
			if ( resultCode == RESULT_OK )
			{
				// Get file path
				File f = getTempFile();
				Bitmap bitmap;
				if (m_liquifyC != null)
					m_liquifyC.Recycle();

				m_liquifyC = null;
				System.gc();
				// The shot is read back from the temp file the camera intent was given.
				bitmap = Utility.LoadBitmap(EditorActivity.this, f.getAbsolutePath(), maxPictureSize);

				setBitmap(bitmap);
				// A new picture counts as unchanged, and a copy of it is saved to storage at once.
				changedPic = false;
				SaveFile( bitmap );
			}
			else if (m_liquifyC == null)
				finish();
		}
		else if ( (requestCode == CHOOSE_FILE_REQUEST) && (data != null) && resultCode == RESULT_OK )
		{
			String fileName = null;
			Bundle dataBundle;

			dataBundle = data.getExtras();
			if ( dataBundle != null )
			{
				fileName = dataBundle.getString( "fileName" );
				if ( fileName != null )
				{
					BitmapFactory.Options rDecodeOptions = new BitmapFactory.Options();

					// A bounds-only decode reads the size without loading pixels; a positive
					// outWidth is the check that the file decodes before the old picture is
					// released.
					rDecodeOptions.inJustDecodeBounds = true;
					rDecodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					BitmapFactory.decodeFile( fileName, rDecodeOptions );
					if ( rDecodeOptions.outWidth > maxPictureSize * 2 )
						rDecodeOptions.inSampleSize = rDecodeOptions.outWidth / maxPictureSize;
					rDecodeOptions.inJustDecodeBounds = false;

					if ( rDecodeOptions.outWidth > 0 )
					{
						if (m_liquifyC != null)
							m_liquifyC.Recycle();

						m_liquifyC = null;
						System.gc();
						setBitmap( Utility.LoadBitmap( EditorActivity.this, fileName, maxPictureSize ) );
						changedPic = false;

						Toast.makeText( EditorActivity.this, R.string.FileLoaded, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
		else if ( requestCode == SELECT_PICTURE )
		{
			// A cancelled pick closes the editor only when there is no picture yet.
			if ( data == null || resultCode != RESULT_OK )
			{
				if (m_liquifyC == null)
					finish();
				return;
			}

			Uri uri;
			String filePath = null;
			
			uri = data.getData();
			
			// ImgLoader is tried first, then Utility.getPath, to turn the picked URI into a path.
			filePath = ImgLoader.getFilePath( getBaseContext(), uri );

			if (null == filePath && uri != null) {
				filePath = Utility.getPath(getApplicationContext(), uri);
			}

			try {
				// Paths that are still http or content URIs are decoded straight from
				// getSourceStream; if that throws, loading falls through to the path-based branch
				// below.
				if ( filePath != null && (filePath.contains("http://") || filePath.contains("content://")) )
				{
					Bitmap bitmap;
					try (FileInputStream fis = getSourceStream( uri ))
					{
						bitmap = BitmapFactory.decodeStream( fis );
					}
					
					if ( m_liquifyC != null )
						m_liquifyC.Recycle();

					m_liquifyC = null;
					System.gc();
					setBitmap(bitmap);
					changedPic = false;
					Toast.makeText(EditorActivity.this, R.string.FileLoaded, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			BitmapFactory.Options	rDecodeOptions;
			rDecodeOptions	= new BitmapFactory.Options();

			rDecodeOptions.inJustDecodeBounds	= true;
			rDecodeOptions.inPreferredConfig	= Bitmap.Config.ARGB_8888;

			BitmapFactory.decodeFile( filePath, rDecodeOptions );

			if ( rDecodeOptions.outWidth > rDecodeOptions.outHeight )
			{
				if ( rDecodeOptions.outWidth > maxPictureSize * 2 )
					rDecodeOptions.inSampleSize = rDecodeOptions.outWidth / maxPictureSize;
			}
			else
			{
				if ( rDecodeOptions.outHeight > maxPictureSize * 2 )
					rDecodeOptions.inSampleSize = rDecodeOptions.outHeight / maxPictureSize;
			}
			rDecodeOptions.inJustDecodeBounds = false;

			// The picture is loaded only if the bounds decode found a width above 0, so an
			// unreadable path leaves the current picture in place.
			if ( rDecodeOptions.outWidth > 0 )
			{
				if ( m_liquifyC != null )
					m_liquifyC.Recycle();

				m_liquifyC = null;
				System.gc();
				setBitmap(Utility.LoadBitmap(EditorActivity.this, filePath, maxPictureSize));
				changedPic = false;

				Toast.makeText(EditorActivity.this, R.string.FileLoaded, Toast.LENGTH_LONG).show();
			}
		}
		else if ( requestCode == SAVE_FILE_REQUEST && data != null && resultCode == RESULT_OK )
		{
			try
			{
				// Writes the working bitmap as a JPEG at quality 95 to a file name returned by the
				// picker; a missing name or failed compress ends in the "not saved" toast.
				Bundle dataBundle = data.getExtras();
				if ( dataBundle == null )
					throw (new Exception( "Null fileName"));
				String fileName = dataBundle.getString( "fileName" );
				if ( fileName == null )
					throw (new Exception( "Null fileName"));

				try (FileOutputStream fos = new FileOutputStream( fileName ))
				{
					if ( m_liquifyC.GetBitmap().compress( Bitmap.CompressFormat.JPEG, 95, fos) == false )
						throw (new Exception( "Not saved"));
					fos.flush();
				}
				Toast.makeText(EditorActivity.this, R.string.FileSaved, Toast.LENGTH_SHORT).show();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				Toast.makeText(EditorActivity.this, R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public static int dpToPx(int dip)
	{
		// For example, 10 dp at densityDpi 480 is 10 * (480 / 160) = 30 px, since 160 dpi is the
		// Android baseline density.
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		float logicalDensity = displayMetrics.densityDpi;
		int px = Math.round( dip * ( logicalDensity / 160f ) );
		return ( px );
	}

	/**
	 * Asks the media scanner to index the given file.
	 * @param filePath file path
	 */
	private void scanMedia ( String filePath )
	{
        // The scan request is a broadcast of a file URI built from the path.
        Uri uri = Uri.fromFile( new File( filePath ) );
        Intent scanFileIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri );
        sendBroadcast( scanFileIntent );
	}

	@Override
	public void onBannerLoaded(int height, boolean isPrecache)
	{
		// Shows the adView container only once a banner has loaded.
		Log.v("loadAppodeal", "onBannerLoaded, height: " + height + ", isPrecache: " + isPrecache);
		findViewById(R.id.adView).setVisibility(View.VISIBLE);
	}

	/**
	 * The remaining banner callbacks take no action, so a failed, clicked or expired banner leaves
	 * adView as it was.
	 */
	@Override
	public void onBannerFailedToLoad()
	{

	}

	@Override
	public void onBannerShown()
	{

	}

	@Override
	public void onBannerShowFailed()
	{

	}

	@Override
	public void onBannerClicked()
	{

	}

	@Override
	public void onBannerExpired()
	{

	}
}
