package com.community;

import androidx.databinding.MergedDataBinderMapper;

/**
 * The data binding mapper of the community module. Its screen (activities.MessageActivity) finds
 * its views itself, so the mapper has no mappers added: it finds no binding, layout or variable name.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
