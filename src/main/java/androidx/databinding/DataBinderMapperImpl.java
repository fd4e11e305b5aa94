package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name. The data binding processor would write it; it
 * hands every lookup on to the app's own mapper, which holds the app's layouts and its
 * dependencies' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.galridex.learn.reader.DataBinderMapperImpl());
  }
}
