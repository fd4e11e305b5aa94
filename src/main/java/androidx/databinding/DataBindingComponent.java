package androidx.databinding;

/**
 * The app's binding component. The data binding processor would write this interface; the app
 * binds no adapters of its own, so it has no members.
 */
public interface DataBindingComponent {
}
