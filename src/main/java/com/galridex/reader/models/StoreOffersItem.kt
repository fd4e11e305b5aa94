package com.galridex.reader.models

import android.os.Parcel
import android.os.Parcelable

/** One image of the store's offers slider and the link it opens (organisation setting storeOffers). */
class StoreOffersItem(val imageUrl: String?, val url: String?) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageUrl)
        parcel.writeString(url)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<StoreOffersItem> {
        override fun createFromParcel(parcel: Parcel) = StoreOffersItem(parcel)
        override fun newArray(size: Int): Array<StoreOffersItem?> = arrayOfNulls(size)
    }
}
