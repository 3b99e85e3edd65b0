// Stand-in for Ericsson's Diameter RFC API stack: one TCP connection to a Diameter peer and its state.
package com.ericsson.pps.diameter.rfcapi.base;

import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

final class PeerConnection {
    private static final int MAX_MESSAGE = 1 << 24;

    final Socket socket;
    final boolean initiator;
    // The static route this connection serves, null for an unknown peer
    volatile DiameterConfig.Route route;
    volatile String peerHost;
    volatile boolean open;
    volatile boolean closed;
    volatile long lastReceived = System.currentTimeMillis();
    volatile boolean dwrOutstanding;
    volatile int dprCause = -1;
    volatile ScheduledFuture<?> watchdog;
    final CountDownLatch dpaReceived = new CountDownLatch(1);
    private OutputStream out;

    PeerConnection(Socket socket, boolean initiator, DiameterConfig.Route route) {
        this.socket = socket;
        this.initiator = initiator;
        this.route = route;
    }

    synchronized void write(DiameterMessage message) throws IOException {
        if (out == null) {
            out = socket.getOutputStream();
        }
        out.write(message.encode());
        out.flush();
    }

    /** Reads the next message; EOFException when the peer closed the connection. */
    DiameterMessage read(DataInputStream in) throws IOException, AvpDataException {
        int versionAndLength = in.readInt();
        int length = versionAndLength & 0xFFFFFF;
        if (versionAndLength >>> 24 != 1 || length < 20 || length > MAX_MESSAGE || length % 4 != 0) {
            throw new IOException(String.format("Bad Diameter header 0x%08x", versionAndLength));
        }
        byte[] bytes = new byte[length];
        ByteBuffer.wrap(bytes).putInt(versionAndLength);
        in.readFully(bytes, 4, length - 4);
        lastReceived = System.currentTimeMillis();
        return DiameterMessage.decode(bytes);
    }

    void close() {
        closed = true;
        ScheduledFuture<?> task = watchdog;
        if (task != null) {
            task.cancel(false);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String toString() {
        DiameterConfig.Route r = route;
        return r != null ? r.uri : (peerHost != null ? peerHost : "") + String.valueOf(socket.getRemoteSocketAddress());
    }
}
