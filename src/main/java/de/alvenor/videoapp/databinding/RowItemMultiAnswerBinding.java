/*
 * Declares the binding for the multi-answer row layout and exposes its nine views as final fields;
 * the class declares no bindable variables. inflate and bind each pass the row_item_multi_answer
 * layout id to the data-binding library, whose mapper checks the root's tag and builds
 * RowItemMultiAnswerBindingImpl.
 */
package de.alvenor.videoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class RowItemMultiAnswerBinding extends ViewDataBinding {
  /**
   * Each view field is assigned once in the constructor from the slots the subclass resolves.
   */
  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final LinearLayout layoutType2;

  @NonNull
  public final LinearLayout layoutType3;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView tvDescription2;

  @NonNull
  public final TextView tvDescription3;

  @NonNull
  public final TextView tvTitle1;

  @NonNull
  public final TextView tvTitle2;

  @NonNull
  public final TextView tvTitle3;

  /**
   * _localFieldCount goes to ViewDataBinding unchanged; the subclass passes 0 because it tracks no
   * observable fields.
   */
  protected RowItemMultiAnswerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivIcon, LinearLayout layoutType2, LinearLayout layoutType3,
      ConstraintLayout rootLayout, TextView tvDescription2, TextView tvDescription3,
      TextView tvTitle1, TextView tvTitle2, TextView tvTitle3) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivIcon = ivIcon;
    this.layoutType2 = layoutType2;
    this.layoutType3 = layoutType3;
    this.rootLayout = rootLayout;
    this.tvDescription2 = tvDescription2;
    this.tvDescription3 = tvDescription3;
    this.tvTitle1 = tvTitle1;
    this.tvTitle2 = tvTitle2;
    this.tvTitle3 = tvTitle3;
  }

  /**
   * Uses the default DataBindingComponent. With attachToRoot false, root only supplies layout
   * parameters and the returned row is not added to it.
   */
  @NonNull
  public static RowItemMultiAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated overload that the plain one delegates to, taking the component as Object.
   */
  @Deprecated
  @NonNull
  public static RowItemMultiAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<RowItemMultiAnswerBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.row_item_multi_answer, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the row gets no layout parameters from a container and is not
   * attached.
   */
  @NonNull
  public static RowItemMultiAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RowItemMultiAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<RowItemMultiAnswerBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.row_item_multi_answer, null, false, component);
  }

  /**
   * The view must be the root of an inflated row_item_multi_answer tagged
   * layout/row_item_multi_answer_0; otherwise the mapper throws.
   */
  @NonNull
  public static RowItemMultiAnswerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RowItemMultiAnswerBinding bind(@NonNull View view, @Nullable Object component) {
    return (RowItemMultiAnswerBinding)bind(component, view, de.alvenor.videoapp.R.layout.row_item_multi_answer);
  }
}
