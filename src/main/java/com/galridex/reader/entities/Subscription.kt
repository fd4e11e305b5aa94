package com.galridex.reader.entities

import android.os.Parcel
import android.os.Parcelable

/** One plan of a membership: its period ("monthly", "quarterly", "yearly") and prices. */
class Subscription(
    val subscriptionRecurPeriod: String = "",
    val subscriptionAmount: Double? = null,
    val subscriptionDiscount: Double? = null,
    val subscriptionDiscountedAmount: Double? = null,
    val enabled: Boolean = false
) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readValue(null) as Double?,
        parcel.readValue(null) as Double?, parcel.readValue(null) as Double?, parcel.readInt() == 1)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(subscriptionRecurPeriod)
        parcel.writeValue(subscriptionAmount)
        parcel.writeValue(subscriptionDiscount)
        parcel.writeValue(subscriptionDiscountedAmount)
        parcel.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Subscription> {
        override fun createFromParcel(parcel: Parcel) = Subscription(parcel)
        override fun newArray(size: Int): Array<Subscription?> = arrayOfNulls(size)
    }
}
