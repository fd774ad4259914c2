package sns.myControl;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class DialogUrlClickListener implements View.OnClickListener
{
	private ControlView controlView;
	
	DialogUrlClickListener(ControlView to_act) {controlView = to_act;}
	
  public final void onClick(View v)
  {
    try
    {
      if(v.getTag() != null)
      {
        String url = v.getTag().toString();
        // The scheme may appear anywhere in the tag text; tags without it are ignored.
        if(url.indexOf("http://") >= 0 || url.indexOf("market://") >= 0)
        {
          if(controlView.dialog != null) 
          { 
            controlView.dialog.dismiss();
            controlView.onScriptDialogClose();
          }
          Intent browser = new Intent(Intent.ACTION_VIEW);
          browser.setData(Uri.parse(url));
          controlView.startActivity(browser);
        }
      }
    }
    catch(Exception e)
    {
      ControlView.log("e", "browseURL error: " + e.toString());
    }    
  }
}
