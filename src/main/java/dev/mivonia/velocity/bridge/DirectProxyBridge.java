/*
 * Accepts clients on a non-blocking server channel and pairs each with a non-blocking backend
 * connection. A PROXY v2 header built from the client's remote and local addresses is queued ahead
 * of the client's bytes. Each pair is a Tunnel attached to both of its selection keys: eventLoop
 * dispatches ready keys to Tunnel.handle, which moves bytes through two fixed buffers and
 * recomputes interest ops. The constructor binds immediately, start() launches the worker, and
 * close() stops the loop and closes every tunnel.
 */
package dev.mivonia.velocity.bridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Single-thread TCP forwarder that prefixes every client connection with a PROXY v2 header.
 * Uses non-blocking NIO (one selector thread handles all connections) with non-blocking
 * backend connects that are closed if they don't complete within the connect timeout.
 */
public final class DirectProxyBridge implements AutoCloseable {
    /**
     * Per-direction buffer. It also limits how far one side can read ahead of the other before
     * reading pauses.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long DEFAULT_CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Bounds how late a stalled connect can be noticed after its deadline, roughly 250 ms.
     */
    private static final long SELECT_TIMEOUT_WHEN_CONNECTING_MS = 250;

    private final InetSocketAddress boundAddress;
    private final InetSocketAddress targetAddress;
    private final long connectTimeoutNanos;
    private final Logger logger;

    private final ServerSocketChannel serverChannel;
    private final Selector selector;
    /**
     * A concurrent set because activeConnections() reads its size from other threads while the
     * worker adds and removes tunnels.
     */
    private final Set<Tunnel> tunnels = ConcurrentHashMap.newKeySet();
    /**
     * Set once by close(); the worker checks it after every select.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Thread worker;

    public DirectProxyBridge(InetSocketAddress bindAddress, InetSocketAddress targetAddress, Logger logger)
            throws IOException {
        this(bindAddress, targetAddress, DEFAULT_CONNECT_TIMEOUT_MS, logger);
    }

    /** Allows a custom backend connect timeout (at least 100 ms). */
    DirectProxyBridge(InetSocketAddress bindAddress, InetSocketAddress targetAddress, long connectTimeoutMs,
                      Logger logger) throws IOException {
        Objects.requireNonNull(bindAddress, "bindAddress");
        this.targetAddress = Objects.requireNonNull(targetAddress, "targetAddress");
        // A requested 50 ms is clamped to 100 ms; the default of 3,000 ms becomes 3,000,000,000
        // ns.
        this.connectTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(100L, connectTimeoutMs));
        this.logger = Objects.requireNonNull(logger, "logger");

        ServerSocketChannel server = null;
        Selector sel = null;
        try {
            server = ServerSocketChannel.open();
            // Allows rebinding an address whose old connections linger in TIME_WAIT, for example
            // when a reload restarts the bridge on the same port.
            server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            server.bind(bindAddress);
            // Must happen before register, which rejects channels in blocking mode.
            server.configureBlocking(false);

            sel = Selector.open();
            server.register(sel, SelectionKey.OP_ACCEPT);

            this.serverChannel = server;
            this.selector = sel;
            // Read back from the channel so that a bind to port 0 reports the port actually
            // assigned.
            this.boundAddress = (InetSocketAddress) server.getLocalAddress();
        } catch (IOException | RuntimeException e) {
            closeQuietly(sel);
            closeQuietly(server);
            throw e;
        }

