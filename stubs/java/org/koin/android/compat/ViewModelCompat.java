// Stand-in for org.koin.android.compat.ViewModelCompat (koin-android-compat): the served versions call koin-android
// functions that koin-android 3.1.2 does not have, so this shim resolves the view model through 3.1.2's own
// getViewModel on the owner.
package org.koin.android.compat;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.ext.android.ViewModelStoreOwnerExtKt;

public final class ViewModelCompat {
    private ViewModelCompat() {
    }

    /** The owner's view model of the class, created by Koin on first use. */
    @NonNull
    public static <T extends ViewModel> Lazy<T> viewModel(@NonNull ViewModelStoreOwner owner,
                                                          @NonNull Class<T> clazz) {
        return LazyKt.lazy(LazyThreadSafetyMode.NONE,
                () -> ViewModelStoreOwnerExtKt.getViewModel(owner, null, JvmClassMappingKt.getKotlinClass(clazz),
                        null));
    }
}
