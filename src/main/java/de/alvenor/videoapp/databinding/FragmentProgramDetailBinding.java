/*
 * Declares the binding for the program detail layout. It exposes the layout's views as final
 * fields and holds two nullable Boolean variables whose setters a subclass implements. Callers get
 * an instance through inflate or bind, both of which pass the fragment_program_detail layout id to
 * the data-binding library, whose mapper builds FragmentProgramDetailBindingImpl. After creation
 * the caller sets isFuture and isFutureUserProgram, and the subclass turns them into view
 * visibility on its next rebind.
 */
package de.alvenor.videoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.alvenor.videoapp.programs.views.detail.ProgramDetailHeaderView;

public abstract class FragmentProgramDetailBinding extends ViewDataBinding {
  /**
   * Each view field is assigned once in the constructor from the views the subclass resolves out
   * of the inflated layout.
   */
  @NonNull
  public final View background;

  @NonNull
  public final ConstraintLayout bottomLayout;

  @NonNull
  public final Button futureProgramAbmeldenButton;

  @NonNull
  public final ConstraintLayout futureProgramDateLayout;

  @NonNull
  public final TextView futureProgramDateText;

  @NonNull
  public final TextView futureProgramDateTitle;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button joinButton;

  @NonNull
  public final Button joinFutureProgramButton;

  @NonNull
  public final Button meineProgramButton;

  @NonNull
  public final ProgramDetailHeaderView programDetailHeader;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final View sectionArticles;

  @NonNull
  public final View sectionRecipes;

  @NonNull
  public final View sectionTeachers;

  @NonNull
  public final View sectionVideos;

  @NonNull
  public final View topShadowView;

  /**
   * Raw value of isFutureUserProgram; it stays null until set, and the subclass binds null as
   * false.
   */
  @Bindable
  protected Boolean mIsFutureUserProgram;

  /**
   * Raw value of isFuture, with the same null handling as above.
   */
  @Bindable
  protected Boolean mIsFuture;

  /**
   * _localFieldCount goes to ViewDataBinding unchanged. The view arguments arrive in this fixed
   * order and are stored as given, so reordering the parameters requires the same reordering in
   * the subclass call.
   */
  protected FragmentProgramDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View background, ConstraintLayout bottomLayout, Button futureProgramAbmeldenButton,
      ConstraintLayout futureProgramDateLayout, TextView futureProgramDateText,
      TextView futureProgramDateTitle, ImageView imageView, Button joinButton,
      Button joinFutureProgramButton, Button meineProgramButton,
      ProgramDetailHeaderView programDetailHeader, ScrollView scrollView, View sectionArticles,
      View sectionRecipes, View sectionTeachers, View sectionVideos, View topShadowView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.bottomLayout = bottomLayout;
    this.futureProgramAbmeldenButton = futureProgramAbmeldenButton;
    this.futureProgramDateLayout = futureProgramDateLayout;
    this.futureProgramDateText = futureProgramDateText;
    this.futureProgramDateTitle = futureProgramDateTitle;
    this.imageView = imageView;
    this.joinButton = joinButton;
    this.joinFutureProgramButton = joinFutureProgramButton;
    this.meineProgramButton = meineProgramButton;
    this.programDetailHeader = programDetailHeader;
    this.scrollView = scrollView;
    this.sectionArticles = sectionArticles;
    this.sectionRecipes = sectionRecipes;
    this.sectionTeachers = sectionTeachers;
    this.sectionVideos = sectionVideos;
    this.topShadowView = topShadowView;
  }

  /**
   * FragmentProgramDetailBindingImpl stores the value, sets a dirty bit and requests a rebind; the
   * getter below returns the stored value, which may be null.
   */
  public abstract void setIsFutureUserProgram(@Nullable Boolean isFutureUserProgram);

  @Nullable
  public Boolean getIsFutureUserProgram() {
    return mIsFutureUserProgram;
  }

  public abstract void setIsFuture(@Nullable Boolean isFuture);

  @Nullable
  public Boolean getIsFuture() {
    return mIsFuture;
  }

  /**
   * Uses the default DataBindingComponent. With attachToRoot true the inflated view is added to
   * root; with false, root only supplies layout parameters.
   */
  @NonNull
  public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated overload that the plain one delegates to; it inflates fragment_program_detail
   * through the library so the binding is created together with the views.
   */
  @Deprecated
  @NonNull
  public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentProgramDetailBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.fragment_program_detail, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the root view gets no layout parameters from
   * a container.
   */
  @NonNull
  public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentProgramDetailBinding>inflateInternal(inflater, de.alvenor.videoapp.R.layout.fragment_program_detail, null, false, component);
  }

  /**
   * Binds an already inflated view; the mapper throws if the view's tag is missing or is not
   * layout/fragment_program_detail_0.
   */
  @NonNull
  public static FragmentProgramDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentProgramDetailBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentProgramDetailBinding)bind(component, view, de.alvenor.videoapp.R.layout.fragment_program_detail);
  }
}