        this.worker = new Thread(this::eventLoop, "mivonia-direct-bridge");
        // Daemon, so the worker never keeps the JVM alive.
        this.worker.setDaemon(true);
    }

    /**
     * Does nothing after close(). A second call throws IllegalThreadStateException from
     * Thread.start.
     */
    public void start() {
        if (!closed.get()) {
            worker.start();
        }
    }

    public InetSocketAddress boundAddress() {
        return boundAddress;
    }

    public InetSocketAddress targetAddress() {
        return targetAddress;
    }

    public int port() {
        return boundAddress.getPort();
    }

    public int activeConnections() {
        return tunnels.size();
    }

    @Override
    public void close() {
        // Only the first caller proceeds. wakeup unblocks select so the worker sees closed, and
        // the join of up to 2 s lets it exit before cleanupAll runs here. When called on the
        // worker itself there is no join, and cleanupAll runs again in the loop's finally, which
        // is harmless because every close involved is idempotent.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        selector.wakeup();
        if (worker.isAlive() && Thread.currentThread() != worker) {
            try {
                worker.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        cleanupAll();
    }

    /**
     * Loops through select, dispatch and connect expiry until closed. The check right after select
     * catches a wakeup from close(). An IOException from select ends the loop, and the finally
     * closes everything either way.
     */
    private void eventLoop() {
        try {
            while (!closed.get()) {
                // Bounded select while any tunnel is still connecting, so stalled backend
                // connects get expired even when no socket becomes ready.
                boolean hasConnecting = hasConnectingTunnels();
                // hasConnecting is taken before select and reused afterwards. A tunnel that starts
                // connecting during this pass is therefore expired no earlier than the next pass.
                if (hasConnecting) {
                    selector.select(SELECT_TIMEOUT_WHEN_CONNECTING_MS);
                } else {
                    selector.select();
                }
                if (closed.get()) {
                    return;
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Removed by hand because the selector never clears its selected set; a key
                    // left there would be processed again.
                    it.remove();
                    // Skips keys that an earlier tunnel close in this pass has cancelled.
                    if (!key.isValid()) {
                        continue;
                    }
                    try {
                        if (key.isAcceptable()) {
                            acceptClient();
                            continue;
                        }
                        Tunnel tunnel = (Tunnel) key.attachment();
                        if (tunnel != null) {
                            tunnel.handle(key);
                        }
                    } catch (CancelledKeyException ignored) {
                        // Tunnel was closed by a previous key in this iteration.
                    } catch (Exception e) {
                        // Any other failure closes only the tunnel it belongs to. The accept key
                        // has no attachment, so its failure is logged and the loop continues.
                        if (key.attachment() instanceof Tunnel tunnel) {
                            tunnel.close();
                        } else {
                            logger.warn("Direct bridge error: {}", e.getMessage());
                        }
                    }
                }
                if (hasConnecting) {
                    expireStalledConnects();
                }
            }
        } catch (IOException e) {
            if (!closed.get()) {
                logger.error("Direct bridge event loop stopped unexpectedly", e);
            }
        } finally {
            cleanupAll();
        }
    }

    /**
     * Accepts until accept() returns null, so one readiness event handles a burst of clients. An
     * accept error stops draining for this event only; the server key stays registered, and later
     * selects pick up the remaining clients.
     */
    private void acceptClient() {
        // Drain the accept queue.
        while (!closed.get()) {
            SocketChannel client;
            try {
                client = serverChannel.accept();
            } catch (IOException e) {
                // Either transient or the channel was closed (when bridge shuts down).
                if (!closed.get()) {
                    logger.warn("Direct bridge accept failed: {}", e.getMessage());
                }
                return;
            }
            if (client == null) {
                return;
            }
            openTunnel(client);
        }
    }

    /**
     * Builds the tunnel for one accepted client, encoding the header before any backend I/O. The
     * connect deadline is the current time plus the connect timeout. Any failure closes both
     * sockets.
     */
    private void openTunnel(SocketChannel client) {
        SocketChannel backend = null;
        try {
            client.configureBlocking(false);
            client.setOption(StandardSocketOptions.TCP_NODELAY, true);

            InetSocketAddress remote = (InetSocketAddress) client.getRemoteAddress();
            InetSocketAddress local = (InetSocketAddress) client.getLocalAddress();
            byte[] proxyHeader = ProxyProtocolV2.encode(remote, local);

            backend = SocketChannel.open();
            backend.configureBlocking(false);
            backend.setOption(StandardSocketOptions.TCP_NODELAY, true);
            // true only if the connection completed at once; false means OP_CONNECT will report
            // completion later.
            boolean connected = backend.connect(targetAddress);

            Tunnel tunnel = new Tunnel(client, backend, proxyHeader, !connected,
                    System.nanoTime() + connectTimeoutNanos);
            tunnels.add(tunnel);
            tunnel.register();
        } catch (IOException | RuntimeException e) {
            logger.debug("Direct bridge failed to open tunnel to {}: {}", targetAddress, e.getMessage());
            closeQuietly(client);
            closeQuietly(backend);
        }
    }

    /**
     * A linear scan on every loop pass, so its cost grows with the number of open tunnels.
     */
    private boolean hasConnectingTunnels() {
        for (Tunnel tunnel : tunnels) {
            if (tunnel.connecting) {
                return true;
            }
        }
        return false;
    }

    private void expireStalledConnects() {
        long now = System.nanoTime();
        for (Tunnel tunnel : tunnels) {
            // Subtracting before comparing keeps the test correct even if nanoTime wraps. Example:
            // deadline 1,000 and now 1,250 give 250 >= 0, so the tunnel is closed.
            if (tunnel.connecting && (now - tunnel.connectDeadlineNanos) >= 0) {
                tunnel.close();
            }
        }
    }

    private void cleanupAll() {
        // tunnel.close() removes entries during this loop, which the weakly consistent iterator of
        // a concurrent key set tolerates.
        for (Tunnel tunnel : tunnels) {
            tunnel.close();
        }
        closeQuietly(serverChannel);
        closeQuietly(selector);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // Best-effort cleanup.
            }
        }
    }

    /** Mutable per-connection state. */
    private final class Tunnel {
        final SocketChannel client;
        final SocketChannel backend;
        /**
         * toBackend carries the header and then client bytes; toClient carries backend bytes.
         * Between calls both stay in read mode: position marks the next unsent byte and limit the
         * end of buffered data.
         */
        final ByteBuffer toBackend;
        final ByteBuffer toClient;
        final long connectDeadlineNanos;

        /**
         * Both keys carry this tunnel as their attachment; they are null until register().
         */
        SelectionKey clientKey;
        SelectionKey backendKey;

        /**
         * connecting stays true until finishConnect succeeds. The EOF flags record that a read
         * returned -1. The shutdown flags record a half-close already sent. closed turns handle()
         * and close() into no-ops.
         */
        boolean connecting;
        boolean clientEof;
        boolean backendEof;
        boolean clientOutputShutdown;
        boolean backendOutputShutdown;
        boolean closed;

        Tunnel(SocketChannel client, SocketChannel backend, byte[] proxyHeader,
                boolean connecting, long connectDeadlineNanos) {
            this.client = client;
            this.backend = backend;
            this.connecting = connecting;
            this.connectDeadlineNanos = connectDeadlineNanos;
            this.toBackend = ByteBuffer.allocate(BUFFER_SIZE);
            // The header goes in first so it reaches the backend before any client byte. A header
            // larger than BUFFER_SIZE would throw BufferOverflowException, which openTunnel
            // catches.
            this.toBackend.put(proxyHeader);
            this.toBackend.flip();
            this.toClient = ByteBuffer.allocate(BUFFER_SIZE);
            // Flipping the empty buffer puts it in read mode with nothing remaining, matching
            // toBackend.
            this.toClient.flip();
        }

        /**
         * While connecting, the client key has no interest, so no client bytes are read; the
         * backend waits for OP_CONNECT. Once connected, the backend also asks for OP_WRITE so the
         * queued header is flushed on the first pass.
         */
        void register() throws IOException {
            if (connecting) {
                clientKey = client.register(selector, 0, this);
                backendKey = backend.register(selector, SelectionKey.OP_CONNECT, this);
            } else {
                clientKey = client.register(selector, SelectionKey.OP_READ, this);
                backendKey = backend.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
            }
        }

        /**
         * Handles one ready key. A completed backend connect flushes the queued header and
         * switches the tunnel to data interests. Otherwise, bytes read from one socket are flushed
         * straight to the other, pending output is flushed when a socket is writable, and
         * interests are recomputed. Any IOException, including a refused connect reported by
         * finishConnect, closes the whole tunnel.
         */
        void handle(SelectionKey key) {
            if (closed) {
                return;
            }
            try {
                if (key == backendKey && key.isConnectable()) {
                    if (!backend.finishConnect()) {
                        // false means the connect is still pending, so the tunnel keeps waiting
                        // for OP_CONNECT.
                        return;
                    }
                    connecting = false;
                    flush(backend, toBackend);
                    updateInterests();
                    return;
                }

                if (key == clientKey) {
                    if (key.isReadable()) {
                        if (readInto(client, toBackend)) {
                            clientEof = true;
                        }
                        // Until the backend connects, the bytes stay buffered behind the header.
                        if (!connecting) {
                            flush(backend, toBackend);
                        }
                    }
                    // The read or flush above may have closed the tunnel or cancelled the key.
                    // isWritable would throw on a cancelled key, so both are rechecked first.
                    if (!closed && key.isValid() && key.isWritable()) {
                        flush(client, toClient);
                    }
                } else if (key == backendKey) {
                    if (key.isReadable()) {
                        if (readInto(backend, toClient)) {
                            backendEof = true;
                        }
                        flush(client, toClient);
                    }
                    if (!closed && key.isValid() && key.isWritable()) {
                        flush(backend, toBackend);
                    }
                }

                if (!closed) {
                    updateInterests();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Reads available bytes from {@code src} into {@code buf}; returns true on EOF. */
        private boolean readInto(SocketChannel src, ByteBuffer buf) throws IOException {
            // buf is in flip-mode (read pointer at position, write at limit). compact()
            // shifts unread bytes to the front so we can append more.
            buf.compact();
            int read;
            try {
                read = src.read(buf);
            } finally {
                // The finally restores read mode even when read throws, so the buffer is never
                // left in write mode.
                buf.flip();
            }
            // Only -1 counts as EOF. A read of 0 just means no data was available.
            return read < 0;
        }

        /**
         * Writes until the buffer drains or the socket accepts nothing more. Leftover bytes stay
         * in buf, and updateInterests requests OP_WRITE to finish them.
         */
        private void flush(SocketChannel dst, ByteBuffer buf) throws IOException {
            while (buf.hasRemaining()) {
                int written = dst.write(buf);
                if (written <= 0) {
                    break;
                }
            }
        }

        /**
         * Recomputes both interest sets from buffer and EOF state. A side stops being read while
         * its destination buffer is full or after its EOF. This gives backpressure: a slow client
         * fills toClient, which pauses backend reads.
         */
        private void updateInterests() throws IOException {
            if (closed || connecting) {
                return;
            }

            // When we've seen EOF on the inbound side and the buffer it fed has drained
            // fully to the outbound socket, half-close the outbound write side so the peer
            // sees a clean TCP EOF.
            if (clientEof && !toBackend.hasRemaining() && !backendOutputShutdown) {
                backend.shutdownOutput();
                backendOutputShutdown = true;
            }
            if (backendEof && !toClient.hasRemaining() && !clientOutputShutdown) {
                client.shutdownOutput();
                clientOutputShutdown = true;
            }
            // Once both directions are half-closed, nothing is left to carry, so the tunnel
            // closes.
            if (clientOutputShutdown && backendOutputShutdown) {
                close();
                return;
            }

            int clientOps = 0;
            // remaining() < capacity() means there is free space. With all 16,384 bytes pending,
            // OP_READ is dropped until some are written.
            if (!clientEof && toBackend.remaining() < toBackend.capacity()) {
                clientOps |= SelectionKey.OP_READ;
            }
            if (toClient.hasRemaining()) {
                clientOps |= SelectionKey.OP_WRITE;
            }

            int backendOps = 0;
            if (!backendEof && toClient.remaining() < toClient.capacity()) {
                backendOps |= SelectionKey.OP_READ;
            }
            if (toBackend.hasRemaining()) {
                backendOps |= SelectionKey.OP_WRITE;
            }

            // A key may already be cancelled, and interestOps on an invalid key would throw.
            if (clientKey != null && clientKey.isValid()) {
                clientKey.interestOps(clientOps);
            }
            if (backendKey != null && backendKey.isValid()) {
                backendKey.interestOps(backendOps);
            }
        }

        /**
         * Removes itself from tunnels so activeConnections() drops, cancels both keys, then closes
         * both channels. Any bytes still buffered are discarded.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            tunnels.remove(this);
            if (clientKey != null) {
                clientKey.cancel();
            }
            if (backendKey != null) {
                backendKey.cancel();
            }
            DirectProxyBridge.closeQuietly(client);
            DirectProxyBridge.closeQuietly(backend);
        }
    }
}
