/*
 * Binds two Boolean variables to the visibility of views in the program detail layout. The
 * constructor resolves the views into a 20-slot array, passes them to the superclass, clears their
 * tags and marks everything dirty. Setters record which variable changed in mDirtyFlags, and
 * executeBindings reads and clears those bits under the lock and updates only the views that
 * depend on them. A null variable is treated as false.
 */
package de.alvenor.videoapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import de.alvenor.videoapp.BR;

public class FragmentProgramDetailBindingImpl extends FragmentProgramDetailBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 9 to 19 of the bindings array; slots 0 to 8 hold the views whose tags
     * are cleared in the constructor.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.alvenor.videoapp.R.id.sectionVideos, 9);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.sectionTeachers, 10);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.sectionArticles, 11);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.sectionRecipes, 12);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.scrollView, 13);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.programDetailHeader, 14);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.topShadowView, 15);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.bottomLayout, 16);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.imageView, 17);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.futureProgramDateTitle, 18);
        sViewsWithIds.put(de.alvenor.videoapp.R.id.futureProgramDateText, 19);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Views with no field in the superclass, taken from slots 1 and 4; mboundView4's visibility
     * follows isFuture.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView4;

    /**
     * mapBindings fills a 20-slot array from the inflated tree, and the private constructor picks
     * each view out by index; for example, joinButton is slot 3 and bottomLayout is slot 16.
     */
    public FragmentProgramDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private FragmentProgramDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[16]
            , (android.widget.Button) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[18]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[7]
            , (de.alvenor.videoapp.programs.views.detail.ProgramDetailHeaderView) bindings[14]
            , (android.widget.ScrollView) bindings[13]
            , (android.view.View) bindings[11]
            , (android.view.View) bindings[12]
            , (android.view.View) bindings[10]
            , (android.view.View) bindings[9]
            , (android.view.View) bindings[15]
            );
        // The bound views' tags are cleared after the views have been placed in their slots.
        this.background.setTag(null);
        this.futureProgramAbmeldenButton.setTag(null);
        this.futureProgramDateLayout.setTag(null);
        this.joinButton.setTag(null);
        this.joinFutureProgramButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView4 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.meineProgramButton.setTag(null);
        // setRootTag attaches this binding to root. invalidateAll then sets flag 0x4, so the first
        // executeBindings applies both variables even though neither has been set yet.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Bit 0x4 matches both masks tested in executeBindings (0x6 and 0x5), so a full invalidation
     * rebinds every view. Assigning instead of OR-ing is enough because 0x4 already covers both
     * variable groups.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * True from any setter or invalidation until the next executeBindings clears the bits.
     */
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
     * Dispatches a BR id to its typed setter and returns false for any other id, such as
     * BR.startDate. The cast throws ClassCastException if variable is neither a Boolean nor null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.isFutureUserProgram == variableId) {
            setIsFutureUserProgram((java.lang.Boolean) variable);
        }
        else if (BR.isFuture == variableId) {
            setIsFuture((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the value, sets dirty bit 0x1 under the lock, notifies listeners of
     * BR.isFutureUserProgram and requests a rebind. The new value is not compared with the old
     * one, so setting the same value still rebinds.
     */
    @Override
    public void setIsFutureUserProgram(@Nullable Boolean IsFutureUserProgram) {
        this.mIsFutureUserProgram = IsFutureUserProgram;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isFutureUserProgram);
        super.requestRebind();
    }
    /**
     * Same sequence as the setter above, using bit 0x2 and BR.isFuture.
     */
    @Override
    public void setIsFuture(@Nullable Boolean IsFuture) {
        this.mIsFuture = IsFuture;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isFuture);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is bound, so no field change needs a rebind.
        return false;
    }

    /**
     * Snapshots and clears the dirty bits under the lock. A setter that runs during binding
     * therefore sets its bit again and causes a later pass, so its change is not lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The variables are read after the snapshot and outside the lock, so a value newer than
        // the snapshot may already be applied here.
        java.lang.Boolean isFutureUserProgram = mIsFutureUserProgram;
        java.lang.Boolean isFuture = mIsFuture;
        // These defaults are only recomputed for dirty groups. The view updates below test the
        // same masks, so a default that was not recomputed never reaches a view.
        boolean androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxIsFuture = false;
        java.lang.Boolean androidxDatabindingViewDataBindingSafeUnboxisFutureDatabindingObservableNotIsFuture = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxNotIsFuture = false;
        java.lang.Boolean androidxDatabindingViewDataBindingSafeUnboxisFutureUserProgramDatabindingObservableNotIsFutureUserProgram = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxNotIsFutureUserProgram = false;

        // Mask 0x6 means isFuture changed (0x2) or everything was invalidated (0x4). safeUnbox
        // maps null to false, so when isFuture is null the value is false and its negation is
        // true.
        if ((dirtyFlags & 0x6L) != 0) {



                    // read isFuture
                    androidxDatabindingViewDataBindingSafeUnboxIsFuture = androidx.databinding.ViewDataBinding.safeUnbox(isFuture);



                    // read !isFuture
                    androidxDatabindingViewDataBindingSafeUnboxisFutureDatabindingObservableNotIsFuture = !androidxDatabindingViewDataBindingSafeUnboxIsFuture;
            androidxDatabindingViewDataBindingSafeUnboxNotIsFuture = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxisFutureDatabindingObservableNotIsFuture);
        }
        // Mask 0x5 means isFutureUserProgram changed (0x1) or everything was invalidated (0x4).
        if ((dirtyFlags & 0x5L) != 0) {



                    // read isFutureUserProgram
                    androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram = androidx.databinding.ViewDataBinding.safeUnbox(isFutureUserProgram);



                    // read !isFutureUserProgram
                    androidxDatabindingViewDataBindingSafeUnboxisFutureUserProgramDatabindingObservableNotIsFutureUserProgram = !androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram;
            androidxDatabindingViewDataBindingSafeUnboxNotIsFutureUserProgram = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxisFutureUserProgramDatabindingObservableNotIsFutureUserProgram);
        }
        // With isFuture true, background and joinButton get false and mboundView4 gets true; with
        // false or null the values are reversed.
        if ((dirtyFlags & 0x6L) != 0) {

            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.background, androidxDatabindingViewDataBindingSafeUnboxNotIsFuture);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.joinButton, androidxDatabindingViewDataBindingSafeUnboxNotIsFuture);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.mboundView4, androidxDatabindingViewDataBindingSafeUnboxIsFuture);
        }
        // With isFutureUserProgram true, futureProgramAbmeldenButton, futureProgramDateLayout and
        // meineProgramButton get true and joinFutureProgramButton gets false; with false or null
        // the values are reversed.
        if ((dirtyFlags & 0x5L) != 0) {

            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.futureProgramAbmeldenButton, androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.futureProgramDateLayout, androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.joinFutureProgramButton, androidxDatabindingViewDataBindingSafeUnboxNotIsFutureUserProgram);
            de.alvenor.videoapp.global.extensions.ViewExtensionsKt.setVisible(this.meineProgramButton, androidxDatabindingViewDataBindingSafeUnboxIsFutureUserProgram);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): isFutureUserProgram
        flag 1 (0x2L): isFuture
        flag 2 (0x4L): null
    flag mapping end*/
}
