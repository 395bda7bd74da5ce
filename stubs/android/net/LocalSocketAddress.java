// Stand-in for the device's android.net.LocalSocketAddress.
package android.net;

public class LocalSocketAddress {
    public enum Namespace { ABSTRACT }

    private final String name;

    /**
     * The namespace is dropped here; Android keeps it.
     */
    public LocalSocketAddress(String name, Namespace namespace) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
