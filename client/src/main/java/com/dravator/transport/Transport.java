package com.dravator.transport;

import com.dravator.jdbc.SQLStates;
import com.dravator.metrics.PerfCounter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The client half of the wire protocol: one TCP socket to the server, on which each message is
 * an Object[] of JDK values written with object streams, its first element naming the message.
 *
 * <pre>
 * LOGIN database user password        -> OK
 * EXEC sql properties                 -> QUERY_ID id, then COLUMNS names types nullable precision scale, or COUNT n
 * FETCH n                             -> ROWS rows end   (at most n rows; end is the end marker)
 * CLOSE                               -> OK
 * CANCEL queryId                      -> OK
 * any failure                         -> ERROR sqlState message errorCode
 * </pre>
 */
public class Transport implements Closeable {

    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private volatile PerfCounter bytesRecv;

    private Transport(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.out.flush();
        InputStream counting = new FilterInputStream(socket.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                count(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                count(n);
                return n;
            }
        };
        this.in = new ObjectInputStream(new BufferedInputStream(counting));
    }

    private void count(int n) {
        PerfCounter counter = bytesRecv;
        if (counter != null && n > 0) {
            counter.incValue(n);
        }
    }

    /** Connects and logs in; a refused login is the server's SQLException. */
    public static Transport open(String host, int port, String database, String user, String password)
            throws SQLException {
        Transport transport;
        try {
            transport = new Transport(new Socket(host, port));
        } catch (IOException e) {
            throw SQLStates.CONNECTION_FAILURE.cloneAndSpecify(host + ":" + port + ": " + e.getMessage());
        }
        try {
            transport.call("LOGIN", database, user, password);
        } catch (SQLException e) {
            transport.close();
            throw e;
        }
        return transport;
    }

    /** Counts the bytes received from now on in this counter. */
    public void setBytesRecvCounter(PerfCounter counter) {
        this.bytesRecv = counter;
    }

    public Object[] call(Object... request) throws SQLException {
        send(request);
        return receive();
    }

    public void send(Object... request) throws SQLException {
        try {
            synchronized (out) {
                out.writeObject(request);
                // Forget what was written, so that each message is sent whole and none is kept.
                out.reset();
                out.flush();
            }
        } catch (IOException e) {
            throw SQLStates.CONNECTION_FAILURE.cloneAndSpecify(e.getMessage());
        }
    }

    /** The next message; an ERROR message is thrown as the SQLException it describes. */
    public Object[] receive() throws SQLException {
        Object[] reply;
        try {
            reply = (Object[]) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw SQLStates.CONNECTION_FAILURE.cloneAndSpecify(e.getMessage());
        }
        if ("ERROR".equals(reply[0])) {
            throw new SQLException((String) reply[2], (String) reply[1], (Integer) reply[3]);
        }
        return reply;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing is left to release
        }
    }
}
