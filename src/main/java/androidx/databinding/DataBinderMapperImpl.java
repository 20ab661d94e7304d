package androidx.databinding;

/**
 * The root mapper that DataBindingUtil instantiates, as a data-binding build would generate it:
 * it hands lookups to the app's own mapper (which adds the library mappers it depends on).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new de.alvenor.videoapp.DataBinderMapperImpl());
  }
}
