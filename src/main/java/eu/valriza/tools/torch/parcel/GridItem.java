/*
 * Parcelable record for one grid entry: four int fields and an optional Bitmap travel through a
 * Parcel, while the Drawable stays in memory only and is null after a round trip. writeToParcel
 * and the Parcel constructor must keep the same field order, and CREATOR is the hook Android looks
 * up to rebuild items from a Parcel.
 */
package eu.valriza.tools.torch.parcel;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the apps grid: a row of array_apps2 (its number, then the resource ids of the
 * name, the image and the package name) with the image once it is decoded.
 */
public class GridItem implements Parcelable
{
    public int number;
    public int nameResId;
    public int imageResId;
    public int packageNameResId;
    public Bitmap image;
    /**
     * The decoded thumbnail, cached by ThumbnailTask; it is not parcelled.
     */
    public Drawable drawable;

    /**
     * Android finds this static field by the exact name CREATOR when it reads a GridItem from a
     * Parcel.
     */
    public static final Parcelable.Creator<GridItem> CREATOR = new ParcelableRecordCreator();

    public GridItem(int number, int nameResId, int imageResId, int packageNameResId, Bitmap image)
    {
        this.number = number;
        this.nameResId = nameResId;
        this.imageResId = imageResId;
        this.packageNameResId = packageNameResId;
        this.image = image;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public GridItem(Parcel in)
    {
        number = in.readInt();
        nameResId = in.readInt();
        imageResId = in.readInt();
        packageNameResId = in.readInt();
        // A null image written by writeParcelable comes back as null here, so image may be null
        // after a round trip.
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        // 0 tells Android that the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(number);
        out.writeInt(nameResId);
        out.writeInt(imageResId);
        out.writeInt(packageNameResId);
        // Written last to match the last read in the Parcel constructor; a new field must take the
        // same position in both.
        out.writeParcelable(image, flags);
    }
}
