/*
 * A stand-in for Microsoft SQL Server, which can't run here: it speaks TDS 7.1 on a loopback port to
 * the real jTDS driver for what the app asks of it (login to one database with one user and
 * password, the batch that jTDS runs after login, prepared statements through sp_prepare and
 * sp_execute) and hands the SQL to an embedded H2 database that holds the schema file's tables.
 * It logs each login and each statement that it runs.
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=mssql.SqlServerStub \
 *     -Dexec.args="PORT DATABASE USER PASSWORD [SCHEMA_FILE]"
 */
package mssql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStub implements Runnable {
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // Latin1_General_CI_AS
    static final Pattern PARAM = Pattern.compile("@P(\\d+)");

    public final Connection db;
    final ServerSocket server;
    final String database, user, password;
    final Map<Integer, String> prepared = new HashMap<>();
    final AtomicInteger handles = new AtomicInteger();

    public SqlServerStub(int port, String database, String user, String password, String schema)
            throws IOException, SQLException {
        this.database = database;
        this.user = user;
        this.password = password;
        db = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer");
        db.createStatement().execute("runscript from '" + schema.replace("'", "''") + "'");
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this, "sql-server-stub");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException, SQLException {
        server.close();
        db.close();
    }

    public static void main(String[] args) throws Exception {
        SqlServerStub stub = new SqlServerStub(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args.length > 4 ? args[4] : "src/main/sql/kvtserver.sql");
        System.out.println("SQL Server stand-in on 127.0.0.1:" + stub.port() + ", database " + args[1]);
        Thread.currentThread().join();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (boolean loggedIn = false; ; ) {
                int type = in.readUnsignedByte();
                ByteBuffer msg = readMessage(in);
                Reply reply = new Reply();
                if (type == 0x10) {
                    loggedIn = login(msg, reply);
                } else if (!loggedIn) {
                    return;
                } else if (type == 0x01) {
                    batch(utf16(msg, msg.remaining()), reply);
                } else if (type == 0x03) {
                    rpc(msg, reply);
                } else {
                    return;
                }
                out.write(reply.packet());
                out.flush();
                if (!loggedIn) return;
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.out.println("connection dropped: " + e);
        }
    }

    /** Reads one request (all its packets; the first type byte already read), little-endian. */
    static ByteBuffer readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            int status = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            in.readFully(new byte[4]);
            byte[] body = new byte[length - 8];
            in.readFully(body);
            data.write(body);
            if ((status & 0x01) != 0) break;
            in.readUnsignedByte();
        }
        return ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String utf16(ByteBuffer b, int bytes) {
        byte[] chars = new byte[bytes];
        b.get(chars);
        return new String(chars, StandardCharsets.UTF_16LE);
    }

    /** A LOGIN7 field: its offset and length (in characters) stand at pos of the fixed part. */
    static byte[] field(ByteBuffer login, int pos) {
        int offset = login.getShort(pos) & 0xFFFF, chars = login.getShort(pos + 2) & 0xFFFF;
        byte[] bytes = new byte[chars * 2];
        login.position(offset);
        login.get(bytes);
        return bytes;
    }

    boolean login(ByteBuffer msg, Reply reply) {
        String who = new String(field(msg, 40), StandardCharsets.UTF_16LE);
        byte[] pw = field(msg, 44);
        for (int i = 0; i < pw.length; i++) {
            int b = (pw[i] ^ 0xA5) & 0xFF;
            pw[i] = (byte) ((b >> 4) | (b << 4));
        }
        String db = new String(field(msg, 68), StandardCharsets.UTF_16LE);
        System.out.println("login: user '" + who + "', database '" + db + "'");
        if (!db.isEmpty() && !db.equals(database)) {
            reply.error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
        } else if (!who.equals(user) || !new String(pw, StandardCharsets.UTF_16LE).equals(password)) {
            reply.error(18456, 14, "Login failed for user '" + who + "'.");
        } else {
            reply.envChange(1, database);
            reply.collation();
            reply.loginAck();
            reply.done(0xFD, 0, 0);
            return true;
        }
        reply.done(0xFD, 0x02, 0);
        return false;
    }

    /** The batch that jTDS runs right after login: its one query answers as SQL Server does. */
    void batch(String sql, Reply reply) {
        System.out.println("batch: " + sql.replaceAll("\\s+", " "));
        // Only this one batch gets an answer; SQL Server would run any batch, but here every other
        // batch is refused with error 2812.
        if (sql.trim().toUpperCase().startsWith("SELECT @@MAX_PRECISION")) {
            reply.tinyintResult(38);
            reply.done(0xFD, 0x10, 1);
        } else {
            reply.error(2812, 16, "The stand-in runs prepared statements only.");
            reply.done(0xFD, 0x02, 0);
        }
    }

    void rpc(ByteBuffer msg, Reply reply) {
        int nameLength = msg.getShort() & 0xFFFF;
        int proc = nameLength == 0xFFFF ? msg.getShort() : -1;
        msg.getShort(); // option flags
        List<Object> params = new ArrayList<>();
        while (msg.hasRemaining()) {
            msg.position(msg.position() + 1 + 2 * (msg.get(msg.position()) & 0xFF)); // name
            msg.get(); // status
            params.add(value(msg));
        }
        if (proc == 11) { // sp_prepare: handle OUT, parameter list, SQL, options
            int handle = handles.incrementAndGet();
            synchronized (prepared) {
                prepared.put(handle, (String) params.get(2));
            }
            reply.returnHandle(handle);
            reply.done(0xFE, 0, 0);
        } else if (proc == 12) { // sp_execute: handle, then the values of @P0, @P1, ...
            String sql;
            synchronized (prepared) {
                sql = prepared.get((Integer) params.get(0));
            }
            execute(sql, params.subList(1, params.size()), reply);
        } else {
            reply.error(2812, 16, "Could not find stored procedure " + proc + ".");
            reply.done(0xFE, 0x02, 0);
        }
    }

    /** A parameter's value: int (INTN), float (FLTN) or nvarchar, as jTDS sends them. */
    static Object value(ByteBuffer msg) {
        int type = msg.get() & 0xFF;
        if (type == 0x26 || type == 0x6D) {
            msg.get(); // max length
            int length = msg.get();
            if (length == 0) return null;
            return type == 0x6D ? (Object) msg.getDouble() : (Object) msg.getInt(); // setDouble, setInt
        }
        if (type == 0xE7) {
            msg.getShort(); // max length
            msg.position(msg.position() + 5); // collation
            int length = msg.getShort() & 0xFFFF;
            return length == 0xFFFF ? null : utf16(msg, length);
        }
        throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type) + " is not served");
    }

    void execute(String sql, List<Object> values, Reply reply) {
        Matcher m = PARAM.matcher(sql);
        List<Object> bound = new ArrayList<>();
        while (m.find()) bound.add(values.get(Integer.parseInt(m.group(1))));
        System.out.println("execute: " + sql + " " + bound);
        try {
            int count;
            synchronized (db) {
                // The SQL runs on H2 in its SQL Server mode, so T-SQL that H2 does not accept
                // fails here even where SQL Server would run it.
                try (PreparedStatement st = db.prepareStatement(m.replaceAll("?"))) {
                    for (int i = 0; i < bound.size(); i++) st.setObject(i + 1, bound.get(i));
                    count = st.executeUpdate();
                }
            }
            reply.done(0xFF, 0x11, count); // DONEINPROC carries the row count
            reply.done(0xFE, 0, 0);
        } catch (SQLException e) {
            System.out.println("error: " + e.getMessage());
            // Each H2 failure is reported as 208 or 50000, not as the error number SQL Server
            // itself would give for it.
            reply.error(e.getErrorCode() == 42102 || e.getErrorCode() == 42104 ? 208 : 50000, 16, e.getMessage());
            reply.done(0xFE, 0x02, 0);
        }
    }

    /** The tokens of one reply, sent as one packet of type 0x04. */
    static class Reply {
        final ByteArrayOutputStream tokens = new ByteArrayOutputStream();

        void bytes(int... values) {
            for (int v : values) tokens.write(v);
        }

        void u16(int v) {
            bytes(v & 0xFF, (v >> 8) & 0xFF);
        }

        void u32(int v) {
            u16(v);
            u16(v >>> 16);
        }

        void text(String s) {
            tokens.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        void envChange(int type, String value) {
            bytes(0xE3);
            u16(3 + 2 * value.length());
            bytes(type, value.length());
            text(value);
            bytes(0);
        }

        void collation() {
            bytes(0xE3);
            u16(8);
            bytes(7, 5);
            tokens.writeBytes(COLLATION);
            bytes(0);
        }

        void loginAck() {
            String name = "Microsoft SQL Server";
            bytes(0xAD);
            u16(10 + 2 * name.length());
            // Every login gets the same fixed version and server name, whatever the client asked
            // for.
            bytes(1, 0x71, 0x00, 0x00, 0x01, name.length());
            text(name);
            bytes(8, 0, 0, 0);
        }

        void error(int number, int severity, String message) {
            bytes(0xAA);
            u16(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 1 + 2);
            u32(number);
            bytes(1, severity);
            u16(message.length());
            text(message);
            bytes(0, 0);
            u16(1);
        }

        void tinyintResult(int value) {
            bytes(0x81);
            u16(1);
            u16(0); // user type
            u16(0); // flags
            bytes(0x30, 0); // tinyint, no name
            bytes(0xD1, value);
        }

        void returnHandle(int handle) {
            bytes(0xAC);
            u16(0); // ordinal
            bytes(7);
            text("@handle");
            bytes(1, 0, 0, 0, 0); // output parameter, user type, flags
            bytes(0x26, 4, 4);
            u32(handle);
        }

        void done(int token, int status, int count) {
            bytes(token);
            u16(status);
            u16(0);
            u32(count);
        }

        /**
         * The whole reply goes out as one packet whatever its size, where SQL Server splits a
         * reply at the packet size agreed at login.
         */
        byte[] packet() {
            int length = 8 + tokens.size();
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.writeBytes(new byte[] {0x04, 0x01, (byte) (length >> 8), (byte) length, 0, 0, 1, 0});
            p.writeBytes(tokens.toByteArray());
            return p.toByteArray();
        }
    }
}
