package sns.myControl;

import android.os.Handler;
import android.os.Message;

// handler for the check URL response: its fields set the header
final class IpCheckHandler extends Handler {

	private myControl activity;

	IpCheckHandler(final myControl control) {
		this.activity = control;
	}

	@Override
	public final void handleMessage(Message message) {
		try {
			String response = message.getData().getString("response");
			String icon = field(response, "icon");
			String text = field(response, "text");
			String link = field(response, "link");
			String color = field(response, "color");
			// The header stays as it was when the response has none of the four fields; a null
			// response throws and is logged.
			if ((icon + text + link + color).length() > 0) {
				activity.setHeader(icon, text, link, color);
			}
		} catch (Exception e) {
			myControl.log("e", "handler_ipcheck error: " + e.toString());
		}
	}

	// the quoted value of [name="..."], or "" when the response has none
	private static String field(String response, String name) {
		int start = response.indexOf("[" + name + "=\"");
		if (start < 0) {
			return "";
		}
		// The marker is the name plus 3 characters, so for "text", [text="Hi"] yields Hi; an
		// unterminated value gives "", and only the first marker counts.
		String value = response.substring(start + name.length() + 3);
		return value.indexOf("\"") >= 0 ? value.substring(0, value.indexOf("\"")) : "";
	}

}
