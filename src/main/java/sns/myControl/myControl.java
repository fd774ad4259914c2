/*
 * Main screen of a remote-control client that reaches a server over UDP or Bluetooth. The user
 * enters an IP and port or picks a Bluetooth device, and serverConnect starts a UdpClient or
 * BluetoothClient thread that queues a CONNECT command and reports back through
 * connectResponseHandler. Static fields hold server and device state that the listener and handler
 * classes read. Those classes call back through package-level helpers such as displayInfoDialog,
 * clearDialog and resetConnectButtons. onCreate wires the views from SharedPreferences, builds the
 * clickable header and footer, starts a DelayThread check and shows an introduction dialog once.
 * resetLayout and onResume recompute visibility from display metrics.
 */
package sns.myControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/* the main application */
public class myControl extends Activity {

	// static variables
	public static boolean debugEnabled = false;
	/**
	 * Set in onCreate from Settings.Secure.ANDROID_ID, or to "[unobtainable]" when the platform
	 * returns null, so it is never null after onCreate.
	 */
	public static String deviceGuid = "";

	/**
	 * Read by serverConnect to build the "pwd_" preference key and by the password dialog text;
	 * onCreate copies it into ipText.
	 */
	public static String serverIp = "";
	/**
	 * Same default as the "9444" string that Clear Recent writes and onResume falls back to.
	 */
	public static int serverPort = 9444;
	private static int spareCounter = 0;
	public static String serverName = "";
	/**
	 * Loaded from the "ukip" preference in onCreate. In setHeader it takes priority over the other
	 * header choices when myPlayerPackage lacks "Pro".
	 */
	public static boolean ukipMode = false;
	/**
	 * Used by setHeader only when its forceImage argument is non-empty; a null bitmap leaves the
	 * header image without a background.
	 */
	public static Bitmap headerBitmap = null;
	/**
	 * Both this and headerHeight must be >= 0 for setHeader to give the image an explicit,
	 * density-scaled size; the default -1 keeps WRAP_CONTENT.
	 */
	public static int headerWidth = -1;
	public static int headerHeight = -1;
	/**
	 * Empty unless onCreate finds the fixed marker in Build.MANUFACTURER (case-insensitive). When
	 * set, it switches the header, footer and Upgrade links.
	 */
	public static String deviceManufacturer = "";

	// bluetooth
	public static BluetoothClient bluetoothClient = null;
	/**
	 * Request codes that onActivityResult uses to tell the enable-Bluetooth result apart from the
	 * device-list result.
	 */
	final int requestEnableBluetooth = 2;
	final int requestDeviceList = 3;

	// UI elements
	LinearLayout headerLayout = null; // clickable
	/**
	 * Like headerLayout, the footer carries its target link as the view tag, which clickListener
	 * receives on click.
	 */
	LinearLayout footerLayout = null; // clickable
	private TextView headerText = null;
	EditText ipText = null;
	EditText portText = null;
	Button connectButton = null;
	Button bluetoothButton = null;
	CheckBox bluetoothCheckBox = null;
	TextView spacerText = null;
	RelativeLayout historyLayout = null;
	private TextView historyText = null;
	Spinner historySpinner = null;
	TextView statusText = null;
	private MenuItem optionsItem = null;
	private MenuItem clearItem = null;
	private MenuItem upgradeItem = null;
	private MenuItem guideItem = null;
	private MenuItem aboutItem = null;
	private MenuItem exitItem = null;
	
	/**
	 * Replaced on every wifi connect; the previous instance is only asked to stop through its
	 * stopRequested flag.
	 */
	UdpClient udpClient;
	DelayThread ipCheckThread;

	// local variables
	Dialog dialog = null;
	/**
	 * Placeholders until resetLayout or onResume read the real display metrics; setHeader runs in
	 * onCreate while these still hold 100.
	 */
	int screenWidth = 100;
	int screenHeight = 100;
	/**
	 * A non-empty value is sent as CONNECT[password] and makes the password dialog say the
	 * password was rejected.
	 */
	String password = "";
	/**
	 * Comma-separated history from the "recent_servers" preference; updateServers shows it
	 * newest-last-first.
	 */
	String recentServers = "";
	/**
	 * Either "udp" or "bluetooth", set by serverConnect and used to word the password dialog.
	 */
	String connectionType = "udp";
	/**
	 * Filled from the device-list result and used as the "pwd_" key for Bluetooth passwords.
	 */
	String bluetoothAddress = "";

	// handlers etc.
	private Handler connectResponseHandler = new ConnectResponseHandler(this);
	Handler messageHandler = new MessageHandler(this);
	View.OnClickListener clickListener = new UrlClickListener(this);
	private Handler ipCheckHandler = new IpCheckHandler(this);

