// Stand-in for the Google Maps Android API (needs Google Play services, absent here): UI flags (obfuscated names).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean a;
    boolean b;
    boolean c;
    boolean d;

    UiSettings() {
    }

    public void a(boolean enabled) {
        a = enabled;
    }

    public void b(boolean enabled) {
        b = enabled;
    }

    public void c(boolean enabled) {
        c = enabled;
    }

    public void d(boolean enabled) {
        d = enabled;
    }
}
