package android.databinding;

/**
 * Written by hand in place of the interface that the data-binding build step generates; the
 * app's layouts use no binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