	// resize input elements according to the screen density
	private int scaleForDensity(int pixels) {
		// Multiplies by display density, but forces at least 1.5 when both display sides are >=
		// 480 px. Example: density 1.0 on 800x480 gives 1.5, so 10 becomes 15; density 0.75 on
		// 320x240 gives 7.5, truncated to 7. On any exception the input is returned unscaled.
		int scaledPixels = pixels;
		try {
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			float scaled = dMetrics.density;
			
			WindowManager manager = getWindowManager();
			// Checks raw pixel sizes in the current orientation, so both sides must reach 480 for
			// the minimum to apply.
			if (manager.getDefaultDisplay().getHeight() >= 480) {
				if (manager.getDefaultDisplay().getWidth() >= 480) {
					if (scaled < 1.5) {
						// force a minimum scaling factor for large screens
						scaled = 1.5f;
					}
				}
			}
			
			scaledPixels = (int) (scaled * pixels);
		} catch (Exception ex) {
			log("e", ex.toString());
		}
		return scaledPixels;
	}

	private void showInfoDialog(String heading) {
		try {
			// Headings are matched by substring, so only titles containing the introduction or
			// password phrases get content. Any other heading shows a title over an empty layout.
			if (dialog == null || dialog.isShowing() == false) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				dialog = new Dialog(this);

				DisplayMetrics dMetrics = new DisplayMetrics();
				WindowManager manager = getWindowManager();
				manager.getDefaultDisplay().getMetrics(dMetrics);

				String smallStart = "";
				String smallEnd = "";

				// Above 1.5 density the title is wrapped in <small> so it fits.
				if (dMetrics.density > 1.5) {
					smallStart = "<small>";
					smallEnd = "</small>";
				}

				dialog.setTitle(Html.fromHtml(smallStart + heading + smallEnd));
				dialog.setCancelable(true);

				LinearLayout layout = new LinearLayout(dialog.getContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				layoutParams.setMargins(scaleForDensity(10), scaleForDensity(6), scaleForDensity(10), scaleForDensity(6));

				int screenWidth = manager.getDefaultDisplay().getWidth();
				log("i", "screenwidth for dialog: " + screenWidth);
				
				if ((400 * dMetrics.density) > screenWidth) {
					int width = (int) Math.floor(screenWidth / dMetrics.density);
				}

				// The introduction builds ScrollView > RelativeLayout > layout and sets its own
				// content view. The check before show skips setContentView(layout) for this
				// heading, so the scroll view is not replaced.
				if (heading.indexOf("myControl Introduction") >= 0) {

					dialog.setTitle(Html.fromHtml(smallStart + heading + smallEnd));
					dialog.setCancelable(true);

					ScrollView sView = new ScrollView(dialog.getContext());
					RelativeLayout rLayout = new RelativeLayout(dialog.getContext());

					layout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					txtParams.setMargins(10, 14, 10, 10);

					TextView introText = new TextView(dialog.getContext());
					String br = "";
					if (dMetrics.density > 1.5D) {
						br = "\n";
					}

					String str = br + "Welcome to myControl. This app will let you control a PC running the myControlServer application (via wifi or Bluetooth)."
							+ "\n\n";
					str += "Enter an IP address in the box displayed on the next screen and then click 'Connect' to access a remote PC via wifi."
							+ "\n\n";
					str += "A full user guide is available on our website http://www.appmaker.example/myControl";
					introText.setText(str);
					// The view tag carries the guide link that clickListener opens when the text
					// is tapped.
					introText.setTag("http://www.appmaker.example/myControl/index.aspx?view=userguide");
					introText.setOnClickListener(clickListener);

					layout.addView(introText, txtParams);

					LinearLayout linear = new LinearLayout(dialog.getContext());
					linear.setOrientation(LinearLayout.VERTICAL);

					LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					sParams.gravity = Gravity.CENTER;

					sParams.setMargins(scaleForDensity(10), scaleForDensity(14), scaleForDensity(10), scaleForDensity(8));

					Button guideButton = new Button(dialog.getContext());
					guideButton.setText("Show me the User Guide");
					guideButton.setOnClickListener(new UserGuideClickListener(this, dialog));

					linear.addView(guideButton, sParams);

					Button okButton = new Button(dialog.getContext());
					okButton.setText("Continue with myControl");
					okButton.setOnClickListener(new DismissClickListener(this, dialog));

					LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					okParams.gravity = Gravity.CENTER;

					okParams.setMargins(scaleForDensity(10), scaleForDensity(14), scaleForDensity(10), scaleForDensity(28));

					linear.addView(okButton, okParams);

					layout.addView(linear, sParams);

					RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rLayout.addView(layout, rParams);

					sView.addView(rLayout);

					dialog.setContentView(sView);

				} else if (heading.indexOf("Password Required") >= 0) {

					TextView passwordText = new TextView(dialog.getContext());
					String text = "";
					// A password already held means the previous attempt was refused, so the title
					// and text switch to the rejection wording.
					if (this.password.length() > 0) {
						dialog.setTitle(Html.fromHtml(smallStart + "Password Not Recognised" + smallEnd));
						if (connectionType.equals("udp")) {
							text = "\nThe password submitted has been rejected by the myControlServer at IP " + serverIp + "\n";
						} else {
							text = "\nThe password submitted has been rejected by the myControlServer (Bluetooth connection)" + "\n";
						}
					} else {
						if (connectionType.equals("udp")) {
							text = "\nA password is required to connect to the myControlServer at IP " + serverIp + "\n";
						} else {
							text = "\nA password is required to connect to the myControlServer via Bluetooth" + "\n";
						}
					}
					passwordText.setText(text);
					layout.addView(passwordText, layoutParams);

					EditText passwordInput = new EditText(dialog.getContext());
					// Above API 10, TYPE_CLASS_TEXT is added; the visible-password variation shows
					// the characters and suppresses suggestions.
					if (android.os.Build.VERSION.SDK_INT > 10) {
						passwordInput.setInputType(
								InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

					} else {
						passwordInput.setInputType(
								InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}

					// Prefilled with the last password so the user can correct it; the cursor is
					// moved to the end afterwards.
					passwordInput.setText(password);

					LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					iParams.setMargins(scaleForDensity(8), scaleForDensity(0), scaleForDensity(8), scaleForDensity(0));

					layout.addView(passwordInput, iParams);

					LinearLayout linear = new LinearLayout(dialog.getContext());

					LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					sParams.gravity = Gravity.CENTER;
					sParams.setMargins(scaleForDensity(10), scaleForDensity(14), scaleForDensity(10), scaleForDensity(8));

					Button button = new Button(dialog.getContext());
					button.setText("Submit ");
					// The submit listener gets the input, preferences and dialog so it can read
					// the text, store it and close the dialog.
					button.setOnClickListener(new PasswordSubmitListener(this, passwordInput, prefs, dialog));

					linear.addView(button, sParams);

					layout.addView(linear, sParams);

					CheckBox cBox = new CheckBox(dialog.getContext());
					cBox.setText("Remember server passwords");

					// Reflects the "save_passwords" preference, default false;
					// SavePasswordClickListener receives the same prefs to update it.
					cBox.setChecked(prefs.getBoolean("save_passwords", false));

					LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					cParams.setMargins(scaleForDensity(16), scaleForDensity(6), scaleForDensity(10), scaleForDensity(16));
					cBox.setOnClickListener(new SavePasswordClickListener(this, prefs, cBox));

					layout.addView(cBox, cParams);

					Selection.setSelection(passwordInput.getText(), passwordInput.getText().length());
				}

				if (heading.indexOf("myControl Introduction") == -1) {
					dialog.setContentView(layout);
				}

				// The dismiss listener is given the heading, so it can tell which dialog closed.
				dialog.setOnDismissListener(new DismissListener(this, heading));
				dialog.show();
			}
		} catch (Exception ex) {
			log("e", "showDialog error: " + ex.toString());
		}
	}

	/**
	 * Each force argument overrides one part when non-empty. When empty, the part falls back to
	 * the same three-way choice each time. myPlayer applies if ukipMode is set and myPlayerPackage
	 * lacks "Pro". Otherwise arcMedia applies if arcMediaPackage lacks "Pro" and the manufacturer
	 * marker is unset. Otherwise the upgrade variant applies. Image, link and text use identical
	 * conditions so they always agree.
	 */
	final void setHeader(String forceImage, String forceText, String forceLink, String forceColor) {
		try {
			String arcMediaPackage = Functions.findArcMediaPackage(this);
			log("i", "arcmedia: " + arcMediaPackage);
			String myPlayerPackage = Functions.findMyPlayerPackage(this);
			log("i", "myplayer: " + myPlayerPackage);

			headerLayout = (LinearLayout) findViewById(R.id.layout_header);
			headerLayout.removeAllViews();

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// From onCreate, screenHeight still holds 100, so at density 1.5 this tests 150 and
			// takes the 28 margin; later resetLayout calls recompute it.
			if (scaleForDensity(screenHeight) < 320) {
				// smaller margin on small screens
				layoutParams.bottomMargin = scaleForDensity(28);
			} else {
				layoutParams.bottomMargin = scaleForDensity(40);
			}
			headerLayout.setLayoutParams(layoutParams);

			ImageView image = new ImageView(this);
			// forceImage acts only as a flag; the picture itself always comes from the static
			// headerBitmap.
			if (forceImage.length() > 0) {
				if (headerBitmap != null) {
					image.setBackgroundDrawable(new BitmapDrawable(headerBitmap));
					if (headerWidth >= 0 && headerHeight >= 0) {

						LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						imageParams.width = scaleForDensity(headerWidth);
						imageParams.height = scaleForDensity(headerHeight);
						image.setLayoutParams(imageParams);
					}
				}
			} else {
				if (ukipMode == true && myPlayerPackage.indexOf("Pro") == -1) {
					image.setBackgroundResource(R.drawable.myplayer);
				} else if (arcMediaPackage.indexOf("Pro") == -1 && deviceManufacturer.indexOf("amazon") == -1) {
					image.setBackgroundResource(R.drawable.arcmedia);
				} else {
					// arcMedia Pro is installed or this is an Amazon device
					image.setBackgroundResource(R.drawable.icon);
				}
			}
			headerLayout.addView(image);

			// The link is stored as the layout tag and opened by clickListener.
			if (forceLink.length() > 0) {
				headerLayout.setTag(forceLink);
			} else {
				if (ukipMode == true && myPlayerPackage.indexOf("Pro") == -1) {
					if (deviceManufacturer.indexOf("amazon") >= 0) {
						headerLayout.setTag("http://www.appmaker.example/myPlayer");
					} else {
						headerLayout.setTag("http://play.google.com/store/apps/details?id=sns.myPlayer_Pro");
					}
				} else if (arcMediaPackage.indexOf("Pro") == -1 && deviceManufacturer.indexOf("amazon") == -1) {
					headerLayout.setTag("http://play.google.com/store/apps/details?id=sns.arcMediaProf.redux");
				} else {
					if (deviceManufacturer.indexOf("amazon") >= 0) {
						headerLayout.setTag(
								"http://www.appmaker.example/myControl/index.aspx?upgrade=true&amazon=true");
					} else {
						headerLayout.setTag("http://play.google.com/store/apps/details?id=sns.myControlPro");
					}
				}
			}

			headerLayout.setOnClickListener(clickListener);

			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = scaleForDensity(10);

			headerText = new TextView(this);
			if (forceText.length() > 0) {
				headerText.setText(Html.fromHtml(forceText));
			} else {
				if (ukipMode == true && myPlayerPackage.indexOf("Pro") == -1) {
					headerText.setText(Html.fromHtml(
							"<span style=\"font-family: Tahoma, Verdana, Lucida Sans, Arial\">Watch live TV on your<br />device with <b>myPlayer</b></span>"));
				} else if (arcMediaPackage.indexOf("Pro") == -1 && deviceManufacturer.indexOf("amazon") == -1) {
					headerText.setText(Html.fromHtml(
							"<span style=\"font-family: Tahoma, Verdana, Lucida Sans, Arial\">Watch your downloaded<br />content with <b>arcMedia</b></span>"));
				} else {
					// arcMedia Pro is installed or this is an Amazon device
					headerText.setText(Html.fromHtml(
							"<span style=\"font-family: Tahoma, Verdana, Lucida Sans, Arial\">Upgrade to <b>myControl<br />Pro</b> for more features</b></span>"));
				}
			}

			// Color.parseColor throws on an unparseable string. The catch below then skips
			// addView, leaving the header with its image but no text.
			if (forceColor.length() > 0) {
				headerText.setTextColor(Color.parseColor(forceColor));
				headerText.setTextSize(10);
			}

			headerLayout.addView(headerText, textParams);
		} catch (Exception ex) {
			log("e", "setHeader error: " + ex.toString());
		}
	}

	/**
	 * Only testPwd's length matters: when it is empty and the key is known, this.password is
	 * reloaded from "pwd_" + key, defaulting to "" so no stale password is sent. The value sent is
	 * always this.password.
	 */
	final void serverConnect(boolean wifiConnect, String deviceName, String testPwd) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (wifiConnect == true) {
				connectionType = "udp";
				if (testPwd.length() == 0 && serverIp.length() > 0) {
					// look up password
					this.password = prefs.getString("pwd_" + serverIp, "");
					log("i", "got pwd from pref [pwd_" + serverIp + "]");
				}

				if (udpClient != null) {
					// The old client is flagged to stop before the reference is replaced; the flag
					// is a request, not a join.
					udpClient.stopRequested = true;
				}

				udpClient = new UdpClient();
				udpClient.setHandler(connectResponseHandler);
				udpClient.start();

				if (this.password.length() > 0) {
					// Example: password "abc" queues "CONNECT[abc]"; an empty password queues
					// plain "CONNECT".
					udpClient.queueCommand("CONNECT[" + this.password + "]");
				} else {
					udpClient.queueCommand("CONNECT");
				}
			} else {
				connectionType = "bluetooth";
				if (testPwd.length() == 0 && bluetoothAddress.length() > 0) {
					this.password = prefs.getString("pwd_" + bluetoothAddress, "");
					log("i", "got pwd from pref [pwd_" + bluetoothAddress + "]");
				}

				if (bluetoothClient != null) {
					bluetoothClient.stopRequested = true;
				}

				bluetoothClient = new BluetoothClient();
				// deviceName is the Bluetooth address chosen in the device list, passed in from
				// onActivityResult.
				bluetoothClient.initialize(connectResponseHandler, deviceName);
				bluetoothClient.start();

				if (this.password.length() > 0) {
					bluetoothClient.queueMessage("CONNECT[" + this.password + "]");
				} else {
					bluetoothClient.queueMessage("CONNECT");
				}
			}
		} catch (Exception ex) {
			log("e", "serverConnect error: " + ex.toString());
		}

	}

