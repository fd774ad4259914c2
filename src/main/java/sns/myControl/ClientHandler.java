/*
 * Applies result messages from the Handler queue to the shared ControlView state, reading
 * response, action, script and index from each message bundle. A lost connection is signalled by a
 * sentinel response; every other message is dispatched on its action. Script info messages sort
 * each cached icon into default, user or main lists by name prefix. Script end installs the
 * gallery adapter and decides whether to reload. Screen shot messages save a cached bitmap and
 * open it in a viewer. Any failure is logged by the catch and the message is dropped.
 */
package sns.myControl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;

final class ClientHandler extends Handler
{
	private ControlView controlView;
  
  ClientHandler(ControlView to_act) {controlView = to_act;} 
  
  public final void handleMessage(Message msg)
  {   		
  	try
  	{
	  	// A message without a response makes equals throw, and the catch below logs it.
	  	String response = msg.getData().getString("response");
	  	if(response.equals("[CONNECTION_LOST]"))
	  	{
	  		controlView.showMsgDialog("Connection Lost", "");
	  	}
	  	else
	  	{ 		                     				
	  		String action = msg.getData().getString("action");
		    String script_name = msg.getData().getString("script");
		    // Index defaults to -1 when the bundle has none, which the bounds check below treats
		    // as no icon.
		    final int script_index = msg.getData().getInt("index", -1);
		    
		    ControlView.log("i", "action: " + action + " [" + script_name + "] index = " + script_index);
		    
		    if(action.equals("script_info"))
		    {
		    	Bitmap bmp = null;
		    	if(script_index >= 0 && script_index < ControlView.scriptCache.size())
		    		bmp = ControlView.scriptCache.get(script_index);

		    	if(bmp != null)
		    	{
	            // Names starting with ~ are default scripts and names starting with _ are user
	            // scripts. Only the first unprefixed name becomes a main script, so a second one
	            // lands in the user lists behind a Limited Feature notice.
	            if(script_name.startsWith("~"))
	            {
	              controlView.defaultScriptNames.add(script_name);
	              controlView.defaultScriptIcons.add(bmp);
	            }
	            else if(script_name.startsWith("_"))
	            {
	              controlView.userScriptNames.add(script_name);
	              controlView.userScriptIcons.add(bmp);
	            }
	            else if(ControlView.scriptNames.size() == 0)           	
	            {
	            	if(controlView.prefs.getString("mostrecent_script", "").equals(script_name))
	            	{
	            		ControlView.scriptNames.add(0, script_name);	            		
	            		controlView.scriptIcons.add(0, bmp);
	            	}
	            	else
	            	{
	            		ControlView.scriptNames.add(script_name);	            		
	            		controlView.scriptIcons.add(bmp);
	            	}
	            }
	            else
	            {
	              // The notice is skipped while another dialog is showing.
	              if(controlView.dialog == null || !controlView.dialog.isShowing())
	            	controlView.showMsgDialog("Limited Feature", "scripts|" + script_name);  
	              ControlView.log("i", "hiding script (limited feature): " + script_name);
	              // voiceEnabled records that a script was hidden; the script_end branch reads it
	              // to set guiReady.
	              controlView.voiceEnabled = true;
	              controlView.userScriptNames.add(script_name);
	              controlView.userScriptIcons.add(bmp);
	            }	            	        
	          }
	        else
	        {
	        	ControlView.log("i", "img response is null");
	        	// Counted so the script_end step can decide to retry the load.
	        	ControlView.unreadableIcons++;
	        }	        
	      }
		    else if(action.equals("scripts_updated"))
		    {
		    	ControlView.log("i", "reloading scripts ...");
		    	controlView.initScripts();
		    }		    
		    else if(action.equals("script_end"))
		    {		    
		    	// After a hidden script, the next script end sets guiReady and clears
		    	// voiceEnabled.
		    	if(controlView.voiceEnabled == true && controlView.guiReady == false)
		    	{
		    		controlView.guiReady = true;
		        controlView.voiceEnabled = false;
		    	}
		      if(ControlView.scriptNames.size() > 0)
		      {
		      	ControlView.log("i", ControlView.scriptNames.size() + " script(s) read successfully");
		      } 
		      else 
		      {
		      	ControlView.log("i", "no scripts were loaded");
		      }
		      // The adapter is rebuilt from the lists the script_info messages filled, before the
		      // gallery handler is attached.
		      controlView.scriptGallery.setAdapter(new ImageAdapter(controlView));

		      if(ControlView.scriptNames.size() == 0)
		      {
		      	controlView.updateIconVisibility();
		      }

		      controlView.attachScriptGalleryHandler();

		      // At most three reloads happen. With scriptLoadAttempts at 2 and an unreadable icon,
		      // it goes to 3 and reloads. Another unreadable icon then ends loading and resets the
		      // counters.
		      if(ControlView.unreadableIcons > 0 && ControlView.scriptLoadAttempts < 3) 
	        { 
	      		ControlView.scriptLoadAttempts = ControlView.scriptLoadAttempts + 1;

	      		ControlView.log("i", "<< (at least one) unreadable script icon - retrying (attempts = " + 
	      			ControlView.scriptLoadAttempts + ") >>");

	      		// the retried load counts its scripts and unreadable icons afresh
	      		ControlView.unreadableIcons = 0; ControlView.scriptsReceived = 0;
	      		controlView.initScripts();
	      	}
	      	else
	      	{
	      	// done loading scripts
	      	ControlView.unreadableIcons = 0; ControlView.scriptLoadAttempts = 0;
	      	ControlView.scriptsRefreshing = false; ControlView.scriptsReceived = 0;
	      	}
		    }
		    else if(action.equals("screen_shot"))
		    {
		    	ControlView.log("i", "got screen shot ...");
		    	ControlView.log("i", "loading image from index = " + script_index);
		      // An index outside scriptCache throws here and is logged by the catch.
		      Bitmap screenshot = ControlView.scriptCache.get(script_index);
		      // The PNG replaces any earlier file of the same name in private storage; quality 100
		      // has no effect on lossless PNG.
		      FileOutputStream fos = controlView.openFileOutput(ScreenshotProvider.FILE, Context.MODE_PRIVATE);
		      screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		      fos.close();
		      // the viewer reads the private file through ScreenshotProvider, by a read grant
		      Uri uri = Uri.parse("content://" + ScreenshotProvider.AUTHORITY + "/" + ScreenshotProvider.FILE);
		      Intent intent = new Intent();
		      intent.setAction(Intent.ACTION_VIEW);
		      intent.setDataAndType(uri, "image/*");
		      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		      controlView.startActivity(intent);
		    }
	  	}	
    }
    catch(Exception e)
    {
    	ControlView.log("e", "handler_client error: " + e.toString());
    }	    
  }
}
