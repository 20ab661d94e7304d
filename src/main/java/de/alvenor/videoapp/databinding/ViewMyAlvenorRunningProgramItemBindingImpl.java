/*
 * Applies the two item variables to the views. Each setter stores its value, sets a bit in
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears the bits under the
 * lock and updates only the views whose inputs changed. Bit 0x1 marks the start date, 0x2 the
 * future flag and 0x4 a full refresh, which invalidateAll sets from the constructor so that every
 * view is bound once.
 */
package de.alvenor.videoapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.alvenor.videoapp.R;

public class ViewMyAlvenorRunningProgramItemBindingImpl extends ViewMyAlvenorRunningProgramItemBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views found by id go into slots 5 to 9 of the ten-entry bindings array. Slots 0 to 4
        // hold the views whose tags the constructor clears after mapping.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.olive_thumb, 5);
        sViewsWithIds.put(R.id.zero_thumb, 6);
        sViewsWithIds.put(R.id.default_thumb, 7);
        sViewsWithIds.put(R.id.title, 8);
        sViewsWithIds.put(R.id.image, 9);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ViewMyAlvenorRunningProgramItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ViewMyAlvenorRunningProgramItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[9]
            , (android.view.View) bindings[5]
            , (de.alvenor.videoapp.programs.views.banner.ProgramBannerView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.SeekBar) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.view.View) bindings[6]
            );
        this.futureProgramText.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.programBannerView.setTag(null);
        this.progressLabel.setTag(null);
        this.seekbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags rather than ORing into them, and 0x4 alone is enough to make
                // both masks in executeBindings match.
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
            // variable ids: 3 = startDate, 1 = isFuture
            if (3 == variableId) {
                setStartDate((java.util.Date) variable);
            }
            else if (1 == variableId) {
                setIsFuture((java.lang.Boolean) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setStartDate(@Nullable java.util.Date StartDate) {
        this.mStartDate = StartDate;
        synchronized(this) {
            // Sets only bit 0x1, so the next executeBindings updates the date text but skips the
            // visibility block.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setIsFuture(@Nullable java.lang.Boolean IsFuture) {
        this.mIsFuture = IsFuture;
        synchronized(this) {
            // Bit 0x2 triggers only the visibility block, and the date stays as it was last bound.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor registers no observable fields, so a field change never triggers a
        // rebind here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a setter running at the same time sets its bit
        // for the next pass instead of losing it.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.util.Date startDate = mStartDate;
        java.lang.Boolean isFuture = mIsFuture;
        boolean booleanIsFalse = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxIsFuture = false;

        // safeUnbox turns a null flag into false. With isFuture null, booleanIsFalse is true, so
        // the thumbs, banner, label and seekbar are shown and the future text is hidden.
        if ((dirtyFlags & 0x6L) != 0) {



                    // read androidx.databinding.ViewDataBinding.safeUnbox(isFuture)
                    androidxDatabindingViewDataBindingSafeUnboxIsFuture = androidx.databinding.ViewDataBinding.safeUnbox(isFuture);
                    // read !androidx.databinding.ViewDataBinding.safeUnbox(isFuture)
                    booleanIsFalse = !androidxDatabindingViewDataBindingSafeUnboxIsFuture;
        }
        if ((dirtyFlags & 0x6L) != 0) {

            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.defaultThumb, booleanIsFalse);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.futureProgramText, androidxDatabindingViewDataBindingSafeUnboxIsFuture);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.oliveThumb, booleanIsFalse);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.programBannerView, booleanIsFalse);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.progressLabel, booleanIsFalse);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.seekbar, booleanIsFalse);
        }
        // Mask 0x5 runs for a date change or a full refresh. For example, flags of 0x1 match here
        // but not the 0x6 checks above.
        if ((dirtyFlags & 0x5L) != 0) {

            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setDate(this.futureProgramText, startDate);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
