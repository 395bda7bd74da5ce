/*
 * Relays raw bytes between standard streams and an Android local socket in the abstract namespace,
 * one direction per run. The first argument names the socket; a second argument of "write" copies
 * standard input to the socket, and any other value copies the socket to standard output.
 * Connecting is retried before any data moves. Status goes to standard error: "OK" once connected,
 * or an "ERR:" line with exit code 2 for bad usage and 1 for a failed connect or relay.
 */
package com.example.ava.relay;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SocketRelay {
    private static final int BUFFER_SIZE = 65536;
    /**
     * With the 100 ms delay, 80 attempts wait about 8 seconds before giving up.
     */
    private static final int CONNECT_ATTEMPTS = 80;
    private static final long CONNECT_DELAY_MS = 100L;

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("ERR:usage <socket> <read|write>");
            System.exit(2);
            return;
        }
        String socketName = args[0];
        boolean write = "write".equals(args[1]);
        LocalSocket socket = connect(socketName);
        if (socket == null) {
            System.exit(1);
            return;
        }
        // Printed and flushed only after a successful connect, so standard error signals readiness
        // before data flows.
        System.err.println("OK");
        System.err.flush();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            if (write) {
                InputStream input = System.in;
                OutputStream output = socket.getOutputStream();
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                    // Flushing each chunk forwards data immediately instead of waiting for a
                    // buffer to fill.
                    output.flush();
                }
            } else {
                InputStream input = socket.getInputStream();
                // Writes to descriptor 1 directly rather than through System.out.
                OutputStream output = new FileOutputStream(FileDescriptor.out);
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                    output.flush();
                }
            }
        } catch (Throwable exception) {
            System.err.println("ERR:relay " + exception.getMessage());
            System.exit(1);
        } finally {
            try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    private static LocalSocket connect(String socketName) {
        String lastError = "";
        for (int i = 0; i < CONNECT_ATTEMPTS; i++) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT));
                return socket;
            } catch (Throwable exception) {
                // Each attempt uses a fresh socket, so a failed one is closed first.
                try { socket.close(); } catch (Throwable ignored) {}
                lastError = String.valueOf(exception.getMessage());
                try {
                    Thread.sleep(CONNECT_DELAY_MS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying; the caller then gets null,
                    // as on exhaustion.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        System.err.println("ERR:connect " + socketName + " " + lastError);
        System.err.flush();
        return null;
    }
}
