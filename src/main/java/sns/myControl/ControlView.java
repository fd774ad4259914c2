/*
 * Runs the controller screen of a remote-control client. It lays out the touch areas, the text box
 * and the script gallery, connects either a new UdpClient or the shared Bluetooth client, and
 * sends every command string through sendMsg. Scripts are reloaded by initScripts, which empties
 * the lists and starts a ScriptThread; runScript and spoken script calls are refused until
 * attachScriptGalleryHandler marks them loaded. Every dialog is built in code by showMsgDialog,
 * which chooses its content from substrings of the title. Speech results come back through
 * onActivityResult and are split by request code into dictated text or a script call matched
 * against scriptNames.
 */
package sns.myControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ControlView extends Activity {

	/**
	 * Request codes for the speech recognizer. startVoiceRecognition passes one of them;
	 * onActivityResult treats textRequestCode as dictated text and any other code as a spoken
	 * script call.
	 */
	private final int textRequestCode = 42765;
	private final int scriptRequestCode = 42775;
	/**
	 * Static, so it is shared by every instance. initScripts replaces it with a new empty list,
	 * and the indexes given to runScript or found by the voice matcher address this list.
	 */
	public static ArrayList<String> scriptNames = null;
	public static ArrayList<Bitmap> scriptCache = new ArrayList<Bitmap>();
	public static int scriptLoadAttempts = 0;
	public static int unreadableIcons = 0;
	/**
	 * Set true when the Refresh Scripts menu action restarts loading through initScripts.
	 */
	public static boolean scriptsRefreshing = false;
	public static int scriptsReceived = 0;

	static int swipeMinDistance = 120;
	static int swipeMaxOffPath = 250;
	static int swipeMinVelocity = 200;

	/**
	 * Created only when the intent's connect mode is "udp". While it stays null, sendMsg hands
	 * commands to myControl.bluetoothClient instead.
	 */
	private UdpClient client = null;

	/**
	 * Overwritten in onCreate from the "connectmode" extra. It decides whether the screenshot
	 * entry appears in either menu and which connection word the first-run dialog uses.
	 */
	private String connectMode = "udp";

	private LinearLayout iconTextLayout = null;

	LinearLayout inputTextLayout = null;
	EditText inputText = null;
	TextView labelCapLock = null;

	private RelativeLayout iconScriptsLayout = null;
	private TextView labelScripts = null;
	/**
	 * initGui fills this with a single ImageView, and updateIconVisibility reads only index 0.
	 */
	private ArrayList<ImageView> iconImageList = null;

	private LinearLayout iconOptionsLayout = null;

	LinearLayout touchScrollLayout = null;
	LinearLayout touchScrollLayoutRight = null;
	private LinearLayout touchLayout = null;
	private LinearLayout touchButtonLayout = null;
	private LinearLayout touchButtonTopLayout = null;
	private LinearLayout touchButtonBottomLayout = null;
	/**
	 * Icon width in dp. resetLayout lowers it to 60 when either screen side is under 360dp;
	 * nothing in this class raises it again.
	 */
	int iconWidthDp = 68;

	Gallery scriptGallery = null;
	GestureDetector galleryGestures = null;

	boolean hasPendingAction = false;
	boolean keysLocked = false;
	long lastEventTime = 0;
	/**
	 * Debounce flag. runScript sets it before sending and ignores new calls while it is true;
	 * scriptComplete clears it.
	 */
	boolean scriptRunning = false;
	ArrayList<Bitmap> scriptIcons = null;
	/**
	 * Names and icons at the same index describe one script. The Add Script dialog pairs them by
	 * index when it builds its icon grids.
	 */
	ArrayList<String> defaultScriptNames = null;
	ArrayList<Bitmap> defaultScriptIcons = null;
	ArrayList<String> userScriptNames = null;
	ArrayList<Bitmap> userScriptIcons = null;
	boolean guiReady = true;
	boolean voiceEnabled = false;
	/**
	 * False from initScripts until attachScriptGalleryHandler runs. While it is false, runScript,
	 * Refresh Scripts and spoken script calls do nothing.
	 */
	boolean scriptsLoaded = false;

	private MenuItem optionsMenuItem = null;
	private MenuItem addScriptMenuItem = null;
	private MenuItem refreshMenuItem = null;
	private MenuItem screenshotMenuItem = null;
	private MenuItem disconnectMenuItem = null;
	private MenuItem helpMenuItem = null;

	/**
	 * The dialog last built by showMsgDialog. Each call replaces it with a new Dialog instead of
	 * reusing the old one.
	 */
	Dialog dialog = null;
	/**
	 * Title of the dialog last built by showMsgDialog. A Special Keys request is recorded as the
	 * page actually shown. onScriptDialogClose resets it to empty.
	 */
	String dialogBoxId = "";

	// screen size in dp
	private int screenWidthDp = 100;
	/**
	 * Both sides keep the placeholder 100 until resetLayout measures the display.
	 */
	private int screenHeightDp = 100;

	/**
	 * True while a recognizer result is awaited. During that time showHideInputText opens the text
	 * row without raising the soft keyboard; onActivityResult clears the flag in its finally
	 * block.
	 */
	boolean speechInProgress = false;
	boolean speechPending = false;
	long lastTouchTime = 0;
	boolean touchAndRelease = false;
	PointF lastPointStart = new PointF();
	int moveDeltaX = -1;
	int moveDeltaY = -1;
	int lastMouseX = -1;
	int lastMouseY = -1;
	int prevMouseX = 0;
	int prevMouseY = 0;
	boolean touchHeld = false;
	String lastSentText = "";
	int scrollSkipCount = 0;
	int lengthBeforeEdit = 0;
	boolean menuVisible = false;
	int editStart = -1;
	int pointerIndex = -1;
	String keyDownList = "";
	int touchpadMode = 0;
	int touchMode = 2;
	// lock key states reported by the server
	boolean capsLockOn = false;
	boolean numLockOn = false;
	boolean scrollLockOn = false;
	int selectedPosition = -1;
	int numMoves = 0;
	/**
	 * Default shared preferences, assigned first in onCreate. Every method that reads settings
	 * assumes this is already set.
	 */
	SharedPreferences prefs = null;
	/**
	 * Touch speed setting, turned into a factor in initGui: 50 gives 1.0, 100 gives 2.0 and 25
	 * gives 0.5.
	 */
	private int touchSeek = 50;
	/**
	 * Scroll setting, turned into 11 - scrollSeek / 10 in initGui with integer division: 40 gives
	 * 7, 45 also gives 7, and 100 gives 1.
	 */
	private int scrollSeek = 40;
	/**
	 * setPreferences reloads this with a default of true, so the false initializer only holds
	 * until onCreate calls it.
	 */
	boolean mouseClickEnabled = false;
	boolean mouseAccelerationEnabled = true;
	boolean reverseButtons = false;
	private boolean screenOnEnabled = false;
	private boolean dimSystemBar = false;
	boolean autoUnfocus = false;
	GestureDetector mainGestures = null;
	boolean longPressRunning = false;
	/**
	 * Handlers and listeners are built once with this activity and shared by every view they are
	 * set on. clientHandler goes to whichever client onCreate selects; scriptLoadHandler goes to
	 * each ScriptThread.
	 */
	private Handler clientHandler = new ClientHandler(this);
	private Handler scriptHandler = new ScriptCompleteHandler(this);
	private View.OnTouchListener galleryTouchListener = new GalleryTouchListener(this);
	DelayThread selectDelayThread = null;
	private AdapterView.OnItemSelectedListener galleryItemListener = new GallerySelectListener(this);
	Handler galleryHandler = new GalleryHandler(this);
	private View.OnClickListener linkClickListener = new DialogUrlClickListener(this);
	private View.OnClickListener scriptIconClickListener = new AddScriptClickListener(this);
	private View.OnClickListener keyClickListener = new SpecialKeyClickListener(this);
	private View.OnTouchListener keyTouchListener = new ModifierKeyTouchListener(this);
	private Handler scriptLoadHandler = new RequestScriptsHandler(this);

	float scrollOffset = 0f;

	/**
	 * Converts dp to whole pixels by multiplying by the display density and truncating: 48dp at
	 * density 1.5 is 72px, and 10dp at density 1.33 is 13px. If reading the metrics fails, the dp
	 * value is returned unchanged.
	 */
	int dpToPx(int dp) {
		int px = dp;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			px = (int) (dm.density * dp);
		} catch (Exception e) {
			log("e", e.toString());
		}
		return px;
	}

	/**
	 * Runs the script at index in scriptNames by sending "SCRIPT[name]", or "SCRIPT[name|params]"
	 * when there are parameters. For example, index 1 of [Volume, Media Player] with "next" sends
	 * SCRIPT[Media Player|next]. Calls are dropped while scripts are still loading or while the
	 * previous run's flag is still set. A per-script boolean preference, keyed "textfocus_" plus
	 * the name without spaces, replaces the name toast with opening the text input after the send.
	 */
	void runScript(int index, String params) {
		try {
			if (scriptsLoaded) {
				if (!this.scriptRunning) {
					// Set before anything is sent, so a second call that arrives meanwhile is
					// ignored.
					this.scriptRunning = true;

					log("i", "runScript(" + index + ")");
					if (index < scriptNames.size()) {
						String scriptFriendlyName = scriptNames.get(index);
						// Key example: "Media Player" gives "textfocus_MediaPlayer". The same key
						// is read again after sending.
						if (!this.prefs
								.getBoolean(
										"textfocus_"
												+ scriptNames.get(index)
														.replace(" ", ""),
										false)) {
							Toast.makeText(getApplicationContext(),
									scriptFriendlyName, Toast.LENGTH_SHORT)
									.show();
						}
						// An empty params string sends the bare form, with no "|" separator.
						if (params.length() > 0) {
							sendMsg("SCRIPT[" + scriptFriendlyName + "|"
									+ params + "]");
						} else {
							sendMsg("SCRIPT[" + scriptFriendlyName + "]");
						}
						// clears the running flag after a short delay
						DelayThread dt = new DelayThread();
						dt.handler = this.scriptHandler;
						dt.configure(500, "");
						dt.start();
						// Opening the text row happens after the send and after the delay thread
						// starts. forceShow keeps the row open if it already was.
						if (this.prefs.getBoolean(
								"textfocus_"
										+ scriptNames.get(index)
												.replace(" ", ""), false)) {
							showHideInputText(true, false);
						}
					} else {
						log("e", "script out of range, scriptNames.size() = "
								+ scriptNames.size());
					}
				} else {
					log("i",
							"ignoring runScript(" + index
									+ ") call - too close to prev execution");
				}
			} else {
				log("i",
						"ignoring runScript(" + index
								+ ") call - scripts have not yet fully loaded");
			}
		} catch (Exception e) {
			log("e", "runScript error: " + e.toString());
		}
	}

	/**
	 * Uses the UDP client whenever one exists; only when it is null does the message go to the
	 * shared Bluetooth client. With neither, the message is dropped and logged. Exceptions are
	 * logged as well, so callers never learn that a send failed.
	 */
	void sendMsg(String msg) {
		try {
			if (this.client != null) {
				this.client.queueCommand(msg);
			} else {
				if (myControl.bluetoothClient != null) {
					myControl.bluetoothClient.queueMessage(msg);
				} else {
					log("e", "client is null");
				}
			}
		} catch (Exception e) {
			log("e", "sendMsg error: " + e.toString());
		}
	}

	/**
	 * Swaps the text input row with the scripts row. forceClose always hides the input; forceShow
	 * without forceClose always shows it; with both false the call toggles from the current
	 * visibility. Hiding also empties the text and drops the soft keyboard. Afterwards the icon
	 * background follows the final visibility, and the caps lock label is refreshed on every call,
	 * even when inputTextLayout is null.
	 */
	void showHideInputText(boolean forceShow, boolean forceClose) {
		try {
			if (this.inputTextLayout != null) {
				// Hide when forced closed, or when currently visible and not forced open; every
				// other case shows the row.
				if ((this.inputTextLayout.getVisibility() != View.GONE && !forceShow)
						|| forceClose) {
					this.inputTextLayout.setVisibility(View.GONE);
					if (this.iconScriptsLayout != null) {
						this.iconScriptsLayout.setVisibility(View.VISIBLE);
					}
					if (this.inputText != null) {
						// Clearing the text here means a reopened row always starts empty.
						this.inputText.setText("");
						hideSoftKeyboard();
					}
				} else {
					if (this.iconScriptsLayout != null) {
						this.iconScriptsLayout.setVisibility(View.GONE);
					}
					this.inputTextLayout.setVisibility(View.VISIBLE);
					if (this.inputText != null) {
						this.inputText.requestFocus();
						// While speech recognition is pending the keyboard stays down.
						// onActivityResult puts the recognized text into the box instead.
						if (!this.speechInProgress) {
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
									.showSoftInput(this.inputText, 0);
						}
					}
				}
				if (iconTextLayout != null) {
					if (this.inputTextLayout.getVisibility() == View.VISIBLE) {
						iconTextLayout
								.setBackgroundResource(R.drawable.keyboard_abc_down);
					} else {
						iconTextLayout
								.setBackgroundResource(R.drawable.keyboard_abc_right);
					}
				}
			}
			if (this.labelCapLock != null) {
				if (this.capsLockOn) {
					this.labelCapLock.setText(" Server Caps lock is ON");
				} else {
					this.labelCapLock.setText(" ");
				}
			}
		} catch (Exception e) {
			log("e", "showHideInputText error: " + e.toString());
		}
	}

	/**
	 * Order matters here. Preferences are read first, window features are requested before any
	 * content is set, settings are loaded before the views that use them, and the connection
	 * exists before the first command is queued.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			this.prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Must run before setContentView in initGui, because the platform rejects window
			// features requested after content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (this.prefs.getBoolean("full_screen", false)) {
				this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// control_interface values "landscape" or "portrait" lock the orientation. Any other
			// value, including the default "free", leaves it unlocked.
			String intf = this.prefs.getString("control_interface", "free");
			if (intf.equals("landscape")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (intf.equals("portrait")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// Loaded before initGui because the touchpad listener built there takes its speed
			// factors from touchSeek and scrollSeek.
			setPreferences();
			// Gesture detector for touches that no view claims; onTouchEvent feeds it.
			this.mainGestures = new GestureDetector(new SwipeGestureListener(this));

			initGui();

			// Any mode other than "udp" assumes myControl.bluetoothClient already exists, and only
			// redirects its incoming content to this activity's handler.
			connectMode = this.getIntent().getStringExtra("connectmode");
			if (connectMode.equals("udp")) {
				client = new UdpClient();
				this.client.setHandler(this.clientHandler);
				this.client.start();
			} else {
				myControl.bluetoothClient.setContentHandler(this.clientHandler);
			}
			this.initScripts();

			log("i", "controller ready");
			this.guiReady = true;
			// resetLayout needs the views found by initGui, so it runs afterwards and sizes them
			// from the measured screen.
			resetLayout();

			// First command of each session, queued once a client is in place.
			sendMsg("RESET_LOCKS");
			// The first-run dialog is skipped if another dialog is already up. The help_control
			// flag is saved with commit, which writes synchronously, so the dialog is shown only
			// until that flag is stored.
			if ((this.dialog == null || !this.dialog.isShowing())
					&& !this.prefs.getBoolean("help_control", false)) {
				this.showMsgDialog("Take Control", "");
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putBoolean("help_control", true);
				editor.commit();
			}

		} catch (Exception e) {
			log("e", "ControlView error: " + e.toString());
		}
	}

	/**
	 * Logging happens only while myControl.debugEnabled is true. Levels other than "e" and "i" are
	 * dropped.
	 */
	static void log(String level, String msg) {
		try {
			if (myControl.debugEnabled) {
				if (level.equals("e")) {
					Log.e("myControl", "[ControlView]: " + msg);
				} else if (level.equals("i")) {
					Log.i("myControl", "[ControlView]: " + msg);
				}
			}
		} catch (Exception e) {
			// A failure inside logging, such as a null level, goes to the error log even when
			// debugging is off.
			Log.e("myControl", "[ControlView]: " + e.toString());
		}
	}

	/**
	 * Builds a fresh Dialog whose content depends on which marker the title contains, checked in
	 * this order: Take Control, Limited Feature, Add Script, Special Keys, and otherwise a plain
	 * titled dialog. A title of "Special Keys 2" reaches the key-page branch, while "Connection
	 * Lost" reaches the last one. The title becomes dialogBoxId, and the new dialog replaces
	 * this.dialog before it is shown.
	 */
	final void showMsgDialog(String title, String message) {
		try {
			boolean dialogShowing = false;
			if (this.dialog != null) {
				dialogShowing = this.dialog.isShowing();
			}
			boolean displayDialog;
			// A script-limit notice ignores whether another dialog is showing and is gated only by
			// the suppress_script_limit preference. Every other title is skipped while the current
			// dialog is still showing.
			if (title.indexOf("Limited Feature") >= 0
					&& message.indexOf("scripts") >= 0) {
				displayDialog = !this.prefs.getBoolean("suppress_script_limit", false);
			} else {
				displayDialog = !dialogShowing;
			}
			if (displayDialog) {
				String tag1 = "";
				String tag2 = "";
				// A new Dialog is made on every call; no instance is reused between titles.
				this.dialog = new Dialog(this);
				this.dialogBoxId = title;
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = getWindowManager();
				wm.getDefaultDisplay().getMetrics(dm);
				// Screens denser than 1.5, such as 2.0, get titles wrapped in small tags, which
				// Html.fromHtml renders. A density of exactly 1.5 keeps the normal size.
				if ((dm.density) > 1.5) {
					tag1 = "<small>";
					tag2 = "</small>";
				}
				if (title.indexOf("Take Control") >= 0) {
					this.dialog.setTitle(Html.fromHtml(tag1 + title + tag2));
					this.dialog.setCancelable(true);
					ScrollView scrollview = new ScrollView(this.dialog.getContext());
					RelativeLayout main = new RelativeLayout(this.dialog.getContext());
					LinearLayout dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp.setMargins(10, 14, 10, 10);

					TextView textview = new TextView(this.dialog.getContext());
					String contype = "Bluetooth";
					// Only "udp" is described as wifi; every other connect mode is described as
					// Bluetooth.
					if (connectMode.equals("udp")) {
						contype = "wifi";
					}
					// tag1 is reused here. On dense screens it becomes a leading newline for the
					// body text; otherwise it is still empty.
					if ((dm.density) > 1.5) {
						tag1 = "\n";
					}
					textview.setText(tag1 + "You are now controlling your PC via "
							+ contype
							+ ". Use the touch interface to control the mouse input. A full user guide is available on our website.");
					dialoglayout.addView(textview, mlp);

					LinearLayout buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					blp.gravity = Gravity.CENTER;
					// The text margins in mlp are raw pixels, while the button margins go through
					// dpToPx and scale with density.
					blp.setMargins(dpToPx(10), dpToPx(14), dpToPx(10),
							dpToPx(8));

					Button helpbutton = new Button(this.dialog.getContext());
					helpbutton.setText("Show me the User Guide");
					helpbutton.setOnClickListener(new UserGuideClickListener(this, this.dialog));
					buttonlayout.addView(helpbutton, blp);

					Button okbutton = new Button(this.dialog.getContext());
					okbutton.setText("Continue with myControl");
					okbutton.setOnClickListener(new DismissClickListener(this, this.dialog));

					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llp.gravity = Gravity.CENTER;
					llp.setMargins(dpToPx(10), dpToPx(14), dpToPx(10),
							dpToPx(28));
					buttonlayout.addView(okbutton, llp);

					dialoglayout.addView(buttonlayout, blp);
					// add to main layout and content view
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					main.addView(dialoglayout, rlp);
					scrollview.addView(main);
					this.dialog.setContentView(scrollview);
				} else if (title.indexOf("Limited Feature") >= 0) {
					this.dialog.setTitle(Html.fromHtml(tag1 + title + tag2));
					this.dialog.setCancelable(true);
					ScrollView scrollview = new ScrollView(this.dialog.getContext());
					RelativeLayout main = new RelativeLayout(this.dialog.getContext());
					LinearLayout dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp.setMargins(10, 14, 10, 10);

					TextView textview = new TextView(this.dialog.getContext());
					// Only a message containing "scripts|" fills in the text. The script name is
					// everything after the first "|", so "scripts|Volume" gives "Volume". Any
					// other message leaves the text empty, but it is still clickable.
					if (message.indexOf("scripts|") >= 0) {
						String scriptName = message.substring(message.indexOf("|") + 1);
						String m = "\n" + "The free version of myControl only supports one script addition. Please upgrade to myControl Pro remove this limitation.\n\n" + "myControl Pro allows any number of script additions and includes more features.\n\n";
						m += "To add the " + scriptName + " script please remove the previous script (by long pressing the script icon and selecting 'Remove').\n\n";
						m += "Tap here to link to the myControl+ upgrade\n";
						textview.setText(m);
					}
					// The tag carries the link target for linkClickListener. Which link is chosen
					// depends on the myControl.deviceManufacturer string.
					if (myControl.deviceManufacturer.indexOf("amazon") >= 0) {
						textview.setTag("http://www.vendor.example/myControl/index.aspx?upgrade=true&amazon=true");
					} else {
						textview.setTag("http://play.google.com/store/apps/details?id=sns.myControlPro");
					}
					textview.setOnClickListener(this.linkClickListener);
					dialoglayout.addView(textview, mlp);

					LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					blp.setMargins(10, 14, 10, 28);
					CheckBox check = new CheckBox(this.dialog.getContext());
					check.setText("Do not show this message again");
					// Later showings of this notice are governed by the suppress_script_limit
					// preference read at the gate above.
					check.setOnClickListener(new SuppressLimitClickListener(this));
					dialoglayout.addView(check, blp);

					// add to main layout and content view
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					main.addView(dialoglayout, rlp);
					scrollview.addView(main);
					this.dialog.setContentView(scrollview);
				} else if (title.indexOf("Add Script") >= 0) {
					this.dialog.setTitle(Html.fromHtml(tag1 + title + tag2));
					this.dialog.setCancelable(true);
					ScrollView scrollview = new ScrollView(this.dialog
							.getContext());
					RelativeLayout main = new RelativeLayout(this.dialog.getContext());
					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp.setMargins(10, 14, 10, 10);
					LinearLayout.LayoutParams mlp2 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp2.setMargins(10, 0, 10, 10);
					LinearLayout dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);
					TextView textview = new TextView(this.dialog.getContext());
					textview.setText("Please select a script to add to the menu");
					dialoglayout.addView(textview, mlp);
					// When both lists are empty, the else branch writes the nothing-left text into
					// the prompt TextView created above, replacing the prompt.
					if ((this.defaultScriptIcons.size() > 0)
							|| (this.userScriptIcons.size() > 0)) {
						if (this.defaultScriptIcons.size() > 0) {
							textview = new TextView(this.dialog.getContext());
							textview.setText("Default Scripts");
							textview.setTextColor(Color.DKGRAY);
							dialoglayout.addView(textview, mlp);
							LinearLayout iconslayout1 = new LinearLayout(this.dialog.getContext());
							iconslayout1.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout labelslayout1 = new LinearLayout(this.dialog.getContext());
							labelslayout1.setOrientation(LinearLayout.HORIZONTAL);
							// Default scripts go into one unbroken row however many there are.
							// Each label drops the first character of the name unconditionally, so
							// "_Volume" shows as "Volume".
							for (int y = 0; y < this.defaultScriptIcons.size(); y++) {
								// icons
								LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
										dpToPx(48), dpToPx(48));
								ImageView imageview = new ImageView(this.dialog.getContext());
								imageview
										.setBackgroundDrawable(new BitmapDrawable(
												this.defaultScriptIcons.get(y)));
								// The tag holds the full name, prefix included, so
								// scriptIconClickListener sees the name exactly as stored in the
								// list.
								imageview
										.setTag(this.defaultScriptNames.get(y));
								imageview
										.setOnClickListener(this.scriptIconClickListener);
								blp.leftMargin = dpToPx(12);
								blp.rightMargin = dpToPx(12);
								iconslayout1.addView(imageview, blp);
								// labels
								LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(
										dpToPx(72),
										ViewGroup.LayoutParams.WRAP_CONTENT);
								// Each label is 72dp wide, matching an icon's 48dp plus 12dp
								// margins on each side, so labels line up under their icons.
								textview = new TextView(this.dialog.getContext());
								textview.setText(this.defaultScriptNames.get(y)
										.substring(1));
								textview.setTextSize(8);
								textview.setGravity(Gravity.CENTER_HORIZONTAL
										| Gravity.CENTER_VERTICAL);
								labelslayout1.addView(textview, blp2);

							}
							dialoglayout.addView(iconslayout1, mlp);
							dialoglayout.addView(labelslayout1, mlp2);
						}
						if (this.userScriptIcons.size() > 0) {
							textview = new TextView(this.dialog.getContext());
							textview.setText("User Scripts (currently hidden)");
							textview.setTextColor(Color.DKGRAY);
							dialoglayout.addView(textview, mlp);
							LinearLayout iconslayout1 = new LinearLayout(this.dialog.getContext());
							iconslayout1.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout labelslayout1 = new LinearLayout(this.dialog.getContext());
							labelslayout1.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout iconslayout2 = new LinearLayout(this.dialog.getContext());
							iconslayout2.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout labelslayout2 = new LinearLayout(this.dialog.getContext());
							labelslayout2.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout iconslayout3 = new LinearLayout(this.dialog.getContext());
							iconslayout3.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout labelslayout3 = new LinearLayout(this.dialog.getContext());
							labelslayout3.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout iconslayout4 = new LinearLayout(this.dialog.getContext());
							iconslayout4.setOrientation(LinearLayout.HORIZONTAL);
							LinearLayout labelslayout4 = new LinearLayout(this.dialog.getContext());
							labelslayout4.setOrientation(LinearLayout.HORIZONTAL);
							// At most 16 user scripts are shown, four to a row. Indexes 0-3 go in
							// row 1, 4-7 in row 2, 8-11 in row 3 and 12-15 in row 4, so index 9
							// lands in row 3. Entries beyond the sixteenth are not shown.
							for (int y = 0; y < this.userScriptIcons.size()
									&& (y < 16); y++) {
								LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
										dpToPx(48), dpToPx(48));
								ImageView imageview = new ImageView(this.dialog.getContext());
								imageview
										.setBackgroundDrawable(new BitmapDrawable(
												this.userScriptIcons.get(y)));
								imageview.setTag(this.userScriptNames.get(y));
								imageview
										.setOnClickListener(this.scriptIconClickListener);
								blp.leftMargin = dpToPx(12);
								blp.rightMargin = dpToPx(12);
								if (y > 11) {
									// 4th row here
									iconslayout4.addView(imageview, blp);
								} else if (y > 7) {
									// 3rd row here
									iconslayout3.addView(imageview, blp);
								} else if (y > 3) {
									// 2nd row here
									iconslayout2.addView(imageview, blp);
								} else {
									// 1st row here
									iconslayout1.addView(imageview, blp);
								}
								// labels
								LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(
										dpToPx(72),
										ViewGroup.LayoutParams.WRAP_CONTENT);
								textview = new TextView(this.dialog.getContext());
								String s1 = this.userScriptNames.get(y);
								// Unlike the default row, only a leading underscore is stripped
								// here.
								if (s1.startsWith("_")) {
									s1 = s1.substring(1);
								}
								textview.setText(s1);
								textview.setTextSize(8);
								textview.setGravity(Gravity.CENTER_HORIZONTAL
										| Gravity.CENTER_VERTICAL);
								if (y > 11) {
									// 4th row here
									labelslayout4.addView(textview, blp2);
								} else if (y > 7) {
									// 3rd row here
									labelslayout3.addView(textview, blp2);
								} else if (y > 3) {
									// 2nd row here
									labelslayout2.addView(textview, blp2);
								} else {
									// 1st row here
									labelslayout1.addView(textview, blp2);
								}
							}
							// All four row pairs are added even when only the first holds icons;
							// an empty row adds just its margins.
							dialoglayout.addView(iconslayout1, mlp);
							dialoglayout.addView(labelslayout1, mlp2);
							dialoglayout.addView(iconslayout2, mlp);
							dialoglayout.addView(labelslayout2, mlp2);
							dialoglayout.addView(iconslayout3, mlp);
							dialoglayout.addView(labelslayout3, mlp2);
							dialoglayout.addView(iconslayout4, mlp);
							dialoglayout.addView(labelslayout4, mlp2);
						}
					} else {
						textview
								.setText("You have added all of the scripts currently available via the myControlServer. " +
										"Please visit the website for script ideas and content added via the community.");
					}
					// The footer is added in every case and carries its link in the tag, sharing
					// linkClickListener with the upgrade text.
					textview = new TextView(this.dialog.getContext());
					textview.setText("\nScripts can also be added via the host PC, "
							+ "http://www.vendor.example/myControl has more information and a user guide\n");
					textview.setTextColor(Color.parseColor("#FF777777"));
					textview.setTag("http://www.vendor.example/myControl");
					textview.setOnClickListener(this.linkClickListener);
					dialoglayout.addView(textview, mlp);
					// add to main layout and content view
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					main.addView(dialoglayout, rlp);
					scrollview.addView(main);
					this.dialog.setContentView(scrollview);
				} else if (title.indexOf("Special Keys") >= 0) {
					this.dialog.setCancelable(true);
					// Key pages have no title bar. requestWindowFeature must come before
					// setContentView, which happens at the end of this branch.
					this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					int keyIndex = this.prefs.getInt("keyindex", 1);
					boolean kbd2 = false;
					boolean kbd3 = false;
					if (title.indexOf("Special Keys 2") >= 0) {
						kbd2 = true;
					} else if (title.indexOf("Special Keys 3") >= 0) {
						kbd3 = true;
					} else {
						if (title.indexOf("Special Keys 1") == -1) {
							if (keyIndex == 2) {
								title = "Special Keys 2";
								kbd2 = true;
							} else if (keyIndex == 3) {
								title = "Special Keys 3";
								kbd3 = true;
							}
						}
					}
					// Records the page actually built, not the title that was requested.
					this.dialogBoxId = title;
					ScrollView scrollview = new ScrollView(this.dialog.getContext());
					RelativeLayout main = new RelativeLayout(this.dialog.getContext());
					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp.setMargins(10, 14, 10, 10);
					// Key cell width in dp: 60, or 56 on screens under 360dp wide. Every row spans
					// five cells. Page 2 uses double-width keys (klp2, w * 2) and so has fewer
					// keys per row; its first row is three single keys plus Ctrl Esc. At 56dp,
					// five cells take 280dp.
					int w = 60;
					if (this.screenWidthDp < 360) {
						w = 56;
					}
					LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(
							dpToPx(w), dpToPx(60));
					LinearLayout.LayoutParams klp2 = new LinearLayout.LayoutParams(
							dpToPx(w * 2), dpToPx(60));
					LinearLayout dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					// Key images carry a command string in their tag. The click and touch
					// listeners are shared by every key, so the view and its tag are all they have
					// to tell keys apart.
					ImageView imageview = new ImageView(this.dialog.getContext());
					// On page 2 the lock keys show on or off backgrounds from the server-reported
					// lock flags as they stood when the page was built.
					if (kbd2) {
						if (this.capsLockOn) {
							imageview
									.setBackgroundResource(R.drawable.blank_key_on);
						} else {
							imageview
									.setBackgroundResource(R.drawable.blank_key_off);
						}
						imageview.setTag("CAPS");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);

						if (kbd3) {
							imageview.setTag("1");
						} else {
							imageview.setTag("ESC");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						if (this.numLockOn) {
							imageview
									.setBackgroundResource(R.drawable.blank_key_on);
						} else {
							imageview
									.setBackgroundResource(R.drawable.blank_key_off);
						}
						imageview.setTag("NUM");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("2");
						} else {
							imageview.setTag("INS");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						if (this.scrollLockOn) {
							imageview
									.setBackgroundResource(R.drawable.blank_key_on);
						} else {
							imageview
									.setBackgroundResource(R.drawable.blank_key_off);
						}
						imageview.setTag("SCROLL");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("3");
						} else {
							imageview.setTag("HOME");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key_large);
						imageview.setTag("CTRL-ESC");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("4");
						} else {
							imageview.setTag("END");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					if (kbd2) {
						buttonlayout.addView(imageview, klp2);
					} else {
						buttonlayout.addView(imageview, klp);
					}
					// Page 2 skips the fifth key because its double-width key already fills the
					// row.
					if (!kbd2) {
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("5");
						} else {
							imageview.setTag("DEL");
						}
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					imageview = new ImageView(this.dialog.getContext());
					imageview.setBackgroundResource(R.drawable.blank_key);
					if (kbd3) {
						imageview.setTag("6");
					} else if (kbd2) {
						imageview.setTag("PRINT");
					} else {
						imageview.setTag("F1");
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key_large);
						imageview.setTag("ENTER");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("7");
						} else {
							imageview.setTag("F2");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					if (kbd2) {
						buttonlayout.addView(imageview, klp2);
					} else {
						buttonlayout.addView(imageview, klp);
					}
					if (!kbd2) {
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("8");
						} else {
							imageview.setTag("F3");
						}
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
					}
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key_large);
						imageview.setTag("ALT-F4");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("9");
						} else {
							imageview.setTag("F4");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					if (kbd2) {
						buttonlayout.addView(imageview, klp2);
					} else {
						buttonlayout.addView(imageview, klp);
					}
					if (!kbd2) {
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("0");
						} else {
							imageview.setTag("PGUP");
						}
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("CTRL");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("a");
						} else {
							imageview.setTag("F5");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key_large);
						imageview.setTag("SPACE");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("b");
						} else {
							imageview.setTag("F6");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					if (kbd2) {
						buttonlayout.addView(imageview, klp2);
					} else {
						buttonlayout.addView(imageview, klp);
					}
					if (!kbd2) {
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("c");
						} else {
							imageview.setTag("F7");
						}
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
					}
					imageview = new ImageView(this.dialog.getContext());
					imageview.setBackgroundResource(R.drawable.blank_key);
					if (kbd3) {
						imageview.setTag("d");
					} else if (kbd2) {
						imageview.setTag("ALT");
					} else {
						imageview.setTag("F8");
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					imageview.setBackgroundResource(R.drawable.blank_key);
					if (kbd3) {
						imageview.setTag("e");
					} else if (kbd2) {
						imageview.setTag("F5");
					} else {
						imageview.setTag("PGDN");
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					imageview = new ImageView(this.dialog.getContext());
					// Page 2's fourth row has blank spacer cells on either side of Up: empty tag
					// and no background.
					if (kbd2) {
						imageview.setTag("");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("f");
						} else {
							imageview.setTag("F9");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.up_key);
						imageview.setTag("UP");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("g");
						} else {
							imageview.setTag("F10");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setTag("");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("h");
						} else {
							imageview.setTag("F11");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.blank_key_large);
						imageview.setTag("ALT-TAB");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("i");
						} else {
							imageview.setTag("F12");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					if (kbd2) {
						buttonlayout.addView(imageview, klp2);
					} else {
						buttonlayout.addView(imageview, klp);
					}
					if (!kbd2) {
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("j");
						} else {
							imageview.setTag("TAB");
						}
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.left_key);
						imageview.setTag("LEFT");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("k");
						} else {
							imageview.setTag("CTRL");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.down_key);
						imageview.setTag("DOWN");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("l");
						} else {
							imageview.setTag("ALT");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					if (kbd2) {
						imageview.setBackgroundResource(R.drawable.right_key);
						imageview.setTag("RIGHT");
					} else {
						imageview.setBackgroundResource(R.drawable.blank_key);
						if (kbd3) {
							imageview.setTag("m");
						} else {
							imageview.setTag("SHIFT");
						}
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					// The page marker cell ("1/3" or "2/3") has no background on pages 1 and 2;
					// its label comes from the overlay below. On page 3 this slot is the letter n.
					imageview = new ImageView(this.dialog.getContext());
					if (kbd3) {
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("n");
					} else if (kbd2) {
						imageview.setTag("2/3");
					} else {
						imageview.setTag("1/3");
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					imageview = new ImageView(this.dialog.getContext());
					// Pages 1 and 2 end this row with CANCEL. Page 3 puts a letter here and moves
					// CANCEL to its last letter row.
					if (kbd3) {
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("o");
					} else {
						imageview.setBackgroundResource(R.drawable.menu_back);
						imageview.setTag("CANCEL");
					}
					imageview.setOnClickListener(this.keyClickListener);
					imageview.setOnTouchListener(this.keyTouchListener);
					buttonlayout.addView(imageview, klp);
					dialoglayout.addView(buttonlayout, mlp);

					// add to main layout and content view
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// The key layer goes into main first. A second layer of labels with the same
					// cell sizes and margins is built next and added after it. RelativeLayout
					// stacks children without rules at the same origin, so the labels draw over
					// the keys.
					main.addView(dialoglayout, rlp);

					// the key labels are laid over the key images
					LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
							dpToPx(w), dpToPx(60));
					LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(
							dpToPx(w * 2), dpToPx(60));
					// keyslayout keeps the key layer, which is already attached to main, so page 3
					// can still append key rows to it after dialoglayout is reused for labels.
					LinearLayout keyslayout = dialoglayout;
					dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);
					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					// Labels are plain TextViews without click listeners, so touches on them fall
					// through to the key images underneath.
					TextView textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("1");
					} else if (kbd2) {
						textview.setText("Caps");
					} else {
						textview.setText("Esc");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					// The right and bottom padding shift each label up and slightly left within
					// its cell.
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("2");
					} else if (kbd2) {
						textview.setText("Num");
					} else {
						textview.setText("Insert");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("3");
					} else if (kbd2) {
						textview.setText("Scrl");
					} else {
						textview.setText("Home");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("4");
					} else if (kbd2) {
						textview.setText("Ctrl Esc");
					} else {
						textview.setText("End");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					if (kbd2) {
						buttonlayout.addView(textview, tlp2);
					} else {
						buttonlayout.addView(textview, tlp);
					}
					if (!kbd2) {
						textview = new TextView(this.dialog.getContext());
						if (kbd3) {
							textview.setText("5");
						} else {
							textview.setText("Delete");
						}
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("6");
					} else if (kbd2) {
						textview.setText("Print");
					} else {
						textview.setText("F1");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("7");
					} else if (kbd2) {
						textview.setText("Enter");
					} else {
						textview.setText("F2");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					if (kbd2) {
						buttonlayout.addView(textview, tlp2);
					} else {
						buttonlayout.addView(textview, tlp);
					}
					if (!kbd2) {
						textview = new TextView(this.dialog.getContext());
						if (kbd3) {
							textview.setText("8");
						} else {
							textview.setText("F3");
						}
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
					}
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("9");
					} else if (kbd2) {
						textview.setText("Alt F4");
					} else {
						textview.setText("F4");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					if (kbd2) {
						buttonlayout.addView(textview, tlp2);
					} else {
						buttonlayout.addView(textview, tlp);
					}
					if (!kbd2) {
						textview = new TextView(this.dialog.getContext());
						if (kbd3) {
							textview.setText("0");
						} else {
							textview.setText("Pg Up");
						}
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("a");
					} else if (kbd2) {
						textview.setText("Ctrl");
					} else {
						textview.setText("F5");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("b");
					} else if (kbd2) {
						textview.setText("Spacebar");
					} else {
						textview.setText("F6");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					if (kbd2) {
						buttonlayout.addView(textview, tlp2);
					} else {
						buttonlayout.addView(textview, tlp);
					}
					if (!kbd2) {
						textview = new TextView(this.dialog.getContext());
						if (kbd3) {
							textview.setText("c");
						} else {
							textview.setText("F7");
						}
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
					}
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("d");
					} else if (kbd2) {
						textview.setText("Alt");
					} else {
						textview.setText("F8");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("e");
					} else if (kbd2) {
						textview.setText("F5");
					} else {
						textview.setText("Pg Dn");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("f");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("F9");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("g");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("F10");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("h");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("F11");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("i");
					} else if (kbd2) {
						textview.setText("Alt Tab");
					} else {
						textview.setText("F12");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					if (kbd2) {
						buttonlayout.addView(textview, tlp2);
					} else {
						buttonlayout.addView(textview, tlp);
					}
					if (!kbd2) {
						textview = new TextView(this.dialog.getContext());
						if (kbd3) {
							textview.setText("j");
						} else {
							textview.setText("Tab");
						}
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
					}
					dialoglayout.addView(buttonlayout, mlp);

					buttonlayout = new LinearLayout(this.dialog.getContext());
					buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("k");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("Ctrl");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("l");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("Alt");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("m");
					} else if (kbd2) {
						textview.setText("");
					} else {
						textview.setText("Shift");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("n");
					} else if (kbd2) {
						textview.setText("2 / 3");
					} else {
						textview.setText("1 / 3");
					}
					// On pages 1 and 2 the marker label is light grey. The size 16 applies on
					// every page, including to page 3's n.
					if (kbd3) {
						textview.setTextColor(Color.DKGRAY);
					} else {
						textview.setTextColor(Color.LTGRAY);
					}
					textview.setTextSize(16);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					textview = new TextView(this.dialog.getContext());
					if (kbd3) {
						textview.setText("o");
					} else {
						textview.setText("");
					}
					textview.setTextColor(Color.DKGRAY);
					textview.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textview.setPadding(0, 0, 4, 20);
					buttonlayout.addView(textview, tlp);
					dialoglayout.addView(buttonlayout, mlp);

					// Page 3 adds three more rows to each layer. Key rows go into keyslayout and
					// their labels into dialoglayout, in the same order, so each label lands over
					// its key.
					if (kbd3) {
						// bring in the alphabet keys
						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("p");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("q");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("r");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("s");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("t");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						keyslayout.addView(buttonlayout, mlp);
						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("u");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("v");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("w");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("x");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("y");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						keyslayout.addView(buttonlayout, mlp);
						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("CTRL");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("ALT");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.blank_key);
						imageview.setTag("z");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						// The 3/3 marker cell has no background; its label is the light grey "3 /
						// 3" added below.
						imageview = new ImageView(this.dialog.getContext());
						imageview.setTag("3/3");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						imageview = new ImageView(this.dialog.getContext());
						imageview.setBackgroundResource(R.drawable.menu_back);
						imageview.setTag("CANCEL");
						imageview.setOnClickListener(this.keyClickListener);
						imageview.setOnTouchListener(this.keyTouchListener);
						buttonlayout.addView(imageview, klp);
						keyslayout.addView(buttonlayout, mlp);

						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						textview = new TextView(this.dialog.getContext());
						textview.setText("p");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("q");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("r");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("s");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("t");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						dialoglayout.addView(buttonlayout, mlp);

						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						textview = new TextView(this.dialog.getContext());
						textview.setText("u");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("v");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("w");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("x");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("y");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						dialoglayout.addView(buttonlayout, mlp);

						buttonlayout = new LinearLayout(this.dialog.getContext());
						buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
						textview = new TextView(this.dialog.getContext());
						textview.setText("Ctrl");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("Alt");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("z");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("3 / 3");
						textview.setTextColor(Color.LTGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						textview = new TextView(this.dialog.getContext());
						textview.setText("");
						textview.setTextColor(Color.DKGRAY);
						textview.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
						textview.setPadding(0, 0, 4, 20);
						buttonlayout.addView(textview, tlp);
						dialoglayout.addView(buttonlayout, mlp);
					} else {
						// Pages 1 and 2 instead get a clickable text row in the overlay's sixth
						// row, where the key layer has nothing. Its OPTIONS tag goes to the same
						// key click listener.
						buttonlayout = new LinearLayout(this.dialog.getContext());
						TextView txtOpt = new TextView(this.dialog.getContext());
						txtOpt.setText("\nTap here for more Options (note: you can long press the function key shortcut " +
								"to access the additional Options menu directly)");
						txtOpt.setTag("OPTIONS");
						txtOpt.setOnClickListener(this.keyClickListener);
						// Fixed at 300dp by 74dp, as wide as five 60dp cells.
						LinearLayout.LayoutParams txtlp = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(74));
						buttonlayout.addView(txtOpt, txtlp);
						dialoglayout.addView(buttonlayout, mlp);

					}
					// add to main layout and content view
					rlp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					main.addView(dialoglayout, rlp);
					scrollview.addView(main);
					this.dialog.setContentView(scrollview);
				} else {
					// Any other title gets a titled dialog. Only Connection Lost fills in a body;
					// other titles show no body text.
					this.dialog.setTitle(Html.fromHtml(tag1 + title + tag2));
					this.dialog.setCancelable(true);
					LinearLayout dialoglayout = new LinearLayout(this.dialog.getContext());
					dialoglayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mlp.setMargins(dpToPx(10), dpToPx(6), dpToPx(10),
							dpToPx(6));
					int dialogwidth_pixels = wm.getDefaultDisplay().getWidth();
					log("i", "screenwidth for dialog: " + dialogwidth_pixels);
					int dialogwidth_density = 400;
					if ((dm.density * dialogwidth_density) > dialogwidth_pixels) {
						dialogwidth_density = (int) Math.floor((dialogwidth_pixels / dm.density));
					}
					if (title.indexOf("Connection Lost") >= 0) {
						TextView textview = new TextView(this.dialog.getContext());
						// The message includes myControl.serverIp as read at the moment the dialog
						// is built.
						String msg = "\nA connection to the myControlServer at IP " + myControl.serverIp + " is no longer available\n\n" + "Please check your network configuration\n\n";
						textview.setText(msg);
						dialoglayout.addView(textview, mlp);
					}
					this.dialog.setContentView(dialoglayout);
					// Only this branch sets a dismiss listener, and it is handed this dialog's
					// title.
					this.dialog.setOnDismissListener(new DismissFinishListener(this, title));
				}
				this.dialog.show();
			}
		} catch (Exception e) {
			log("e", "showDialog error: " + e.toString());
		}
	}

	/**
	 * Resets script state before a fresh listing. scriptsLoaded goes false so scripts cannot run,
	 * and every list, including the static scriptNames, is replaced by a new empty one, so indexes
	 * from before the refresh no longer apply. A new ScriptThread then reports through
	 * scriptLoadHandler.
	 */
	final void initScripts() {
		try {
			this.scriptsLoaded = false;
			this.guiReady = true;
			scriptNames = new ArrayList<String>();
			this.scriptIcons = new ArrayList<Bitmap>();
			this.defaultScriptNames = new ArrayList<String>();
			this.defaultScriptIcons = new ArrayList<Bitmap>();
			this.userScriptNames = new ArrayList<String>();
			this.userScriptIcons = new ArrayList<Bitmap>();
			ScriptThread scripts = new ScriptThread();
			scripts.setHandler(this.scriptLoadHandler);
			scripts.start();
		} catch (Exception e) {
			log("e", "initScripts error: " + e.toString());
		}
	}

	// clears the running flag set by runScript
	static void scriptComplete(ControlView view) {
		view.scriptRunning = false;
	}

	// the script listing has ended: scripts may run and gallery selections run them
	final void attachScriptGalleryHandler() {
		this.scriptsLoaded = true;
		this.scriptGallery.setOnItemSelectedListener(this.galleryItemListener);
	}

	// a link in a scripts dialog has dismissed it
	final void onScriptDialogClose() {
		this.dialogBoxId = "";
	}

	/**
	 * Shows or hides the soft keyboard for the text box without changing which row is visible.
	 */
	final void showKeyboardView(boolean show) {
		if (show) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.inputText, 0);
		} else {
			hideSoftKeyboard();
		}
	}

	/**
	 * Passes no page number, so showMsgDialog picks the page from the keyindex preference.
	 */
	final void showSpecialView() {
		showMsgDialog("Special Keys", "");
	}

	/**
	 * Hides the add-script icon and the scripts label when they would overlap the selected gallery
	 * item. The limit is half the scripts row width, less 34dp, less 68dp per position of the
	 * selected item. At density 2.0 on a 360dp screen, the 216dp row is 432px; half is 216px, and
	 * minus 68px gives 148px for item 0. The 96px icon therefore hides once its left margin passes
	 * 52px. For item 1 the limit drops to 12px.
	 */
	final void updateIconVisibility() {
		try {
			// getSelectedItemPosition returns -1 when nothing is selected, which raises the limit
			// by 68dp.
			int scriptIndx = this.scriptGallery.getSelectedItemPosition();
			RelativeLayout.LayoutParams ip = (RelativeLayout.LayoutParams) iconImageList.get(0).getLayoutParams();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) labelScripts.getLayoutParams();
			int imgbounds = 48;
			// Width of the scripts row in dp: the screen less two 48dp icons and two 24dp gaps,
			// the same width resetLayout gives that row.
			int width = (screenWidthDp - imgbounds - imgbounds - 24 - 24);
			int availablesize = (int) Math.floor(dpToPx(width) / 2);
			if (ip.leftMargin + dpToPx(imgbounds) > (availablesize - dpToPx(34) - dpToPx(scriptIndx * 68)))
				iconImageList.get(0).setVisibility(View.GONE);
			else
				iconImageList.get(0).setVisibility(View.VISIBLE);
			// The label check adds 20dp to the icon size, so the label hides a little earlier than
			// an icon at the same margin.
			if (lp.leftMargin + dpToPx(imgbounds + 20) > (availablesize - dpToPx(34) - dpToPx(scriptIndx * 68)))
				labelScripts.setVisibility(View.GONE);
			else
				labelScripts.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			log("e", "updateIconVisibility error: " + e.toString());
		}
	}

	/**
	 * Uses the text box's window token. If inputText is null the call throws, and the exception is
	 * only logged.
	 */
	final void hideSoftKeyboard() {
		try {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.inputText.getWindowToken(), 0);
		} catch (Exception e) {
			log("e", "hideSoftKeyboard error: " + e.toString());
		}
	}

	/**
	 * Starts the platform speech recognizer for free-form speech. A script call needs scripts to
	 * be loaded and does nothing before then; with scripts loaded but none present, it opens Add
	 * Script and shows a toast instead. The request code decides how onActivityResult treats the
	 * answer. If no activity handles the intent, the launch throws and is logged.
	 */
	static void startVoiceRecognition(ControlView view, boolean scriptCall) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			if (scriptCall) {
				if (view.scriptsLoaded) {
					if (scriptNames.size() == 0) {
						log("i", "ADD SCRIPT (voice prompt)");
						view.showMsgDialog("Add Script", "");
						Toast.makeText(view.getApplicationContext(),
								"Please add a script to use the voice prompt",
								Toast.LENGTH_LONG).show();
					} else {
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myControl: script call");
						view.startActivityForResult(intent, view.scriptRequestCode);
					}
				}
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "myControl: text input");
				view.startActivityForResult(intent, view.textRequestCode);
			}
		} catch (Exception e) {
			log("e", "startVoiceRecognition error: " + e.toString());
		}
	}

	/**
	 * Dispatches a menu choice, matched either by MenuItem identity or by its label string, such
	 * as the entries listed by showTabletMenu. The labels here must match those in
	 * onCreateOptionsMenu and showTabletMenu exactly. The item != null checks stop a null item
	 * from matching a field that is still null before the menu exists. Returns true when handled,
	 * and false if nothing matched or the action threw.
	 */
	public final boolean handleMenuAction(MenuItem item, String str) {
		try {
			if ((item == this.optionsMenuItem && item != null)
					|| str.equals("Options")) {
				this.startActivity(new Intent(this, Preferences.class));
				return true;
			} else if ((item == this.addScriptMenuItem && item != null)
					|| str.equals("Add Script")) {
				log("i", "ADD SCRIPT (menu)");
				this.showMsgDialog("Add Script", "");
				return true;
			} else if ((item == this.refreshMenuItem && item != null)
					|| str.equals("Refresh Scripts")) {
				// Ignored while scriptsLoaded is false, so this path never starts a second load
				// before the first has finished.
				if (this.scriptsLoaded) {
					log("i", "REFRESH");
					scriptsRefreshing = true;
					this.initScripts();
				}
				return true;
			} else if ((item == this.screenshotMenuItem && item != null)
					|| str.equals("Capture Screen Shot")) {
				Toast.makeText(getApplicationContext(), "Capturing ...",
						Toast.LENGTH_SHORT).show();
				this.sendMsg("SCREEN_SHOT_TAKE");
				return true;
			} else if ((item == this.disconnectMenuItem && item != null)
					|| str.equals("Disconnect")) {
				// Disconnecting just finishes the activity; onDestroy then asks both clients to
				// stop.
				this.finish();
				return true;
			} else if ((item == this.helpMenuItem && item != null)
					|| str.equals("User Guide")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://www.vendor.example/myControl/index.aspx?view=userguide"));
				this.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			log("e", e.toString());
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			menu.setQwertyMode(true);
			this.optionsMenuItem = menu
					.add("Options")
					.setIcon(R.drawable.menu_options);
			this.addScriptMenuItem = menu.add("Add Script").setIcon(R.drawable.add);
			this.refreshMenuItem = menu
					.add("Refresh Scripts")
					.setIcon(R.drawable.menu_back);
			// The screenshot item is added only in UDP mode, matching the list in showTabletMenu.
			// In other modes screenshotMenuItem stays null, and handleMenuAction's null check
			// keeps it from matching.
			if (connectMode.equals("udp")) {
				this.screenshotMenuItem = menu.add("Capture Screen Shot").setIcon(
						R.drawable.menu_clear);
			}
			this.disconnectMenuItem = menu.add("Disconnect").setIcon(
					R.drawable.menu_exit);
			this.helpMenuItem = menu.add("User Guide").setIcon(
					R.drawable.menu_help);
		} catch (Exception e) {
			log("e", e.toString());
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Passing an empty string makes handleMenuAction match by item identity only.
		if (this.handleMenuAction(item, "")) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the speech recognizer's answer, using the first result on RESULT_OK. A text request
	 * shows the result, puts it in the text box with the cursor at the end, and sends it with a
	 * ":SPKR" suffix. Any other request code is treated as a spoken script call. Cancelled or
	 * failed recognition does nothing beyond clearing speechInProgress.
	 */
	@Override
	protected void onActivityResult(int code, int resultCode, Intent data) {
		try {
			super.onActivityResult(code, resultCode, data);
			log("i", "speech result = " + resultCode);
			if (resultCode == RESULT_OK) {
				ArrayList<String> thingsYouSaid = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String[] saidText = thingsYouSaid
						.toArray(new String[0]);
				// Example: saying "hello" sends "hello:SPKR" and leaves "hello" in the opened text
				// box.
				if (code == textRequestCode) {
					Toast
							.makeText(getApplicationContext(), saidText[0],
									Toast.LENGTH_SHORT).show();
					if (this.inputText != null) {
						if (saidText[0].length() > 0) {
							// An empty result leaves the box untouched, but the row still opens
							// and ":SPKR" is still sent.
							this.inputText.setText(saidText[0]);
							Selection.setSelection(this.inputText.getText(),
									saidText[0].length());
						}
					}
					this.showHideInputText(true, false);
					sendMsg(saidText[0] + ":SPKR");
				} else {
					log("i", "script call: " + saidText[0]);
					// A voice_pref other than "[auto]" names one script to use for every spoken
					// phrase. It is compared with each name lowercased and stripped of spaces and
					// commas, so "Media Player" compares as "mediaplayer". On a hit, wordIndex
					// stays -1 and every spoken word becomes a parameter; without a hit, the
					// phrase is matched below.
					int scriptIndex = -1;
					String voiceName = this.prefs.getString("voice_pref",
							"[auto]");
					if (!voiceName.equals("[auto]")) {
						for (int voiceIndex = 0; voiceIndex < scriptNames
								.size(); voiceIndex++) {
							if (voiceName.equals(scriptNames.get(voiceIndex).toLowerCase()
									.replace(" ", "").replace(",", ""))) {
								scriptIndex = voiceIndex;
								break;
							}
						}
					}
					// Matching works on the lowercased phrase split on single spaces.
					String command = saidText[0].toLowerCase();
					String[] commandParts = command.split(" ");
					int longestMatch = 0;
					int wordIndex = -1;

					// Pass 2 runs only if pass 1 found nothing. It joins split words such as "i
					// player" into "iplayer" and tries again.
					for (int passNumber = 1; passNumber <= 2; passNumber++) {
						if (passNumber == 2) {
							command = command.replace("i player", "iplayer");
							command = command.replace("i phone", "iphone");
							commandParts = command.split(" ");
						}
						if (scriptIndex == -1) {
							// For each word, prefixes are tried from full length down to 3
							// characters; a prefix matches when a lowercased script name starts or
							// ends with it. The first length that matches any script ends the
							// shortening for that word. Across all words the strictly longest
							// match wins, and ties keep the earlier word and script. Words under 3
							// characters never match.
							for (int i = 0; i < commandParts.length; i++) {
								// try ever shorter prefixes of the word, down to 3 characters
								for (int scriptNameStart = commandParts[i]
										.length(); scriptNameStart >= 3; scriptNameStart--) {
									boolean stopMinCheck = false;
									String match = commandParts[i]
											.substring(0, scriptNameStart);
									int matchIndex = 0;
									for (; matchIndex < scriptNames.size(); matchIndex++) {
										if (scriptNames.get(matchIndex)
												.toLowerCase().startsWith(
														match.toLowerCase())
												|| scriptNames.get(matchIndex)
														.toLowerCase()
														.endsWith(
																match
																		.toLowerCase())) {
											stopMinCheck = true;
											if (match.length() > longestMatch) {
												longestMatch = match.length();
												scriptIndex = matchIndex;
												wordIndex = i;
											}
										}
									}
									if (stopMinCheck) {
										break;
									}
								}
							}
							// With one script and no match, that script runs anyway. wordIndex
							// becomes the number of spaces in its name, so the first words of the
							// phrase, one more than that count, are skipped as the spoken name.
							// For "Media Player" that skips two words.
							if ((scriptIndex == -1) && (scriptNames.size() == 1)) {
								// only one script so let it through
								wordIndex = scriptNames.get(0)
										.replaceAll("[^ ]", "").length();
								scriptIndex = 0;
							}
						}
						if (scriptIndex >= 0) {
							break;
						}
					}
					// Worked example with scripts [Volume, Media Player] and the phrase "play
					// media next": "play" matches nothing down to "pla"; "media" matches the start
					// of Media Player with length 5; "next" matches nothing. Script 1 runs with
					// params "next".
					if (scriptIndex >= 0) {
						log("i",
								"matched script: ["
										+ scriptNames.get(scriptIndex)
										+ "] wordindex = " + wordIndex);
						// The parameters are the words after the matched one, rejoined with single
						// spaces.
						wordIndex++;
						String params = "";
						for (; wordIndex < commandParts.length; wordIndex++) {
							params += commandParts[wordIndex];
							if (wordIndex < (commandParts.length - 1))
								params += " ";
						}
						runScript(scriptIndex, params);
						return;
					}
					log("i", "could not match script from command ["
							+ saidText[0] + "]");
					Toast.makeText(getApplicationContext(),
							"Command not recognised", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		} catch (Exception e) {
			log("e", "onActivityResult error: " + e.toString());
		} finally {
			// Cleared whatever the result code or error, so the text box's keyboard behaves
			// normally again.
			this.speechInProgress = false;
		}

	}

	/**
	 * Re-measures the screen and resizes the rows and the middle buttons for the new orientation
	 * or size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			resetLayout();
		} catch (Exception e) {
			log("e", "onConfigurationChanged error: " + e.toString());
		}
	}

	/**
	 * Re-applies settings each time the activity comes back to the front, including on return from
	 * the Preferences screen. The scroll_bar preference picks the scroll strip: "left" shows the
	 * left one, "right" shows the right one, and any other value hides both. Fresh listeners are
	 * attached on each resume.
	 */
	@Override
	public void onResume() {
		try {
			log("i", "onResume");
			super.onResume();

			try {
				if (touchScrollLayout != null) {
					if (this.prefs.getString("scroll_bar", "left").equals("left")) {
						touchScrollLayout.setOnTouchListener(new SwipeRightTouchListener(this));
						touchScrollLayout.setOnClickListener(new SwipeLeftClickListener(this));
						touchScrollLayout.setVisibility(View.VISIBLE);
					} else {
						touchScrollLayout.setVisibility(View.GONE);
					}

				}
				if (touchScrollLayoutRight != null) {
					if (this.prefs.getString("scroll_bar", "left").equals("right")) {
						touchScrollLayoutRight
								.setOnTouchListener(new SwipeRightTouchListener(this));
						touchScrollLayoutRight
								.setOnClickListener(new SwipeRightClickListener(this));
						touchScrollLayoutRight.setVisibility(View.VISIBLE);
					} else {
						touchScrollLayoutRight.setVisibility(View.GONE);
					}
				}

			} catch (Exception ex) {
				log("e", "updateLayout error: " + ex.toString());
			}
			// Settings are reloaded after the strips are set up. The touchpad listener built in
			// initGui keeps the speed factors it was created with.
			setPreferences();
		} catch (Exception e) {
			log("e", "onResume error: " + e.toString());
		}
	}

	/**
	 * Signals both clients through stopRequested. The shared Bluetooth client is flagged as well
	 * whenever it exists, even in UDP mode.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			if (this.client != null) {
				this.client.stopRequested = true;
			}
			if (myControl.bluetoothClient != null) {
				myControl.bluetoothClient.stopRequested = true;
			}
		} catch (Exception ex) {
			log("e", "onDestroy error: " + ex.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			log("i", "code = " + keyCode);
			// On API levels above 10 the menu key also opens the list-style menu from
			// showTabletMenu; the event still goes on to super.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (android.os.Build.VERSION.SDK_INT > 10) {
					showTabletMenu("", "");
				}
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				// Hardware delete is forwarded as BKSP. The key is not consumed, so super still
				// handles it.
				sendMsg("BKSP");
			}
		} catch (Exception e) {
			log("e", "onKeyDown error: " + e.toString());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The activity only receives touches that no view consumed. These go to the swipe gesture
	 * detector first, and only the ones it leaves unclaimed reach the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (this.mainGestures.onTouchEvent(event)) {
				return true;
			}
		} catch (Exception e) {
			log("e", "onTouchEvent error: " + e.toString());
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Reads the behaviour settings into fields. When screen_on is true it adds the keep-screen-on
	 * window flag, and when dim_system is true it asks for the low-profile system bar.
	 */
	private void setPreferences() {
		try {
			this.touchSeek = this.prefs.getInt("touch_seek", 50);
			this.scrollSeek = this.prefs.getInt("scroll_seek", 40);
			this.mouseClickEnabled = this.prefs.getBoolean("mouse_click", true);
			this.mouseAccelerationEnabled = this.prefs.getBoolean(
					"mouse_acceleration", true);
			this.reverseButtons = this.prefs.getBoolean("reverse_buttons", false);
			this.screenOnEnabled = this.prefs.getBoolean("screen_on", false);
			if (this.screenOnEnabled) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			this.dimSystemBar = this.prefs.getBoolean("dim_system", false);
			if (this.dimSystemBar) {
				log("i", "dimming system bar ...");
				try {
					// setSystemUiVisibility is looked up by reflection, so on platforms without it
					// the call fails into the catch below. The flag is a compile-time int
					// constant, so naming it does not itself need the method.
					Method setUi2 = Class.forName("android.view.View")
							.getMethod("setSystemUiVisibility", int.class);
					setUi2.invoke(getWindow().getDecorView(),
							View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} catch (Exception e) {
					log("e", "ERROR: " + e.toString());
				}
			}
			this.autoUnfocus = this.prefs.getBoolean("auto_unfocus", false);
		} catch (Exception e) {
			log("e", "setPreferences error: " + e.toString());
		}
	}

	/**
	 * Shows the menu as a list dialog. If the title or the items are empty it lists the standard
	 * actions, plus Capture Screen Shot in UDP mode; when both are given it lists the items
	 * instead. Items are separated by underscores and a "[ Back ]" entry is always appended, so
	 * "Copy_Paste" gives Copy, Paste and [ Back ]. The choice goes to MenuClickListener along with
	 * the item array and the title.
	 */
	final void showTabletMenu(String title, String items) {
		try {
			String titleStart = "";
			String titleEnd = "";
			log("i", "showing tablet menu");
			String menuItems = "Options_Add Script_Refresh Scripts_Disconnect_User Guide";
			if (connectMode.equals("udp")) {
				menuItems = "Options_Add Script_Refresh Scripts_Capture Screen Shot_Disconnect_User Guide";
			}
			// The small title tags are used only when custom items are given too; a title without
			// items keeps its normal size over the standard list.
			if ((title.length() > 0) && (items.length() > 0)) {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = getWindowManager();
				wm.getDefaultDisplay().getMetrics(dm);
				menuItems = items;
				if ((dm.density) > 1.5) {
					titleStart = "<small>";
					titleEnd = "</small>";
				}
			}
			menuItems += "_[ Back ]";
			String[] mitems = menuItems.split("_");
			if (mitems.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (title.length() > 0) {
					// The title "keymenu" is never displayed, but it still reaches
					// MenuClickListener.
					if (!title.equals("keymenu")) {
						builder.setTitle(Html.fromHtml(titleStart + title + titleEnd));
					}
				}
				builder.setCancelable(true);
				builder.setItems(mitems, new MenuClickListener(this, mitems, title));

				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			log("e", "showTabletMenu error: " + e.toString());
		}
	}

	/**
	 * Binds the control layout and wires each interactive view to its listener. When no activity
	 * can handle speech recognition, the middle buttons are hidden and never wired, so
	 * touchButtonTopLayout and touchButtonBottomLayout stay null; resetLayout checks for that.
	 */
	private void initGui() {
		try {
			this.setContentView(R.layout.control);

			this.inputTextLayout = (LinearLayout) findViewById(R.id.layout_text);
			this.inputText = (EditText) findViewById(R.id.text_input);
			this.labelCapLock = (TextView) findViewById(R.id.text_capslock);

			// Both branches ask for no suggestions; only the newer one includes the text class
			// bit.
			if (android.os.Build.VERSION.SDK_INT > 10) {
				this.inputText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				this.inputText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			// Must come after setInputType, which turns on single-line mode whenever the type
			// lacks the multi-line flag.
			this.inputText.setSingleLine(false);
			this.inputText.addTextChangedListener(new InputTextWatcher(this));
			this.inputText.setOnTouchListener(new ClearTextTouchListener(this));
			this.inputText.setOnEditorActionListener(new EditorActionHandler(this));

			this.iconTextLayout = (LinearLayout) findViewById(R.id.layout_text_icon);
			this.iconTextLayout.setOnClickListener(new TextIconClickListener(this));
			this.iconTextLayout.setOnLongClickListener(new TextIconLongClickListener(this));

			this.iconOptionsLayout = (LinearLayout) findViewById(R.id.layout_options_icon);
			this.iconOptionsLayout.setOnClickListener(new SpecialKeysClickListener(this));
			this.iconOptionsLayout.setOnLongClickListener(new LongClickListener(this));

			this.iconScriptsLayout = (RelativeLayout) findViewById(R.id.layout_scripts);
			this.labelScripts = (TextView) findViewById(R.id.text_scripts);
			this.labelScripts.setOnTouchListener(new TextScriptsTouchListener(this));

			// Only one icon is registered, and updateIconVisibility relies on index 0 existing.
			this.iconImageList = new ArrayList<ImageView>();
			this.iconImageList.add((ImageView) findViewById(R.id.img_scripts1));
			for (int i = 0; i < this.iconImageList.size(); i++) {
				iconImageList.get(i).setOnTouchListener(new AddScriptTouchListener(this));
			}
			this.scriptGallery = (Gallery) findViewById(R.id.gallery);
			this.galleryGestures = new GestureDetector(new GalleryGestureListener(this,
					this.scriptGallery));

			this.scriptGallery.setOnTouchListener(this.galleryTouchListener);

			// The same listener instance is registered again by attachScriptGalleryHandler once
			// loading ends.
			this.scriptGallery.setOnItemSelectedListener(this.galleryItemListener);
			this.scriptGallery.setSpacing(2);

			this.touchScrollLayout = (LinearLayout) findViewById(R.id.layout_swipe_left);
			this.touchScrollLayoutRight = (LinearLayout) findViewById(R.id.layout_swipe_right);
			this.touchLayout = (LinearLayout) findViewById(R.id.layout_touch);

			LinearLayout ll = (LinearLayout) findViewById(R.id.layout_button_left);
			ll.setOnTouchListener(new LeftButtonTouchListener(this));

			ll = (LinearLayout) findViewById(R.id.layout_button_right);
			ll.setOnTouchListener(new RightButtonTouchListener(this));

			this.touchButtonLayout = (LinearLayout) findViewById(R.id.layout_button_middle);

			// the middle buttons need a speech recognizer
			PackageManager pm = getPackageManager();
			// Counts the activities that can handle speech recognition; none means the middle
			// buttons are hidden.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				touchButtonLayout.setVisibility(View.GONE);
			} else {
				this.touchButtonTopLayout = (LinearLayout) findViewById(R.id.layout_button_middle_top);
				this.touchButtonTopLayout
						.setOnClickListener(new MiddleTopClickListener(this));

				this.touchButtonBottomLayout = (LinearLayout) findViewById(R.id.layout_button_middle_bottom);
				this.touchButtonBottomLayout
						.setOnClickListener(new MiddleBottomClickListener(this));
			}
			try {
				// Touch factor is touchSeek / 50 and scroll step is 11 - scrollSeek / 10 (integer
				// division), so the defaults 50 and 40 give 1.0 and 7. Both use the values
				// setPreferences loaded before initGui.
				float ti = this.touchSeek / 50.0F;
				int si = (11 - this.scrollSeek / 10);
				this.touchLayout.setOnTouchListener(new TouchpadListener(this, ti, si));
				return;
			} catch (Exception ex) {
				log("e", "initTouchArea error: " + ex.toString());
				return;
			}
		} catch (Exception ex) {
			log("e", "initGui error: " + ex.toString());
		}

	}

	/**
	 * Measures the screen in dp and resizes the text row, the scripts row and the middle buttons
	 * to fit. Runs from onCreate and on each configuration change.
	 */
	private void resetLayout() {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = getWindowManager();
			wm.getDefaultDisplay().getMetrics(dm);
			// Pixels divided by density, rounded down: 1080 by 1920 at density 3.0 gives 360 by
			// 640dp, and 480 by 800 at 1.5 gives 320 by 533dp.
			this.screenWidthDp = (int) Math.floor((dm.widthPixels / dm.density));
			this.screenHeightDp = (int) Math
					.floor((dm.heightPixels / dm.density));

			log("i", "width = " + dm.widthPixels + "("
					+ this.screenWidthDp + "), height = " + dm.heightPixels
					+ "(" + this.screenHeightDp + ")");
			// Either side under 360dp, such as the 320dp width above, selects 60dp icons.
			if ((this.screenWidthDp < 360) || (this.screenHeightDp < 360)) {
				this.iconWidthDp = 60;
			}
			if (this.inputTextLayout != null) {
				LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				// Row width is the screen less two 48dp icons and two 24dp gaps: a 360dp screen
				// leaves 216dp.
				tp.width = dpToPx(this.screenWidthDp - 48 - 48 - 24 - 24);
				tp.gravity = Gravity.CENTER_VERTICAL;
				this.inputTextLayout.setLayoutParams(tp);
			}
			if (this.iconScriptsLayout != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				lp.width = dpToPx(this.screenWidthDp - 48 - 48 - 24 - 24);
				this.iconScriptsLayout.setLayoutParams(lp);
				// Icon visibility depends on the new row width, so it is recomputed after
				// resizing.
				this.updateIconVisibility();
			}
			if (this.touchButtonLayout != null) {
				// When the screen is taller than wide, the two middle buttons stack vertically,
				// each taking weight 0.5 of the height from a zero base height. Otherwise they sit
				// side by side and share the width the same way.
				if (this.screenHeightDp > this.screenWidthDp) {
					this.touchButtonLayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, 0);
					tp.weight = 0.5f;
					tp.gravity = Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL;
					if (this.touchButtonTopLayout != null) {
						this.touchButtonTopLayout.setLayoutParams(tp);
					}
					if (this.touchButtonBottomLayout != null) {
						this.touchButtonBottomLayout.setLayoutParams(tp);
					}

				} else {
					this.touchButtonLayout
							.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.FILL_PARENT);
					tp.weight = 0.5f;
					tp.gravity = Gravity.CENTER_VERTICAL
							| Gravity.CENTER_HORIZONTAL;
					if (this.touchButtonTopLayout != null) {
						this.touchButtonTopLayout.setLayoutParams(tp);
					}
					if (this.touchButtonBottomLayout != null) {
						this.touchButtonBottomLayout.setLayoutParams(tp);
					}
				}
			}

		} catch (Exception e) {
			log("e", "resetLayout error: " + e.toString());
		}
	}
}
