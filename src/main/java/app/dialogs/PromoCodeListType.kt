/*
 * A Gson TypeToken that keeps the List<ApplicablePromoCodesItem> type for deserialization.
 */
package app.dialogs

import com.google.gson.reflect.TypeToken
import com.galridex.reader.models.ApplicablePromoCodesItem

class PromoCodeListType : TypeToken<List<ApplicablePromoCodesItem>>()
