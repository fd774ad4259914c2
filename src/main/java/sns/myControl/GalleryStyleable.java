/*
 * Holds a one-entry attribute array naming the platform galleryItemBackground attribute, in the
 * form styled-attribute lookups take.
 */
package sns.myControl;

//========================================================================
// GalleryStyleable implements the Gallery style
//------------------------------------------------------------------------
public final class GalleryStyleable {

    public static final int[] galleryAttrs = {
            android.R.attr.galleryItemBackground};
}
