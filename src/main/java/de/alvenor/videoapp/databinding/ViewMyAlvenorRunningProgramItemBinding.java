/*
 * Typed handle to the inflated running-program item layout, with one field per view and two
 * bindable variables, a future flag and a start date, that decide what the row shows. Every
 * inflate and bind overload resolves to the same layout resource, and the overloads without a
 * component argument pass the default binding component. The setters are abstract, so values reach
 * the views only through the implementation class, which records them as dirty flags and applies
 * them on the next rebind.
 */
package de.alvenor.videoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.programs.views.banner.ProgramBannerView;

import java.util.Date;

public abstract class ViewMyAlvenorRunningProgramItemBinding extends ViewDataBinding {
  @NonNull
  public final View defaultThumb;

  @NonNull
  public final TextView futureProgramText;

  @NonNull
  public final ImageView image;

  @NonNull
  public final View oliveThumb;

  @NonNull
  public final ProgramBannerView programBannerView;

  @NonNull
  public final TextView progressLabel;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final TextView title;

  @NonNull
  public final View zeroThumb;

  /**
   * Read back by getIsFuture and written only through setIsFuture, so each change is marked for
   * rebinding.
   */
  @Bindable
  protected Boolean mIsFuture;

  /**
   * Read back by getStartDate and written through setStartDate, which schedules only the date text
   * to be bound again.
   */
  @Bindable
  protected Date mStartDate;

  /**
   * Receives the views already looked up from the layout and keeps them in final fields, so each
   * field points at the same view for the binding's whole life.
   */
  protected ViewMyAlvenorRunningProgramItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View defaultThumb, TextView futureProgramText, ImageView image,
      View oliveThumb, ProgramBannerView programBannerView, TextView progressLabel,
      SeekBar seekbar, TextView title, View zeroThumb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.defaultThumb = defaultThumb;
    this.futureProgramText = futureProgramText;
    this.image = image;
    this.oliveThumb = oliveThumb;
    this.programBannerView = programBannerView;
    this.progressLabel = progressLabel;
    this.seekbar = seekbar;
    this.title = title;
    this.zeroThumb = zeroThumb;
  }

  public abstract void setIsFuture(@Nullable Boolean isFuture);

  @Nullable
  public Boolean getIsFuture() {
    return mIsFuture;
  }

  public abstract void setStartDate(@Nullable Date startDate);

  @Nullable
  public Date getStartDate() {
    return mStartDate;
  }

  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ViewMyAlvenorRunningProgramItemBinding>inflateInternal(inflater, R.layout.view_my_alvenor_running_program_item, root, attachToRoot, component);
  }

  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing the default component, and the view is created without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and never attaches, so the returned root gets no layout params from a
    // parent.
    return ViewDataBinding.<ViewMyAlvenorRunningProgramItemBinding>inflateInternal(inflater, R.layout.view_my_alvenor_running_program_item, null, false, component);
  }

  /**
   * The view must be the root of view_my_alvenor_running_program_item, because the result is cast
   * to this binding type.
   */
  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMyAlvenorRunningProgramItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ViewMyAlvenorRunningProgramItemBinding)bind(component, view, R.layout.view_my_alvenor_running_program_item);
  }
}
