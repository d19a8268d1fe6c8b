// Stand-in for a date-time library's "now" (shrunk-build name): d() is now, a() its java.util.Date.
package g.a.a;

import java.util.Date;

public class b_2 {

    public static b_2 d() {
        return new b_2();
    }

    public Date a() {
        return new Date();
    }
}
