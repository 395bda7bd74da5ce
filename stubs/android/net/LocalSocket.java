// Stand-in for the device's android.net.LocalSocket, handing the abstract-namespace socket on to junixsocket.
package android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class LocalSocket {
    private AFUNIXSocket socket;

    public void connect(LocalSocketAddress endpoint) throws IOException {
        // Always uses the abstract namespace, whereas Android connects in the address's own
        // namespace.
        socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.inAbstractNamespace(endpoint.getName()));
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }
}
