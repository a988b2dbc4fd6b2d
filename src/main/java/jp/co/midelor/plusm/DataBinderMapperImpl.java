/*
 * Binds the one data-binding layout, page_member_permitted, to its generated class
 * RentaRelPageBindingImpl. getDataBinder turns the layout resource id into a local constant
 * through a sparse lookup and checks the view's tag against the expected root tag before it builds
 * the binding. getLayoutId goes the other way, from tag to layout id, through a map in a nested
 * holder. The base adapters mapper is listed as a dependency.
 */
package jp.co.midelor.plusm;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.databinding.RentaRelPageBindingImpl;

import jp.apprelation.ozeki.R;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * This local id starts at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can
   * only mean a layout this mapper does not know.
   */
  private static final int LAYOUT_PAGEMEMBERPERMITTED = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(jp.apprelation.ozeki.R.layout.page_member_permitted, LAYOUT_PAGEMEMBERPERMITTED);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id comes back as 0 here and falls through to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_PAGEMEMBERPERMITTED: {
          // Only the exact tag that TagLayoutIds maps to this layout is accepted; any other
          // non-null tag on this layout throws instead of binding.
          if ("layout/page_member_permitted_0".equals(tag)) {
            return new RentaRelPageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for page_member_permitted is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout here has a merge root, so none is bound from several views.
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // BR ids: 0 is _all, 1 is viewModel (RentaRelPageBindingImpl.setVariable).
    return localId == 0 ? "_all" : localId == 1 ? "viewModel" : null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as a tag that is not in the map.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = TagLayoutIds.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal.intValue();
  }

  /**
   * Because the map sits in a nested class, it is only built when getLayoutId first reads it, not
   * when the mapper class loads.
   */
  private static class TagLayoutIds {
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(1);

    static {
      layoutIdsByTag.put("layout/page_member_permitted_0", jp.apprelation.ozeki.R.layout.page_member_permitted);
    }
  }
}