	/**
	 * Rebuilds the history spinner from recentServers in reverse order and skips empty parts.
	 * Example: "a,b," yields ["b", "a"]. A value without any comma yields an empty list.
	 */
	final void updateServers() {
		try {

			final ArrayList<String> servers = new ArrayList<String>();
			if (recentServers.indexOf(",") >= 0) {
				String[] serversArray = recentServers.split(",");
				int count = serversArray.length;
				for (int x = count - 1; x >= 0; x--) {
					if (serversArray[x].length() > 0) {
						servers.add(serversArray[x]);
					}
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, servers);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			historySpinner.setAdapter(adapter);

			// A fresh listener is attached with the new list so selections index into the same
			// list the adapter shows.
			historySpinner.setOnItemSelectedListener(new ServerItemSelectedListener(this, servers));

			if (servers.size() == 0) {
				if (spacerText != null) {
					spacerText.setVisibility(View.VISIBLE);
				}
				if (historyLayout != null) {
					historyLayout.setVisibility(View.GONE);
				}
			} else {
				if (spacerText != null) {
					spacerText.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			log("e", "updateServers error: " + ex.toString());
		}
	}

	private void resetLayout() {
		try {
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			// Raw pixel sizes for the current orientation; the checks below compare them directly.
			screenWidth = dMetrics.widthPixels;
			screenHeight = dMetrics.heightPixels;

			log("i", "width = " + screenWidth + "(" + scaleForDensity(screenWidth) + "), height = " + screenHeight + "("
					+ scaleForDensity(screenHeight) + ")");

			String headerMessage = "";
			if (headerLayout != null) {
				// setHeader creates headerText together with headerLayout, so the text is read
				// only once the layout exists.
				headerMessage = headerText.getText().toString();
			}

			if (headerLayout != null) {
				// Example: 1280x800 landscape is visible because height 800 > 720; 800x480
				// landscape is hidden because it is neither tall nor portrait.
				if (screenHeight > 720 && headerMessage.indexOf("Visit http") < 0) {
					headerLayout.setVisibility(View.VISIBLE);
				} else if (screenHeight >= screenWidth) {
					headerLayout.setVisibility(View.VISIBLE);
				} else {
					headerLayout.setVisibility(View.GONE);
				}
			}
			// Scaled height below 320 hides the Bluetooth checkbox and footer and shrinks the
			// header margin. Example: height 300 at density 1.0 gives 300.
			if (scaleForDensity(screenHeight) < 320) {
				// screen is too small
				if (bluetoothCheckBox != null) {
					bluetoothCheckBox.setVisibility(View.GONE);
				}
				if (footerLayout != null) {
					footerLayout.setVisibility(View.GONE);
				}
				if (headerLayout != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.bottomMargin = scaleForDensity(28);
					headerLayout.setLayoutParams(layoutParams);
				}
			}

			// The help text is only rebuilt if it is already showing. Portrait orientation adds
			// the network-check and website lines.
			if (statusText != null && statusText.getVisibility() == View.VISIBLE) {
				String message = "Unable to connect to the myControlServer" + "\n\n";
				message = message + "Please ensure the IP / port is correct and that the myControlServer app is running on the target server" + "\n\n";
				if (screenHeight > screenWidth) {
					message = message + "Please check your device has a network connection" + "\n\n";
				}
				message = message + "The controller device should be on the same local area network as the myControlServer host";
				if (screenHeight > screenWidth) {
					message = message + "\n\nFor more info please visit the myControl web site:\n\nhttp://www.appmaker.example/myControl";
				}
				statusText.setText(message);
			}
		} catch (Exception ex) {
			log("e", "resetLayout error: " + ex.toString());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration aConfig) {
		try {
			super.onConfigurationChanged(aConfig);
			log("i", "onConfigurationChanged");
			// Relayout is rerun so visibility follows the new width and height.
			resetLayout();
		} catch (Exception ex) {
			log("e", "onConfigurationChanged error: " + ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			menu.setQwertyMode(true);
			// Items are kept so handleMenuItem can match them by identity.
			optionsItem = menu.add("Options").setIcon(R.drawable.menu_options);
			clearItem = menu.add("Clear Recent").setIcon(R.drawable.menu_clear);
			upgradeItem = menu.add("Upgrade").setIcon(R.drawable.menu_back);
			guideItem = menu.add("User Guide").setIcon(R.drawable.menu_help);
			aboutItem = menu.add("About").setIcon(R.drawable.menu_about);
			exitItem = menu.add("Exit").setIcon(R.drawable.menu_exit);
		} catch (Exception ex) {
			log("e", ex.toString());
		}
		return super.onCreateOptionsMenu(menu);
	}

	public final boolean handleMenuItem(MenuItem item, String title) {
		try {
			// Matches either the menu item by identity or the title string from the key-press
			// list. The item != null test stops a null item from matching a field that is still
			// null before the menu exists.
			if ((item == optionsItem && item != null) || title.equals("Options")) {
				this.startActivity(new Intent(this, Preferences.class));
				return true;
			} else if ((item == clearItem && item != null) || title.equals("Clear Recent")) {
				// Clears history and resets the port preference to "9444"; commit writes
				// synchronously before updateServers reads the cleared history.
				recentServers = "";
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("recent_servers", recentServers);
				editor.putString("port", "9444");
				editor.commit();
				updateServers();

				if (ipText != null) {
					ipText.setText("");
				}
				if (portText != null) {
					portText.setText("9444");
				}
				Toast.makeText(getApplicationContext(), "Connection history cleared", Toast.LENGTH_SHORT).show();
				return true;
			} else if ((item == upgradeItem && item != null) || title.equals("Upgrade")) {
				String upgradeUrl = "http://play.google.com/store/apps/details?id=sns.myControlPro";
				if (deviceManufacturer.indexOf("amazon") >= 0) {
					upgradeUrl = "http://www.appmaker.example/myControl/index.aspx?upgrade=true&amazon=true";
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(upgradeUrl));
				startActivity(browserIntent);
				return true;
			} else if ((item == guideItem && item != null) || title.equals("User Guide")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("http://www.appmaker.example/myControl/index.aspx?view=userguide"));
				startActivity(browserIntent);
				return true;
			} else if ((item == aboutItem && item != null) || title.equals("About")) {
				this.startActivity(new Intent(this, InfoPanel.class));

				return true;
			} else if ((item == exitItem && item != null) || title.equals("Exit")) {
				// exit the application
				try {
					// killProcess ends the whole process after finish, so client threads stop with
					// it.
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception ex) {
					log("e", "exitApplication error: " + ex.toString());
				}
				return true;
			}
		} catch (Exception ex) {
			log("e", ex.toString());
		}
		// Returning false lets onOptionsItemSelected fall through to the superclass.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An empty title means only the identity checks in handleMenuItem can match.
		return handleMenuItem(item, "") || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			log("i", "code = " + keyCode);
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (android.os.Build.VERSION.SDK_INT > 10) {
					try {
						log("i", "showing tablet menu");
						// Split on "_" into six titles that must match the strings handleMenuItem
						// compares, spelling included. This local dialog does not touch the
						// info-dialog field.
						String menuItems = "Options_Clear Recent_Upgrade_User Guide_About_Exit";
						String[] items = menuItems.split("_");
						if (items.length > 0) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
							alertBuilder.setItems(items, new OptionsMenuClickListener(this, items));
							AlertDialog dialog = alertBuilder.create();
							dialog.show();
						}
					} catch (Exception ex) {
						log("e", "showTertiaryMenu error: " + ex.toString());
					}
				}
			}
		} catch (Exception ex) {
			log("e", "onKeyDown error: " + ex.toString());
		}

		// super still sees every key, including the menu key handled above.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Both clients get only their stop flag set; the static bluetoothClient reference
			// stays assigned.
			if (udpClient != null) {
				udpClient.stopRequested = true;
			}
			if (bluetoothClient != null) {
				bluetoothClient.stopRequested = true;
			}
		} catch (Exception ex) {
			log("e", "onDestroy error: " + ex.toString());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			screenWidth = dMetrics.widthPixels;
			screenHeight = dMetrics.heightPixels;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The port preference defaults to "9444"; an empty stored value leaves portText
			// unchanged.
			String port = prefs.getString("port", "9444");
			if (port.length() > 0) {
				if (portText != null) {
					portText.setText(port);
				}
			}

			// "show_bluetooth" defaults to true. The checkbox is reset unchecked and shown only
			// while the help text is hidden.
			if (prefs.getBoolean("show_bluetooth", true) == true) {
				if (bluetoothButton != null) {
					bluetoothButton.setVisibility(View.VISIBLE);
				}

				if (bluetoothCheckBox != null && statusText != null && statusText.getVisibility() == View.GONE) {
					// only show toggle checkbox if info text is not visible
					bluetoothCheckBox.setChecked(false);
					bluetoothCheckBox.setVisibility(View.VISIBLE);
				}
			} else {
				if (bluetoothButton != null) {
					bluetoothButton.setVisibility(View.GONE);
				}
				if (bluetoothCheckBox != null) {
					bluetoothCheckBox.setVisibility(View.GONE);
				}
			}

			// This runs after the preference block, so on small screens it hides the checkbox even
			// when the preference just showed it.
			if (scaleForDensity(screenHeight) < 320) {
				// screen is too small
				if (bluetoothCheckBox != null) {
					bluetoothCheckBox.setVisibility(View.GONE);
				}
				if (footerLayout != null) {
					footerLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			log("e", "onResume error: " + ex.toString());
		}
	}
	
	static void log(String level, String text) {
		try {
			// Nothing is logged unless debugEnabled is true; levels other than "e" and "i" are
			// dropped.
			if (myControl.debugEnabled == true) {
				if (level.equals("e")) {
					Log.e("myControl", text);
				} else if (level.equals("i")) {
					Log.i("myControl", text);
				}
			} 
		} catch (Exception ex) {
			Log.e("myControl", ex.toString());
		}
	}

	// lets the listener classes open the private info dialog
	static void displayInfoDialog(myControl control, String heading) {
		control.showInfoDialog(heading);
	}
	
	final boolean validateIp(String ip) {
		boolean valid = false;
		try {
			if (ip.length() >= 7) {
				String notValid = "1234567890.:";
				boolean containsInvalid = false;
				for (int x = 0; x < ip.length(); x++) {
					int pos = notValid.indexOf(ip.charAt(x));
					if (pos < 0) {
						containsInvalid = true;
						break;
					}
				}
				if (containsInvalid == false) {
					valid = true;
				}
			}
			// On failure the user is told and both connect buttons return to idle.
			if (valid == false) {
				Toast.makeText(getApplicationContext(), "Please enter a valid IP address", Toast.LENGTH_SHORT).show();
				resetConnectButtons();
			}
			
		} catch (Exception ex) {
			log("e", "validateIP error: " + ex.toString());
		}				
		return valid;
	}

	final boolean validatePort(String port) {
		boolean valid = false;
		try {
			// Empty or non-digit input fails. Example: "0" and "70000" fail the range check; "1"
			// and "65535" pass.
			if (port.length() > 0) {
				String notValid = "1234567890";
				boolean containsInvalid = false;
				for (int x = 0; x < port.length(); x++) {
					int pos = notValid.indexOf(port.charAt(x));
					if (pos < 0) {
						containsInvalid = true;
						break;
					}
				}
				if (containsInvalid == false) {
					// digits only, so parseDouble takes any length that parseLong would overflow on
					if (Double.parseDouble(port) > 0 && Double.parseDouble(port) < 65536) {
						valid = true;
					}
				}
			}
			if (valid == false) {
				Toast.makeText(getApplicationContext(), 
						"Please enter a positive integer between 1 and 65535 (inclusive) for the UDP port", Toast.LENGTH_LONG).show();
				resetConnectButtons();
			}
			
		} catch (Exception ex) {
			log("e", "validatePort error: " + ex.toString());
		}
		return valid;
	}

	// both connect buttons back to their idle state
	final void resetConnectButtons() {
		if (connectButton != null) {
			connectButton.setText("Connect");
			connectButton.setEnabled(true);
		}
		if (bluetoothButton != null) {
			bluetoothButton.setText("Connect via Bluetooth");
			bluetoothButton.setEnabled(true);
		}
	}

	static void hideSoftKeyboard(myControl control) {
		try {
			// Both fields must exist; the keyboard is hidden for each field's window token.
			if (control.ipText != null && control.portText != null) {
				InputMethodManager imm = (InputMethodManager) control.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(control.ipText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(control.portText.getWindowToken(), 0);
			}
		} catch (Exception ex) {
			log("e", "hideSoftKeyboard error: " + ex.toString());
		}
	}

	// forget the current dialog once it has been dismissed
	static void clearDialog(myControl control) {
		control.dialog = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			log("i", "activity result = " + resultCode + " (request = " + requestCode + ")");
			// Bluetooth flow: enable request, then BTDevices list, then serverConnect with the
			// chosen address. Either refusal restores the buttons.
			if (requestCode == requestEnableBluetooth) {
				if (resultCode == RESULT_OK) {
					startActivityForResult(new Intent(this, BTDevices.class), requestDeviceList);
				} else {
					// Bluetooth was not enabled
					Toast.makeText(getApplicationContext(), "Bluetooth connection is disabled", Toast.LENGTH_SHORT).show();
					// Only the Bluetooth button text is restored here; connectButton keeps
					// whatever text it has.
					bluetoothButton.setText("Connect via Bluetooth");
					connectButton.setEnabled(true);
					bluetoothButton.setEnabled(true);
				}
			} else if (requestCode == requestDeviceList) {
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// The chosen address is kept so serverConnect can look up its saved password
					// under "pwd_" + address.
					bluetoothAddress = extras.getString("bluetooth_address");

					serverConnect(false, bluetoothAddress, "");
				} else {
					bluetoothButton.setText("Connect via Bluetooth");
					connectButton.setEnabled(true);
					bluetoothButton.setEnabled(true);
				}

			}
		} catch (Exception ex) {
			log("e", "onActivityResult error: " + ex.toString());
		}
	}

	/* called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			// ANDROID_ID may come back null, hence the fallback marker.
			deviceGuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceGuid == null) {
				deviceGuid = "[unobtainable]";
			}
			log("i", "deviceGuid: " + deviceGuid);

			log("i", "Android ver: " + android.os.Build.VERSION.SDK_INT + " [" + android.os.Build.VERSION.RELEASE + "]");
			log("i", "manuf: [" + android.os.Build.MANUFACTURER + "], model [" + android.os.Build.MODEL + "]");

			// Lowercased before matching so the manufacturer check ignores case.
			if (android.os.Build.MANUFACTURER.toLowerCase().indexOf("amazon") >= 0) {
				deviceManufacturer = "amazon";
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			ukipMode = prefs.getBoolean("ukip", false);

			// The header is built before the screen metrics are read; resetLayout later adjusts
			// its visibility and margin.
			setHeader("", "", "", "");

			try {
				footerLayout = (LinearLayout) findViewById(R.id.layout_footer);
				footerLayout.removeAllViews();

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.topMargin = scaleForDensity(16);
				footerLayout.setLayoutParams(layoutParams);

				TextView footerText = new TextView(this);
				footerText.setText("Upgrade to myControl Pro for more features");
				footerText.setTextColor(Color.parseColor("#FF999999"));
				footerLayout.addView(footerText);

				// The footer link follows the same manufacturer switch as the Upgrade menu item.
				if (deviceManufacturer.indexOf("amazon") >= 0) {
					footerLayout.setTag("http://www.appmaker.example/myControl/index.aspx?upgrade=true&amazon=true");
				} else {
					footerLayout.setTag("http://play.google.com/store/apps/details?id=sns.myControlPro");
				}
				footerLayout.setOnClickListener(clickListener);
			} catch (Exception ex) {
				log("e", "setFooter error: " + ex.toString());
			}

			ipText = (EditText) findViewById(R.id.text_ip);
			if (android.os.Build.VERSION.SDK_INT > 10) {
				ipText.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				ipText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			// Prefilled from the static serverIp, which keeps its value while the process lives.
			ipText.setText(serverIp);
			ipText.setOnKeyListener(new EnterKeyListener(this));

			portText = (EditText) findViewById(R.id.text_port);
			portText.setOnKeyListener(new EnterKeyListener(this));

			// The history string must be loaded before updateServers builds the spinner from it.
			recentServers = prefs.getString("recent_servers", "");

			connectButton = (Button) findViewById(R.id.button_connect);
			connectButton.setOnClickListener(new ConnectClickListener(this));

			bluetoothButton = (Button) findViewById(R.id.button_connect_bluetooth);
			bluetoothButton.setOnClickListener(new BluetoothClickListener(this));

			bluetoothCheckBox = (CheckBox) findViewById(R.id.check_bluetooth);
			bluetoothCheckBox.setOnClickListener(new BluetoothButtonDisableListener(this));

			spacerText = (TextView) findViewById(R.id.text_spacer);

			historyLayout = (RelativeLayout) findViewById(R.id.layout_history);
			historyText = (TextView) findViewById(R.id.text_history);
			historyText.setOnClickListener(new TextHistoryClickListener(this));

			historySpinner = (Spinner) findViewById(R.id.spinner_history);

			updateServers();

			// statusText is assigned before resetLayout so the help-text rebuild can see it.
			statusText = (TextView) findViewById(R.id.text_status);
			resetLayout();

			DelayThread ipCheck = new DelayThread();
			ipCheck.configure(0, prefs.getString("ip_check_url", "http://203.0.113.7/php/checkip.php?app=myControl"));
			// The handler is attached before start so results from the check reach ipCheckHandler.
			ipCheck.handler = ipCheckHandler;
			ipCheck.start();

			if (dialog == null || dialog.isShowing() == false) {
				// The introduction flag is committed right after the dialog is shown, so it
				// appears once even if dismissed at once.
				if (prefs.getBoolean("help_intro", false) == false) {
					showInfoDialog("myControl Introduction");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("help_intro", true);
					editor.commit();
				}
			}
		} catch (Exception ex) {
			log("e", "myControl error: " + ex.toString());
		}
	}

}
