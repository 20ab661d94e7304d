/*
 * Declares the binding for the single-answer row layout. It exposes the root ConstraintLayout and
 * the title TextView, and offers inflate and bind entry points keyed to the row_item_single_answer
 * layout id; it has no bindable variables.
 */
package de.alvenor.videoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class RowItemSingleAnswerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores the two views as given; _localFieldCount goes to ViewDataBinding unchanged.
   */
  protected RowItemSingleAnswerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.tvTitle = tvTitle;
  }

  /**
   * Uses the default DataBindingComponent; attachToRoot decides whether the inflated row is added
   * to root.
   */
  @NonNull
  public static RowItemSingleAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RowItemSingleAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<RowItemSingleAnswerBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.row_item_single_answer, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching.
   */
  @NonNull
  public static RowItemSingleAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RowItemSingleAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<RowItemSingleAnswerBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.row_item_single_answer, null, false, component);
  }

  /**
   * Requires a view inflated from row_item_single_answer and tagged
   * layout/row_item_single_answer_0; a missing or different tag throws in the mapper.
   */
  @NonNull
  public static RowItemSingleAnswerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RowItemSingleAnswerBinding bind(@NonNull View view, @Nullable Object component) {
    return (RowItemSingleAnswerBinding)bind(component, view, de.alvenor.videoapp.R.layout.row_item_single_answer);
  }
}
