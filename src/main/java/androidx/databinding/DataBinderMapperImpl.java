/*
 * Maps a layout id to its binding: only activity_input gets one, an ActivityInputBinding over the
 * given root view. Any other id, any multi-view layout and any tag give null or 0. Binding
 * variable id 1 maps to the name "model", the one id ActivityInputBinding accepts.
 */
package androidx.databinding;

import android.view.View;

import com.solnelin.quantumprogrammingcompiler.R;
import com.solnelin.quantumprogrammingcompiler.databinding.ActivityInputBinding;

// The mapper that DataBindingUtil loads, written by hand in the form that the data-binding compiler gives
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.activity_input ? new ActivityInputBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return localId == 1 ? "model" : null;
    }
}
