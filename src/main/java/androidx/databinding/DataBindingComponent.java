package androidx.databinding;

// The component interface that the data-binding compiler gives; this app has no binding adapters to put in it
public interface DataBindingComponent {
}
