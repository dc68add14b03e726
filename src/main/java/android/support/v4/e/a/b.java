/*
 * Keeps a fixed set of shared instances of b. Each one is built from a power-of-two integer and a
 * null text, and wraps whatever object a_2.a.a builds from those two arguments. Other values can
 * be made through the public constructor.
 */
package android.support.v4.e.a;

public class b {
    /**
     * The 22 constants a through v double each time, from 1 for a up to 2097152 for v, which is
     * 2^0 through 2^21.
     */
    public static final b a = new b(1, null);
    public static final b b = new b(2, null);
    public static final b c = new b(4, null);
    public static final b d = new b(8, null);
    public static final b e = new b(16, null);
    public static final b f = new b(32, null);
    public static final b g = new b(64, null);
    public static final b h = new b(128, null);
    public static final b i = new b(256, null);
    public static final b j = new b(512, null);
    public static final b k = new b(1024, null);
    public static final b l = new b(2048, null);
    public static final b m = new b(4096, null);
    public static final b n = new b(8192, null);
    public static final b o = new b(16384, null);
    public static final b p = new b(32768, null);
    public static final b q = new b(65536, null);
    public static final b r = new b(131072, null);
    public static final b s = new b(262144, null);
    public static final b t = new b(524288, null);
    public static final b u = new b(1048576, null);
    public static final b v = new b(2097152, null);
    final Object w;

    public b(int i, CharSequence charSequence) {
        this(a_2.a.a(i, charSequence));
    }

    /**
     * Only stores the built object in w, and every public construction passes through here.
     */
    private b(Object obj) {
        this.w = obj;
    }
}
