// Stand-in for Glide's RequestOptions under its shrunk-build name; the options are Glide 4.8.0's.
package c.c.a.t;

import com.bumptech.glide.request.RequestOptions;

public class f_2 extends a_2<f_2> {

    /** circleCropTransform */
    public static f_2 K() {
        return new f_2().set(RequestOptions.circleCropTransform());
    }
}
