// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity library): the activity-result registry.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class ComponentActivity extends Activity {
    private static final int FIRST_REGISTRY_CODE = 0x7fff0000;
    private final SparseArray<ResultTarget<?>> mTargets = new SparseArray<>();

    private static final class ResultTarget<O> {
        final ActivityResultContract<?, O> contract;
        final ActivityResultCallback<O> callback;

        ResultTarget(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void dispatch(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(final ActivityResultContract<I, O> contract,
            ActivityResultCallback<O> callback) {
        // Here request codes run in registration order from a fixed base. AndroidX picks them at
        // random and throws when registering after the activity has started.
        final int requestCode = FIRST_REGISTRY_CODE + mTargets.size();
        mTargets.put(requestCode, new ResultTarget<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultTarget<?> target = mTargets.get(requestCode);
        if (target != null) {
            target.dispatch(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
