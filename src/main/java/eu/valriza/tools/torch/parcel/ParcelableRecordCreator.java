package eu.valriza.tools.torch.parcel;

import android.os.Parcel;
import android.os.Parcelable;

//  ***************************************************************************
/**
 * Creator for GridItem records.
 */

final class ParcelableRecordCreator
        implements Parcelable.Creator<GridItem>
{
    //  ---------------------------------------------------------------------------
    /**
     * The method creates record from Parcel.
     */

    @Override

    public GridItem createFromParcel(Parcel in)
    {
        // The Parcel must be read in the same order it was written; GridItem's constructor defines
        // that order.
        return new GridItem(in);
    }

    //  ---------------------------------------------------------------------------
    /**
     * The method creates array of records.
     */

    @Override

    public GridItem[] newArray(int size)
    {
        // Elements start as null; a negative size makes Java throw.
        return new GridItem[size];
    }
}
