/*
 * Typed handle for the activity_main layout that exposes four child views as final fields and
 * holds two bindable variables: a view model and a backlight preview mode. The static inflate and
 * bind overloads without a component fill in DataBindingUtil's default component. They then
 * delegate to the deprecated overloads, which call ViewDataBinding with R.layout.activity_main.
 * Subclasses must implement both setters. The getters only return the protected fields those
 * setters store, so each getter yields null until its setter has run.
 */
package com.selvaria.multicamerabasics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selvaria.android.lights.LeiaDisplayManager.BacklightMode;
import com.selvaria.multicamerabasics.R;
import com.selvaria.multicamerabasics.ui.main.LandscapeFrameView;
import com.selvaria.multicamerabasics.ui.main.PortraitFrameView;
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel;
import com.selvaria.multicamerabasics.util.TransitionSurfaceView;

//@formatter:off
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final LandscapeFrameView landscapeview;

  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final PortraitFrameView portraitview;

  @NonNull
  public final TransitionSurfaceView transitionSurfaceView;

  /**
   * Null until a subclass's setModel stores a value, and returned as-is by getModel.
   */
  @Bindable
  protected MainActivityViewModel mModel;

  /**
   * Null until a subclass's setPreviewMode stores a value, and returned as-is by getPreviewMode.
   */
  @Bindable
  protected BacklightMode mPreviewMode;

  /**
   * Keeps the four view references a subclass supplies and passes _localFieldCount through to
   * ViewDataBinding unchanged.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LandscapeFrameView landscapeview, ConstraintLayout mainLayout,
      PortraitFrameView portraitview, TransitionSurfaceView transitionSurfaceView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.landscapeview = landscapeview;
    this.mainLayout = mainLayout;
    this.portraitview = portraitview;
    this.transitionSurfaceView = transitionSurfaceView;
  }

  public abstract void setModel(@Nullable MainActivityViewModel model);

  @Nullable
  public MainActivityViewModel getModel() {
    return mModel;
  }

  public abstract void setPreviewMode(@Nullable BacklightMode previewMode);

  @Nullable
  public BacklightMode getPreviewMode() {
    return mPreviewMode;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component and delegates, so the deprecated overload is the one that
    // performs the inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses a null parent with attachToRoot false, so the inflated layout is attached to no parent.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes R.layout.activity_main as the expected layout and casts the returned binding to this
    // type.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
//@formatter:on
