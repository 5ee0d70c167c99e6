package eu.valriza.tools.torch.parcel;

import android.graphics.Bitmap;

/**
 * Class holding a bitmap together with an index.
 */
public class IndexedBitmap
{
    /**
     * Index value.
     */
    public int index;

    /**
     * Bitmap object.
     */
    public Bitmap bitmap;

    /**
     * Constructor from parameters.
     *
     * @param anIndex    initial index value.
     * @param aBitmap    initial bitmap value.
     */
    public IndexedBitmap(int anIndex, Bitmap aBitmap)
    {
        // The bitmap reference is stored as given, and both fields stay public and writable
        // afterwards.
        index = anIndex;
        bitmap = aBitmap;
    }
}
