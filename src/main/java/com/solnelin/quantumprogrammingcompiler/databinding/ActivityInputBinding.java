/*
 * Binds a CodeModel to a layout whose root view is the CodeEditor itself. Setting variable 1
 * stores the model, and the next rebind pushes its code and language into the editor. Dirty flags
 * record what changed, bit 0x1 for the model and bit 0x2 for a full invalidation; they are read
 * and cleared under the object lock.
 */
package com.solnelin.quantumprogrammingcompiler.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.ahmadaghazadeh.editor.widget.CodeEditor;
import com.solnelin.quantumprogrammingcompiler.CodeModel;

// Binding of layout/activity_input, written by hand in the form that the data-binding compiler gives
public class ActivityInputBinding extends ViewDataBinding {

    @NonNull
    public final CodeEditor editor;
    @Nullable
    private CodeModel mModel;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityInputBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The layout's root must be a CodeEditor, or this cast throws ClassCastException.
        this.editor = (CodeEditor) root;
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, so a pending 0x1 is dropped; 0x2 alone still passes the 0x3
            // mask in executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id returns false and leaves the model unchanged.
        if (variableId != 1) // BR.model
            return false;
        mModel = (CodeModel) variable;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With no model set, nothing is written, and the flags are still cleared, so the editor
        // keeps its text.
        if ((dirtyFlags & 0x3L) != 0 && mModel != null) {
            editor.setText(mModel.getCode(), 1);
            editor.setLanguage(mModel.getLang());
        }
    }
}
