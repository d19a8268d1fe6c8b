// Stand-in for Glide's entry point (Glide.with) under its shrunk-build name: hands on to Glide 4.8.0,
// whose request manager follows the given screen's lifecycle.
package c.c.a;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class e_2 {

    private static final e_2 INSTANCE = new e_2();

    private e_2() {
    }

    public static m a(Activity activity) {
        return new m(INSTANCE, Glide.with(activity), activity);
    }

    public static m a(Fragment fragment) {
        return new m(INSTANCE, Glide.with(fragment), fragment.getContext());
    }

    public static m e(Context context) {
        return new m(INSTANCE, Glide.with(context), context);
    }
}
