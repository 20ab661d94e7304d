/*
 * Maps layout resource ids and root view tags to the binding classes for three layouts, and maps
 * variable ids to their names. getDataBinder turns a resource id into a local constant, checks the
 * root view's tag, and then constructs the matching *BindingImpl. getLayoutId does the reverse
 * lookup, from a tag string to a resource id. The tag strings in InnerLayoutIdLookup must match
 * those tested in getDataBinder, and InnerBrLookup must match the values in BR.
 */
package de.alvenor.videoapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.alvenor.videoapp.databinding.FragmentProgramDetailBindingImpl;
import de.alvenor.videoapp.databinding.RowItemMultiAnswerBindingImpl;
import de.alvenor.videoapp.databinding.RowItemSingleAnswerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout constants start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder treats 0 as an unknown layout.
   */
  private static final int LAYOUT_FRAGMENTPROGRAMDETAIL = 1;

  private static final int LAYOUT_ROWITEMMULTIANSWER = 2;

  private static final int LAYOUT_ROWITEMSINGLEANSWER = 3;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.alvenor.videoapp.R.layout.fragment_program_detail, LAYOUT_FRAGMENTPROGRAMDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.alvenor.videoapp.R.layout.row_item_multi_answer, LAYOUT_ROWITEMMULTIANSWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.alvenor.videoapp.R.layout.row_item_single_answer, LAYOUT_ROWITEMSINGLEANSWER);
  }

  /**
   * For a known layout the root view must carry the tag layout/<name>_0. For example,
   * fragment_program_detail gives local 1, and a tag equal to "layout/fragment_program_detail_0"
   * yields FragmentProgramDetailBindingImpl. A null tag throws RuntimeException, any other tag
   * throws IllegalArgumentException, and an unknown layout id returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTPROGRAMDETAIL: {
          if ("layout/fragment_program_detail_0".equals(tag)) {
            return new FragmentProgramDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_program_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWITEMMULTIANSWER: {
          if ("layout/row_item_multi_answer_0".equals(tag)) {
            return new RowItemMultiAnswerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_item_multi_answer is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWITEMSINGLEANSWER: {
          if ("layout/row_item_single_answer_0".equals(tag)) {
            return new RowItemSingleAnswerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_item_single_answer is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Null or empty views returns null. For a known layout it only checks that views[0] has a tag,
   * throwing if not, and then returns null because no case here builds a binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * A null or unknown tag gives 0, and a known tag gives its layout resource id.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the variable name for a BR id, or null when the id is not in InnerBrLookup; for
   * example, 2 gives isFutureUserProgram.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists the library's base-adapters mapper as a dependency so it can answer lookups this mapper
   * does not cover.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holding the table in a nested class delays building it until first access, because Java
   * initializes a nested class only when it is first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "isFuture");
      sKeys.put(2, "isFutureUserProgram");
      sKeys.put(3, "startDate");
    }
  }

  /**
   * Keys are the same tag strings that getDataBinder compares against the root view's tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/fragment_program_detail_0", de.alvenor.videoapp.R.layout.fragment_program_detail);
      sKeys.put("layout/row_item_multi_answer_0", de.alvenor.videoapp.R.layout.row_item_multi_answer);
      sKeys.put("layout/row_item_single_answer_0", de.alvenor.videoapp.R.layout.row_item_single_answer);
    }
  }
}
