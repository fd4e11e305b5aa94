/*
 * Stand-in for the data binding mapper of the community module, which this project does not
 * hold. The module's layouts are not here, so it binds none and every lookup falls through.
 */
package com.community;

import androidx.databinding.MergedDataBinderMapper;

/** A merged mapper with no mappers added: it finds no binding, layout or variable name. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
