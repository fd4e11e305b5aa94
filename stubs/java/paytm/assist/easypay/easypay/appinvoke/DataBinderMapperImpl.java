/*
 * Stand-in for the data binding mapper of the Paytm payment SDK, which no registry here serves.
 * The SDK's screens are not here, so it binds none of their layouts and every lookup falls through.
 */
package paytm.assist.easypay.easypay.appinvoke;

import androidx.databinding.MergedDataBinderMapper;

/** A merged mapper with no mappers added: it finds no binding, layout or variable name. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
