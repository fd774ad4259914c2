/*
 * Acts on a dialog item by matching its label text. Six fixed labels are passed straight to
 * controlView.handleMenuAction. Other labels only act inside a "Manage Script" menu, to remove a
 * script or toggle its text-focus preference, or, for "[ Back ]" in "keymenu", to reopen the
 * Special Keys dialog. The item index is used directly into the options array, so that array must
 * match the items the dialog shows.
 */
package sns.myControl;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The on-click listener for the menu items
 */
final class MenuClickListener implements DialogInterface.OnClickListener {

	private final CharSequence[] options;
	private ControlView controlView=null;
	private final String menuName;
	
	 MenuClickListener(ControlView view, CharSequence[] items, String menu){
		controlView=view;
		 options = items;
		 menuName = menu;
	 }
	 
	 public final void onClick(DialogInterface dialog,int item) {
		 ControlView.log("i", "selected: "+options[item].toString());
		 if (options[item].toString().equals("Options")){
			 controlView.handleMenuAction(null, "Options");
		 }else if (options[item].toString().equals("Add Script")){
			 controlView.handleMenuAction(null, "Add Script");
		 }else if (options[item].toString().equals("Refresh Scripts")){
			 controlView.handleMenuAction(null,"Refresh Scripts");
		 }else if (options[item].toString().equals("Capture Screen Shot")){
			 controlView.handleMenuAction(null,"Capture Screen Shot");
		 }else if (options[item].toString().equals("Disconnect")){
			 controlView.handleMenuAction(null,"Disconnect");
		 }else if (options[item].toString().equals("User Guide")){
			 controlView.handleMenuAction(null, "User Guide");
		 }else if (menuName.indexOf("Manage Script")>=0){
			 if (options[item].toString().startsWith("Remove: ")){
				 // For example, "Remove: my script" sends "REMOVE_SCRIPT[my script]".
				 controlView.sendMsg("REMOVE_SCRIPT["+options[item].toString().replace("Remove: ", "")+"]");
			 }else if (options[item].toString().indexOf("text input on execution")>=0){
				 String fileName="";
				 // The chosen toggle item does not hold the script name, so the name is taken from
				 // the first "Remove: " entry in the same menu.
				 for (int i=0; i<options.length; i++){
					 if (options[i].toString().startsWith("Remove: ")){
						 fileName=options[i].toString().replace("Remove: ", "");
						 break;
					 }
				 }
				 // Without a "Remove: " entry the name stays empty and nothing is saved.
				 if (fileName.length()>0){
					 SharedPreferences.Editor e=controlView.prefs.edit();
					 if (options[item].toString().startsWith("Enable")){
						 // Spaces are stripped from the key, so "my script" becomes
						 // "textfocus_myscript"; labels starting with "Enable" store true, any
						 // other toggle label stores false.
						 e.putBoolean("textfocus_"+fileName.replace(" ", ""),true);
					 }else{
						 e.putBoolean("textfocus_"+fileName.replace(" ", ""),false);
					 }
					 e.commit();
				 }
			 }
		 }else if (options[item].toString().equals("[ Back ]") && menuName.equals("keymenu") ){
			 controlView.showMsgDialog("Special Keys", "");
		 }
	 }
}
