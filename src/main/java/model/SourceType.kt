/*
 * Defines a proto3 Wire enum with codes 0 to 2, and an adapter that encodes and decodes it, using
 * BROWSER as its identity value.
 */
package model

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class SourceType(override val value: Int) : WireEnum {
  BROWSER(0),

  TRACK(1),

  COMPOSITE(2);

  companion object {
    val ADAPTER: ProtoAdapter<SourceType> = object : EnumAdapter<SourceType>(
      SourceType::class, 
      Syntax.PROTO_3, 
      BROWSER
    ) {
      override fun fromValue(value: Int): SourceType? = SourceType.fromValue(value)
    }

    /**
     * Unknown codes, for example 3, give null rather than an exception, and the adapter's
     * fromValue delegates here.
     */
    fun fromValue(value: Int): SourceType? = when (value) {
      0 -> BROWSER
      1 -> TRACK
      2 -> COMPOSITE
      else -> null
    }
  }
}
