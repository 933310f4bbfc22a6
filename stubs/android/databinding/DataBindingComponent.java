// Stand-in for android.databinding.DataBindingComponent, which the data binding compiler writes
// for each app; the hand-written bindings here use no binding adapters, so it is empty.
package android.databinding;

public interface DataBindingComponent {
}
