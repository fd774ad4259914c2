package sns.myControl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/** 
*===============================
*Contains a custom thread that will delay for a preset amount of time.
*
*The UI can check for completion by checking the running status variable.
*===============================
*/
public final class DelayThread extends Thread {
	
	/**Contains the time to delay in milliseconds*/
	private volatile int delay  = 2000;
	
	/**Contains true if the delay is cancelled and false otherwise*/
	private boolean cancelled = false;
	
	/**Contains handler to send message to when delay is complete*/
	public Handler handler = null;
	
	/**Contains extra information to pass back to the parent. If this is set, the message passed to the
	 * handler will carry it under the "extra" key instead of being an empty message*/
	public volatile String extra  = "";
	
	/**Counts down the number of milliseconds remaining before next check*/
	private int counter = 0;
	
	/**Contains flag set when a new refresh request has been recieved*/
	private volatile boolean restart = false;
	
	/**If set uses address instead of built in delay timeout*/
	private String address  = "";
	
	/**Contains flag set when the delay is running*/
	public volatile boolean running = true;
	
	/**
	 * Sets the delay to the milliseconds specified
	 * @param duration The delay in milliseconds
	 * @param addr The address to request instead of delaying, or an empty string
	 */
	public final void configure(int duration, String addr) {
		// Setting restart makes a running countdown begin again from the new duration.
		delay = duration;
		restart = true;
		address = addr;
	}

	/**
	 * Requests the address if one is set, otherwise sleeps until the delay has finished.
	 * The delay ends early if the cancelled flag is true.
	 */
	@Override
	public final void run() {
		
		try {			
			// A non-empty address makes this a one-shot HTTP fetch with no delay at all.
			if (address.length() > 0) {
    			String response = Functions.httpRequest(address, "GET", "", "");
    			// Pulls the quoted value after [icon=" and loads it as the shared icon bitmap.
    			if (response.indexOf("[icon=\"") >= 0) {
    				String appLine = response.substring(response.indexOf("[icon=\"") + 7);
    				if (appLine.indexOf("\"") >= 0) {
    					myControl.headerBitmap = Functions.loadBitmap(appLine.substring(0, appLine.indexOf("\"")));
    				}
    			}
				if (this.handler!= null) {
						Message x = new Message();
						Bundle b = new Bundle();
						b.putString("response", response);
						x.setData(b);
						this.handler.sendMessage(x);
				}

			} else {
								
				//sleep for delay period
				counter = delay;
				restart = false;
				// Counts down in 100 ms steps, so 1000 ms takes ten sleeps; cancellation is
				// noticed within one step.
				while (counter > 0 && cancelled == false) {
					
					//wait 100ms then drop down
					counter = counter - 100;
					Thread.sleep(100);
					
					//if restart set to true, continue waiting
					if (restart == true) {
						counter = delay;
						restart = false;
					}
					
				}
				
				//delay complete
				if (this.handler != null && cancelled == false) {
					if (extra.length() > 0) {
							Message x = new Message();
							Bundle b = new Bundle();
							b.putString("extra", extra);
							x.setData(b);
							this.handler.sendMessage(x);
					} else {
						this.handler.sendEmptyMessage(0);
					}
				}
			}
		} catch (Exception e) {
			myControl.log("e", "delay_thread error: " + e.toString());
		} finally {
			// Cleared in every case, so callers polling running see completion even after an
			// error.
			running = false;
			counter = 0;
		}
		
	}

	
}
