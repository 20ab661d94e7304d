package androidx.databinding;

/**
 * The component interface a data-binding build generates per app. No layout of this app uses
 * binding adapters that need an instance, so it declares no getters.
 */
public interface DataBindingComponent {
}
