/*
 * Concrete binding for activity_main that maps views by id and tracks pending work in a single
 * dirty-flag word. The constructor collects four views through mapBindings and passes them to the
 * parent by index. It then tags the root and calls invalidateAll, which sets a flag and requests a
 * rebind. executeBindings later clears the flags to zero. The two setters only store their values
 * and set no flags, so nothing is evaluated from the model or preview mode.
 */
package com.selvaria.multicamerabasics.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selvaria.android.lights.LeiaDisplayManager.BacklightMode;
import com.selvaria.multicamerabasics.BR;
import com.selvaria.multicamerabasics.R;
import com.selvaria.multicamerabasics.ui.main.LandscapeFrameView;
import com.selvaria.multicamerabasics.ui.main.PortraitFrameView;
import com.selvaria.multicamerabasics.ui.main.models.MainActivityViewModel;
import com.selvaria.multicamerabasics.util.TransitionSurfaceView;

//@formatter:off
public class ActivityMainBindingImpl extends ActivityMainBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  /**
   * Starts at -1 with every bit set, so hasPendingBindings already reports true before
   * invalidateAll runs.
   */
  private long mDirtyFlags = -1;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Index 0 is left for the root layout, and these three children take indices 1 to 3, matching
    // the casts in the private constructor.
    sViewsWithIds.put(R.id.transitionSurfaceView, 1);
    sViewsWithIds.put(R.id.landscapeview, 2);
    sViewsWithIds.put(R.id.portraitview, 3);
  }

  public ActivityMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The 4 is the size of the bindings array: the root plus three views mapped by id.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (LandscapeFrameView) bindings[2], (ConstraintLayout) bindings[0], (PortraitFrameView) bindings[3], (TransitionSurfaceView) bindings[1]
        );
    this.mainLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Overwrites any earlier flags under the lock, and a non-zero value keeps
        // hasPendingBindings true until executeBindings resets it.
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Returns false for any other id, including BR._all, and leaves both variables unchanged.
    if (BR.model == variableId) {
      setModel((MainActivityViewModel) variable);
    }
    else if (BR.preview_mode == variableId) {
      setPreviewMode((BacklightMode) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setModel(@Nullable MainActivityViewModel Model) {
    this.mModel = Model;
  }

  public void setPreviewMode(@Nullable BacklightMode PreviewMode) {
    this.mPreviewMode = PreviewMode;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With a local field count of 0 no observable fields are registered, so every change is
    // reported as unhandled.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

}
//@formatter:on
