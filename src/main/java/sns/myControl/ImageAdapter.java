/*
 * Feeds the Gallery in ControlView with one ImageView per bitmap in controlView.scriptIcons. The
 * count comes from that list's size, and both item and id are simply the position. Views are built
 * from the owning ControlView, which also supplies icon sizes and pixel conversion.
 */
package sns.myControl;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The image adapter for the icons and scripts in the Gallery
 */
public final class ImageAdapter extends BaseAdapter {

	private ControlView controlView = null;

	public ImageAdapter(ControlView view){
		controlView=view;
		 try{
			 TypedArray a = view.obtainStyledAttributes(GalleryStyleable.galleryAttrs);
			 a.getResourceId(0, 0);
			 a.recycle();
		 }catch (Exception ex){}
	 }
	
	public final int getCount() {
		return controlView.scriptIcons.size();
	}
	
	public final Object getItem(int position) {
		return position;
	}
	
	public final long getItemId(int position) {
		return position;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = null;
		try{
			// A fresh ImageView is made for every call; convertView is not reused.
			i = new ImageView(controlView);
			// make the image the right size
			i.setImageBitmap(controlView.scriptIcons.get(position));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Width comes from iconWidthDp and height is fixed at 48 dp, both turned into pixels
			// by dpToPx.
			i.setLayoutParams(new Gallery.LayoutParams(controlView.dpToPx(controlView.iconWidthDp),controlView.dpToPx(48)));
			i.setPadding(0,0,0,0);
		}catch (Exception ex){
			ControlView.log("e","ImageAdapter.getView error: "+ex.toString());
		}
		// If any step throws, the error is logged and whatever view was built so far is returned.
		return i;
	}
	 
}
