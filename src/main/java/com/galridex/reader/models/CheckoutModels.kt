package com.galridex.reader.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** Reply of users/{id}/courses/{item}/validity: whether the user already holds the item, and until when. */
class AlreadyEnrolled(val isEnrolled: Boolean? = null, val validTill: Long? = null, val timeRemaining: Long? = null)

/** Reply of transactions/credits/applicable/get: the user's wallet and what of it this order may use. */
class Wallet(
    var walletBalance: Double? = null,
    var creditsValue: Double? = null,
    var monetaryValue: Double? = null,
    var creditsApplicable: Double? = null
)

/** Reply of new/checkout/promocodes/{code}/redeem: the code, its id, whether it is valid here and its discount. */
class AppliedPromoCode(val code: String? = null, val discount: Double? = null, val id: String? = null, val valid: Boolean? = null) :
    JsonParcelable() {
    companion object CREATOR : JsonParcelable.Creator<AppliedPromoCode>(AppliedPromoCode::class.java)
}

/** One product's entry of new/checkout/coupon/best/get: its applicable codes and the best of them. */
class PromoCodeModel(
    val minOnePromoPresent: Boolean? = null,
    val bestPromoCode: String? = null,
    val applicablePromoCodes: List<ApplicablePromoCodesItem>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonParcelable.Creator<PromoCodeModel>(PromoCodeModel::class.java)
}

/** One code that applies to the order: the amount after it, its percentage and its cap. */
class ApplicablePromoCodesItem(
    val code: String? = null,
    val discountedAmount: Double? = null,
    val discountValue: Double? = null,
    val maxDiscountValue: Double? = null
)

/** A model that travels in a Bundle as its JSON, the form the server sent it in. */
abstract class JsonParcelable : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents(): Int = 0

    open class Creator<T>(private val type: Class<T>) : Parcelable.Creator<T> {
        override fun createFromParcel(parcel: Parcel): T = Gson().fromJson(parcel.readString(), type)

        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
    }
}
