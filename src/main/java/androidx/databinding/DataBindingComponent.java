package androidx.databinding;

/**
 * The binding component type, which the data-binding compiler generates in an app; this app's
 * layouts use no instance binding adapters, so it declares none.
 */
public interface DataBindingComponent {
}
