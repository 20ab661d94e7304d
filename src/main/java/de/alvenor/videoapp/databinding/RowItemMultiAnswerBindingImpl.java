/*
 * Builds the multi-answer row binding by locating its views and otherwise binds no data:
 * setVariable stores nothing and executeBindings only clears the dirty flag. The constructor maps
 * the inflated tree into nine slots, passes them to the superclass and triggers one rebind that
 * changes no view.
 */
package de.alvenor.videoapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class RowItemMultiAnswerBindingImpl extends RowItemMultiAnswerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 1 to 8; slot 0 is the root, rootLayout, whose tag is cleared in the
     * constructor.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.alvenor.videoapp.R.id.tv_title1, 1);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.iv_icon, 2);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.layout_type2, 3);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.tv_title2, 4);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.tv_description2, 5);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.layout_type3, 6);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.tv_title3, 7);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.tv_description3, 8);
    }

    /**
     * Requests 9 slots, one for the root plus the eight ids above; for example, iv_icon lands in
     * slot 2 and becomes ivIcon.
     */
    public RowItemMultiAnswerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private RowItemMultiAnswerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[7]
            );
        // Clears the root's tag after it is placed in slot 0, then attaches this binding to root
        // and marks it dirty.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets the only flag this binding has, 0x1, so hasPendingBindings stays true until
     * executeBindings runs.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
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

    /**
     * Returns true for every id and ignores variable, since this binding has no variables to
     * store.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is bound, so no field change needs a rebind.
        return false;
    }

    /**
     * Only clears the flags under the lock; no view is touched, so a rebind has no visible effect.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
