package androidx.databinding;

/**
 * The mapper DataBindingUtil creates, which the data-binding compiler generates in an app: it
 * hands layouts to the app's mapper (and through it to the base adapters' mapper).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The merged mapper asks each added mapper in turn for a layout.
    addMapper(new jp.co.midelor.plusm.DataBinderMapperImpl());
  }
}
