/*
 * Client for a line-based protocol over a non-blocking NIO socket, where each line is a command
 * name, optionally followed directly by a JSON object. connect() starts a thread that runs
 * runConnection, which publishes its channel, selector and key in shared fields and loops on
 * select. That loop finishes the connect, reads into a growable buffer passed to processBuffer and
 * processLine, and drains the outgoing queue. dispatchMessage posts each command to its handler on
 * the render thread, or wraps it into incomingMessages when a local handler is set. sendMessage
 * only enqueues bytes; the loop asks for write readiness after each select round, and subclasses
 * hook onConnected, onPing and onError.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;

import app.net.JsonCallback;
import app.image.MessageParser;

import com.pelmelin.CardGameApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonIpServerConnector {
    public enum CONNECTION_STATUS {
        DISCONNECTED,
        CONNECTED,
        SLOW_CONNECTION
    }

    public enum USER_STATUS {
        NOT_CONFIRMED,
        CONFIRMED,
        AUTORIZED
    }

    /**
     * Reset to NOT_CONFIRMED by runConnection on a connection error and whenever its own
     * connection ends; GameServerConnector decides from it which queued commands may be sent.
     */
    public USER_STATUS userStatus;
    public CONNECTION_STATUS connectionStatus;
    /**
     * Read by runConnection when its thread starts. An empty host or a negative port means no
     * server is chosen, which hasSavedServer in GameServerConnector tests for.
     */
    public String host = "";
    public int port = -1;
    public boolean userMsgMode;
    /**
     * Local handlers are not called directly: dispatchMessage offers a {cmd, params} object to
     * incomingMessages for them instead, except when building that object fails.
     */
    private Map<String, JsonCallback> localHandlers = new HashMap<String, JsonCallback>();
    protected Map<String, JsonCallback> handlers = new HashMap<String, JsonCallback>();

    protected Selector selector = null;
    protected SocketChannel channel = null;
    protected SelectionKey selectionKey = null;

    /**
     * Written by sendMessage from any thread and drained by the connection thread; the head buffer
     * stays queued until all its bytes are written.
     */
    protected Queue<ByteBuffer> outgoingBuffers = new ConcurrentLinkedQueue<ByteBuffer>();
    public Queue<JSONObject> incomingMessages = new LinkedBlockingQueue<JSONObject>();

    /**
     * The read buffer starts at 20000 bytes and doubles whenever a single unfinished line fills
     * it: 20000, 40000 and so on up to 1280000, then 2000000 as the cap. A full buffer at the cap
     * throws BufferOverflowException and ends the connection.
     */
    public int maxBufferSize = 2000000;
    /**
     * Milliseconds per select. It also bounds how long a queued send waits, because OP_WRITE is
     * only requested after a select round returns.
     */
    public int selectTimeout = 200;
    protected Charset charset = Charset.forName("UTF-8");
    private String tag = "#g,nid#xjuuxfkrs";
    /**
     * Set to 5000 after a connection error and used by GameServerConnector as the delay of
     * deferred sends, which set it back to 0 after a send goes out.
     */
    protected int retryDelay = 0;
    /**
     * True from connect() until runConnection has opened its selector or has failed before that.
     * It covers the window in which isConnected() is still false although a connection thread is
     * starting.
     */
    private boolean connectPending = false;

    /**
     * Closing the selector wakes select in the connection thread; the loop condition then fails
     * and runConnection's finally resets the shared state. With the field already null, an
     * exception from that close is not reported through onError.
     */
    public void closeSelector() {
        try {
            if (selector != null)
                selector.close();

            selector = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when a selector is already open, or while an earlier connect has started its
     * thread but not yet opened its selector.
     */
    public boolean connect() {
        synchronized (this) {
            if (isConnected() || connectPending)
                return false;
            connectPending = true;
        }

        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    runConnection();
                }
            });

            thread.start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag when the thread cannot start, so a later connect() can try again.
            synchronized (this) {
                connectPending = false;
            }
            closeSelector();
            return false;
        }
    }

    /**
     * Runs on its own thread until the selector or channel fails or is closed. Every exit passes
     * through finally, which closes this run's own channel and selector. It marks the connection
     * down and discards both queues only while no newer connect() has taken over the shared
     * fields, so a disconnect() followed by connect() cannot have the old thread close the new
     * connection.
     */
    protected void runConnection() {
        ByteBuffer buffer = ByteBuffer.allocate(20000);
        SocketChannel ownChannel = null;
        Selector ownSelector = null;
        SelectionKey ownKey = null;

        // Drops data queued for an earlier connection so it is not sent to the new one.
        synchronized (outgoingBuffers) {
            outgoingBuffers.clear();
        }

        synchronized (incomingMessages) {
            incomingMessages.clear();
        }

        try {
            ownChannel = SocketChannel.open();
            channel = ownChannel;
            ownChannel.configureBlocking(false);

            // Returns at once on a non-blocking channel; completion is reported as OP_CONNECT and
            // handled in the loop.
            ownChannel.connect(new InetSocketAddress(host, port));
            ownSelector = Selector.open();
            selector = ownSelector;
            // Cleared only once the selector is published, so isConnected() takes over from here
            // in refusing a second connect().
            synchronized (this) {
                connectPending = false;
            }
            ownKey = ownChannel.register(ownSelector, SelectionKey.OP_CONNECT);
            selectionKey = ownKey;

            // select never returns a negative count, so the loop ends once closeSelector closes
            // the selector (or nulls the field, or a newer connect replaces it), or through an
            // exception.
            while (ownSelector.select(selectTimeout) >= 0 && selector == ownSelector && ownSelector.isOpen()) {
                Set<SelectionKey> selectedKeys = ownSelector.selectedKeys();
                Iterator<SelectionKey> iterator = selectedKeys.iterator();

                while (iterator.hasNext()) {
                    SelectionKey selectionKey = iterator.next();
                    iterator.remove();
                    // These locals shadow the fields of the same names; the only registered key is
                    // ownKey, so this channel is ownChannel.
                    SocketChannel channel = (SocketChannel) selectionKey.channel();
                    if (selectionKey.isConnectable()) {
                        try {
                            ownChannel.socket().setKeepAlive(true);
                        } catch (SocketException ignored) {
                        }

                        // A refused or unreachable server makes finishConnect throw, which ends
                        // the run through the error path.
                        if (channel.isConnectionPending()) {
                            channel.finishConnect();
                        }

                        // Anything sendMessage queued while the connect was pending (isConnected
                        // and selectionKey were already set) is discarded here.
                        synchronized (outgoingBuffers) {
                            outgoingBuffers.clear();
                        }
                        synchronized (incomingMessages) {
                            incomingMessages.clear();
                        }

                        selectionKey.interestOps(SelectionKey.OP_READ);

                        // In userMsgMode onConnected runs on this thread, so its message is queued
                        // at once; otherwise it is posted to the render thread because it touches
                        // screens and UI.
                        if (userMsgMode) {
                            onConnected();
                        } else {
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    onConnected();
                                }
                            });
                        }
                    }
                    if (selectionKey.isReadable()) {
                        int read;
                        // Reads until no more data is available now (0) or the server has closed
                        // (-1).
                        while ((read = channel.read(buffer)) > 0) {
                            processBuffer(buffer);

                            // processBuffer left only the unfinished tail, so a full buffer means
                            // a line longer than the buffer. put copies all capacity bytes,
                            // because the limit stays at capacity: a full 20000-byte buffer
                            // becomes a 40000-byte one at position 20000.
                            if ((buffer.position() == buffer.capacity()) && (buffer.capacity() < maxBufferSize)) {
                                buffer.position(0);
                                int new_size = buffer.capacity() * 2;
                                if (new_size > maxBufferSize) {
                                    new_size = maxBufferSize;
                                }
                                ByteBuffer buf = ByteBuffer.allocate(new_size);
                                buf.put(buffer);

                                buffer = buf;
                            } else if ((buffer.position() == buffer.capacity()) && (buffer.capacity() == maxBufferSize)) {
                                throw new BufferOverflowException();
                            }
                        }
                        // -1: the server closed the connection (the key would stay readable for
                        // ever); it ends as a connection error.
                        if (read < 0) {
                            throw new IOException("connection closed by the server");
                        }
                    }
                    // Writes head buffers until the socket takes no more bytes (write returns 0)
                    // or the queue is empty; a partly written buffer keeps its advanced position
                    // and is resumed in a later round.
                    if (selectionKey.isWritable()) {
                        if (!outgoingBuffers.isEmpty()) {
                            while (outgoingBuffers.peek() != null) {
                                ByteBuffer buf = outgoingBuffers.peek();
                                if (ownChannel.write(buf) == 0) {
                                    break;
                                }

                                if (buf.remaining() == 0) {
                                    synchronized (outgoingBuffers) {
                                        outgoingBuffers.poll();
                                    }
                                }
                            }
                        }

                        // Falls back to read interest once drained, so select does not return at
                        // once on an always-writable socket.
                        if (outgoingBuffers.isEmpty())
                            selectionKey.interestOps(SelectionKey.OP_READ);
                    }
                }

                // Checked after every round, timeouts included, which is how a message queued by
                // sendMessage gets written.
                if (!outgoingBuffers.isEmpty()) {
                    ownKey.interestOps(SelectionKey.OP_WRITE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A deliberate close (closeSelector already dropped this selector) is no error.
            if (selector == ownSelector) {
                retryDelay = 5000;
                userStatus = USER_STATUS.NOT_CONFIRMED;
                connectionStatus = CONNECTION_STATUS.DISCONNECTED;
                onError(ex);
            }
        } finally {
            // A null ownSelector means the run failed before publishing a selector, so the flag is
            // cleared here or connect() would refuse forever.
            if (ownSelector == null) {
                synchronized (this) {
                    connectPending = false;
                }
            }
            // Shared state is reset only while no newer connection has replaced this one.
            if (selector == ownSelector || selector == null) {
                userStatus = USER_STATUS.NOT_CONFIRMED;
                connectionStatus = CONNECTION_STATUS.DISCONNECTED;

                synchronized (outgoingBuffers) {
                    outgoingBuffers.clear();
                }
                synchronized (incomingMessages) {
                    incomingMessages.clear();
                }
            }
            // Only the shared fields that still hold this run's objects are cleared; a newer
            // connection keeps its own.
            if (selectionKey == ownKey) {
                selectionKey = null;
            }
            try {
                if (ownChannel != null) {
                    ownChannel.close();
                }
                if (ownSelector != null) {
                    ownSelector.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (channel == ownChannel) {
                channel = null;
            }
            if (selector == ownSelector) {
                selector = null;
            }
        }
    }

    /**
     * Dispatches every complete line in bytes 0..position and moves the unfinished tail, as raw
     * bytes, to position 0, so a UTF-8 character split between two reads stays whole. A read
     * whose complete part holds only newlines counts as a ping, while empty lines between
     * messages are skipped without calling onPing.
     */
    protected void processBuffer(ByteBuffer buffer) {
        // array() needs a heap buffer; runConnection only passes buffers from ByteBuffer.allocate.
        byte[] bytes = buffer.array();
        int length = buffer.position();

        // Finds the last newline. For bytes "ab\ncd" (position 5) lineEnd is 2: "ab\n" is decoded,
        // the 2-byte tail "cd" moves to the front and position becomes 2.
        int lineEnd = length - 1;
        while (lineEnd >= 0 && bytes[lineEnd] != '\n') {
            lineEnd--;
        }
        // No complete line yet; position is kept so the next read appends to it.
        if (lineEnd < 0) {
            return;
        }

        // Only the complete lines are decoded; the tail after the last newline keeps its bytes.
        String word = new String(bytes, 0, lineEnd + 1, charset);
        int tail = length - (lineEnd + 1);
        // arraycopy copes with overlapping source and target ranges within the same array.
        System.arraycopy(bytes, lineEnd + 1, bytes, 0, tail);
        buffer.position(tail);

        // split drops trailing empty strings, so "\n\n" gives an empty array: a ping.
        String[] strings = word.split("\n");
        if (strings.length == 0) {
            onPing();

            return;
        }

        // For "x\n\ny\n" split gives "x", "" and "y"; the empty middle string is skipped.
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].length() > 0) {

                processLine(strings[i]);
            }
        }
    }

    public boolean isConnected() {
        if (selector != null)
            return selector.isOpen();
        else
            return false;
    }

    /**
     * Called on the connection thread. The handler is looked up again inside the posted runnable,
     * so one removed in between is not called. A command without any handler is reported through
     * trackEvent as UNKNOWN_CMD with its params.
     */
    protected synchronized void dispatchMessage(final String cmd, final JSONObject object) {
        if (handlers.get(cmd) != null || getLocalHandlers().get(cmd) != null) {
            if (handlers.get(cmd) != null) {
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        if (handlers.get(cmd) != null) {
                            handlers.get(cmd).onResponse(cmd, object);
                        }
                    }
                });
            }

            if (getLocalHandlers().get(cmd) != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", cmd);
                    obj.put("params", object);
                    incomingMessages.offer(obj);
                } catch (JSONException e) {
                    // When the wrapper object cannot be built, the local handler is called
                    // directly on the connection thread instead.
                    getLocalHandlers().get(cmd).onResponse(cmd, object);
                    e.printStackTrace();
                }
            }
        } else {
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("cmd", cmd);
            params.put("parms", object.toString());

            ((CardGameApp) Gdx.app.getApplicationListener()).getMenuHandler().trackEvent("UNKNOWN_CMD", params);
        }
    }

    protected void processLine(String word) {
        // The command is everything before the first brace: "gd{...}" gives "gd". A line without a
        // brace is a bare command that gets an empty JSONObject.
        int firstBracketPosition = word.indexOf("{");
        JSONObject parsedJson = null;
        String command;

        if (firstBracketPosition != -1) {
            String jsonString = word.substring(firstBracketPosition);
            parsedJson = new MessageParser.ParsedObject(new MessageParser(jsonString));

            command = word.substring(0, firstBracketPosition);
        } else {
            command = word;
        }

        if (command != null) {
            if (parsedJson != null) {
                dispatchMessage(command, parsedJson);
            } else {
                dispatchMessage(command, new JSONObject());
            }
        }
    }


    protected void onConnected() {
    }

    protected void onPing() {
    }

    protected void onError(Exception ex) {
    }

    public synchronized void removeLocalHandler(String cmd) {
        getLocalHandlers().remove(cmd);
    }

    public synchronized void removeHandler(String cmd) {
        handlers.remove(cmd);
    }

    /**
     * Only enqueues; the message is dropped silently while not connected or before the key is
     * registered. The wire form is the command, the JSON right after it and a newline, such as
     * c{"pl":"android"} followed by a newline, or just the command and a newline when params is
     * null.
     */
    public void sendMessage(String cmd, JSONObject params) {
        if (!isConnected() || selectionKey == null) {
            return;
        }

        synchronized (outgoingBuffers) {
            try {
                String message;
                if (params == null) {
                    message = cmd + "\n";
                } else {
                    message = cmd + params.toString() + "\n";
                }

                outgoingBuffers.add(ByteBuffer.wrap(message.getBytes(charset)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendCommand(String cmd) {
        sendMessage(cmd, null);
    }

    /**
     * A null callback removes the entry instead of storing it; setHandler below does the same for
     * render-thread handlers.
     */
    public synchronized void setLocalHandler(String type, JsonCallback jCallback) {
        if (jCallback != null) {
            getLocalHandlers().put(type, jCallback);
        } else {
            removeLocalHandler(type);
        }
    }

    public synchronized void setHandler(String type, JsonCallback jCallback) {
        if (jCallback != null) {
            handlers.put(type, jCallback);
        } else {
            removeHandler(type);
        }
    }

    public Map<String, JsonCallback> getLocalHandlers() {
        return localHandlers;
    }

    public Map<String, JsonCallback> getHandlers() {
        return handlers;
    }
}
