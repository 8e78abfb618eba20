// Stand-in for androidx.appcompat.app.AppCompatDialogFragment (AndroidX AppCompat library).
package androidx.appcompat.app;

import androidx.fragment.app.DialogFragment;

public class AppCompatDialogFragment extends DialogFragment {
}
