/*
 * Runs SocketRelay in a child JVM with a socket name and a mode, talking to it over
 * abstract-namespace Unix sockets from junixsocket. The child's stdout or stdin carries the
 * relayed bytes, its stderr a one-line status and its exit code the outcome. Read mode is checked
 * while the listener appears late; write mode is checked against a listener bound in advance.
 */
package com.example.ava.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import org.junit.Test;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SocketRelayTest {
    /**
     * Mixes newline-split text with bytes 0, 1, -128 and -1, so any line splitting or character
     * decoding in the relay would alter the output.
     */
    private static final byte[] DATA = {'o', 'n', 'e', '\n', 't', 'w', 'o', '\n', 0, 1, -128, -1};

    private static Process start(String... args) throws Exception {
        // Same JVM and classpath, so the child finds SocketRelay and junixsocket.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), SocketRelay.class.getName());
        builder.command().addAll(List.of(args));
        return builder.start();
    }

    private static AFUNIXServerSocket listen(String name) throws Exception {
        return AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.inAbstractNamespace(name));
    }

    private static String stderr(Process relay) throws Exception {
        // Blocks until the child closes stderr, normally when it exits.
        return new String(relay.getErrorStream().readAllBytes());
    }

    @Test(timeout = 20000)
    public void readRelaysSocketToStdoutAfterRetrying() throws Exception {
        Process relay = start("relay-test-read", "read");
        // The relay starts before anything listens, so its first connect attempts fail and it must
        // retry to pass.
        Thread.sleep(500);
        // Closing the peer ends the relay's input, letting its stdout reach end of stream.
        try (AFUNIXServerSocket server = listen("relay-test-read"); Socket peer = server.accept()) {
            peer.getOutputStream().write(DATA);
        }
        assertArrayEquals(DATA, relay.getInputStream().readAllBytes());
        assertEquals("OK\n", stderr(relay));
        assertEquals(0, relay.waitFor());
    }

    @Test(timeout = 20000)
    public void writeRelaysStdinToSocket() throws Exception {
        try (AFUNIXServerSocket server = listen("relay-test-write")) {
            Process relay = start("relay-test-write", "write");
            try (Socket peer = server.accept(); OutputStream stdin = relay.getOutputStream()) {
                stdin.write(DATA);
                // Without this close the relay never sees end of input and the peer read below
                // blocks.
                stdin.close();
                assertArrayEquals(DATA, peer.getInputStream().readAllBytes());
            }
            assertEquals("OK\n", stderr(relay));
            assertEquals(0, relay.waitFor());
        }
    }

    @Test
    public void usageErrorWithFewerThanTwoArguments() throws Exception {
        Process relay = start("relay-test-usage");
        assertEquals("ERR:usage <socket> <read|write>\n", stderr(relay));
        // Usage errors exit with 2; connect failure below exits with 1.
        assertEquals(2, relay.waitFor());
    }

    @Test
    public void connectFailsAfterAboutEightSecondsWhenNobodyListens() throws Exception {
        long begin = System.nanoTime();
        Process relay = start("relay-test-nobody", "read");
        String error = stderr(relay);
        assertEquals(1, relay.waitFor());
        assertTrue(error, error.startsWith("ERR:connect relay-test-nobody "));
        assertTrue(System.nanoTime() - begin > 7_000_000_000L);
    }
}
