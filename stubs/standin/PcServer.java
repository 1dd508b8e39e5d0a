/*
 * Serves phones on 127.0.0.1. start opens the socket and gives each accepted connection its own
 * Session thread, and stop closes them all. A Session first checks a login against the user and
 * password and sends keys. After that it reads encrypted requests, each carrying a 4-byte key that
 * must match, a checksum and a length, and answers each with one encrypted reply carrying a fresh
 * key. answer sends each request, by its first word, to the Desktop, the frame encoder, sh -c
 * commands or the paged file listing held in rows, shown and first.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import crypto.Checksum;
import crypto.Cipher;
import crypto.Encryptor;

/**
 * A stand-in for the PC server, NOT the real PC server: a plain replacement that speaks the
 * protocol the way src/main/java/Connection.java does, so that the phone's code can run
 * against something. It listens on 127.0.0.1 only, draws its own desktop
 * (Desktop), runs E commands with sh -c in its folder and serves that folder to the file
 * manager. Besides the phone's requests it knows three of its own, used by /r/c.c:
 * "L" (process list as a //@List: message), "Q" (asks a prompt) and "N text" (attention).
 *
 * java -cp app.jar:stubs.jar standin.PcServer port user password folder   (port 0 = any)
 */
public class PcServer {
    private static final int PAGE = 10;
    private static final byte[] NOTHING = new byte[0];

    private final String user, password;
    private final File folder;
    private final Desktop desktop = new Desktop();
    private final SecureRandom random = new SecureRandom();
    private final List<Socket> sockets = new ArrayList<Socket>();
    /** The requests received but empty polls, oldest first, as "type text" (type 1: refresh). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final int port;
    private ServerSocket server;

    public PcServer(int port, String user, String password, File folder) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: standin.PcServer <port> <user> <password> <folder>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args[3]);
        dir.mkdirs();
        PcServer s = new PcServer(Integer.parseInt(args[0]), args[1], args[2], dir);
        s.start();
        System.out.println("listening " + s.getPort());
        new CountDownLatch(1).await();
    }

    /** Opens the port and accepts phones on a background thread. */
    public synchronized void start() throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            sockets.clear();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        new Session(s).serve();
                    }
                }, "standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One phone's stream: handshakes and strictly one reply per request. */
    private class Session {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private final Cipher cipher = new Cipher();
        private byte[] sessionKey;
        private boolean asked;
        private String uploadName;
        private int vx, vy, vw, vh, iw, ih; // region of the desktop shown and its image size
        private List<String> rows = new ArrayList<String>();
        private String shown = "";           // folder of the rows: "" drives, "/", "/a/"
        private int first;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                socket.setSoTimeout(300000);
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    int prefix = in.read();
                    if (prefix == 0x8a) {
                        if (!handshake()) {
                            break;
                        }
                        continue;
                    }
                    if (sessionKey == null || (prefix != 2 && prefix != 4)) {
                        break;
                    }
                    byte[] head = cipher.decrypt(read(24), 0, 24);
                    if (head.length != 13 || !Arrays.equals(Arrays.copyOf(head, 4), sessionKey)) {
                        log("wrong session key, closing");
                        break;
                    }
                    int len = (int) le(head, 9);
                    if (len < 0 || len > 16 << 20) {
                        break;
                    }
                    byte[] body = NOTHING;
                    if (len > 0) {
                        body = cipher.decrypt(read(len / 8 * 8 + 16), 0, len / 8 * 8 + 16);
                    }
                    if (body.length != len || crc(body) != le(head, 4)) {
                        log("bad checksum, closing");
                        break;
                    }
                    if (prefix == 4) {
                        log("gate: connect to " + unescape(decode(body)));
                        reply(0, NOTHING);
                    } else {
                        answer(head[8] & 0xff, body);
                    }
                }
            } catch (IOException e) {
                // the phone went away
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                synchronized (sockets) {
                    sockets.remove(socket);
                }
            }
        }

        private boolean handshake() throws IOException {
            byte[] greeting = read(3);
            if (greeting[0] != 0x3b || greeting[1] != 0x64 || greeting[2] != (byte) 0xf0) {
                return false;
            }
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            out.write(iv);
            out.flush();
            byte[] login = read(48);
            Encryptor md5 = new Encryptor();
            md5.update(escape(user.toUpperCase(Locale.ENGLISH).trim(), 0xff));
            boolean userOk = Arrays.equals(Arrays.copyOf(login, 16), md5.digest());
            md5.update(escape(password, 0xff));
            cipher.chaining = false;
            cipher.init(md5.digest());
            if (!userOk || !Arrays.equals(cipher.decrypt(login, 16, 32), iv)) {
                log("wrong user name or password");
                out.write(new byte[33]);
                out.flush();
                return false;
            }
            byte[] keys = new byte[23];
            random.nextBytes(keys);
            keys[20] = 0;      // minor
            keys[21] = 2;      // major
            keys[22] = 1;      // flags: proxy on (this stand-in also plays the gate)
            out.write(1);
            out.write(cipher.encrypt(keys));
            out.flush();
            cipher.init(Arrays.copyOfRange(keys, 4, 20));
            sessionKey = Arrays.copyOf(keys, 4);
            log("logged in");
            return true;
        }

        private void answer(int type, byte[] body) throws IOException {
            boolean plain = (type & 128) != 0;
            boolean refresh = (type & 127) == 1;
            if ((type & 127) == 5) {
                text(0, upload(body));
                return;
            }
            String request = unescape(decode(body));
            if (request.length() > 0 || refresh) {
                requests.add((type & 127) + " " + request);
            }
            String verb = request, arg = "";
            int space = request.indexOf(' ');
            if (space >= 0) {
                verb = request.substring(0, space);
                arg = request.substring(space + 1);
            }
            if (request.length() > 0) {
                log(request.length() > 70 ? request.substring(0, 70) + "..." : request);
            }
            switch (verb) {
            case "":
            case "i":
            case "M":
            case "K":
                if (verb.equals("i")) {
                    desktop.device(arg);
                } else if (verb.equals("M")) {
                    mouse(arg);
                } else if (verb.equals("K")) {
                    desktop.typed(arg);
                }
                if (refresh && vw > 0) {
                    frame(2, plain);
                } else {
                    reply(0, NOTHING);
                }
                break;
            case "S":
                screen(arg, plain);
                break;
            case "E":
                desktop.command(arg);
                text(0, run(arg, true));
                break;
            case "P":
                if (asked) {
                    asked = false;
                    text(0, "Hello " + arg + "!");
                } else {
                    desktop.note(arg);
                    text(0, "Noted on the PC's desktop: " + arg);
                }
                break;
            case "Q":
                asked = true;
                text(3, "Your name?");
                break;
            case "N":
                text(2, arg.length() > 0 ? arg : "Attention from the stand-in PC");
                break;
            case "L":
                text(0, processes());
                break;
            case "F1":
            case "F2":
            case "F3":
            case "F4":
                files(verb.charAt(1), arg);
                break;
            default:
                text(0, "The stand-in PC does not know: " + request);
            }
        }

        private void mouse(String arg) {
            String[] p = arg.trim().split(" +");
            try {
                if (p[0].equals("B") && p.length > 1 && p[1].length() >= 12) {
                    // 0000 <x LE hex> <y LE hex> 0100
                    int x = Integer.parseInt(p[1].substring(6, 8) + p[1].substring(4, 6), 16);
                    int y = Integer.parseInt(p[1].substring(10, 12) + p[1].substring(8, 10), 16);
                    desktop.mark('B', x, y);
                } else if (p.length > 2) {
                    desktop.mark(p[0].charAt(0), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                }
            } catch (RuntimeException e) {
                log("bad mouse request: " + arg);
            }
        }

        /** S x y w h sx sy bits: a new view; S dx dy 0 0 0 0 0: a scroll of the view. */
        private void screen(String arg, boolean plain) throws IOException {
            int[] a = new int[6];
            String[] p = arg.trim().split(" +");
            for (int i = 0; i < 6 && i < p.length; i++) {
                try {
                    a[i] = Integer.parseInt(p[i]);
                } catch (NumberFormatException e) {
                }
            }
            int w = Desktop.WIDTH, h = Desktop.HEIGHT;
            if (a[2] == 0 && a[3] == 0 && a[4] == 0 && a[5] == 0) {
                if (vw == 0) {
                    reply(0, NOTHING);
                    return;
                }
                vx = clamp(vx + a[0], w - vw);
                vy = clamp(vy + a[1], h - vh);
                frame(2, plain);
                return;
            }
            int x = a[0], y = a[1], rw = a[2], rh = a[3];
            if (rw <= 0 || rh <= 0) {
                x = 0;
                y = 0;
                rw = w;
                rh = h;
            }
            // desktop pixels per image pixel, from what was asked; negative sizes keep proportions
            double fx = (double) rw / Math.max(1, Math.abs(a[4]));
            double fy = (double) rh / Math.max(1, Math.abs(a[5]));
            if (a[4] < 0 || a[5] < 0) {
                fx = Math.max(fx, fy);
                fy = fx;
            }
            vw = Math.min(rw, w);
            vh = Math.min(rh, h);
            vx = clamp(x, w - vw);
            vy = clamp(y, h - vh);
            iw = (int) Math.max(1, Math.round(vw / fx));
            ih = (int) Math.max(1, Math.round(vh / fy));
            frame(1, plain);
        }

        /**
         * Packet 1 (full setup) or 2 (one rectangle, here always the whole view) in depth 24.
         * RemoteCanvas takes the rectangle's x, y as desktop coordinates when the view differs
         * from the desktop in either size, else as image coordinates: either way it lands at 0, 0.
         */
        private void frame(int kind, boolean plain) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(kind);
            if (kind == 1) {
                shorts(b, vx, vy, vw, vh, Desktop.WIDTH, Desktop.HEIGHT, iw, ih);
                b.write(24);
            }
            boolean part = vw != Desktop.WIDTH || vh != Desktop.HEIGHT;
            shorts(b, part ? vx : 0, part ? vy : 0, iw, ih);
            b.write(desktop.png(vx, vy, vw, vh, iw, ih));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(le4(b.size()));
            b.writeTo(body);
            reply(plain ? 129 : 1, body.toByteArray());
        }

        private String processes() {
            String ps = run("ps -o pid=,comm=,pcpu= --sort=-pcpu -u \"$(id -u)\" | head -n 40",
                false);
            StringBuilder list = new StringBuilder("//@List:Processes:3\n");
            for (String line : ps.split("\n")) {
                String t = line.trim();
                String[] p = t.split(" +");
                if (p.length < 3 || !p[0].matches("[0-9]+")) {
                    continue;
                }
                String name = t.substring(p[0].length(), t.length() - p[p.length - 1].length())
                    .trim().replace(':', ' ').replace('\t', ' ');
                list.append("PID:").append(p[0]).append(" \tName:").append(name)
                    .append(" \tCPU:").append(p[p.length - 1]).append("\t\n");
            }
            return list.toString();
        }

        /** F1 path lists, F2 path sends a file, F3 t|b|p|n pages, F4 name names an upload. */
        private void files(char what, String arg) throws IOException {
            if (what == '3') {
                if (arg.startsWith("t")) {
                    first = 0;
                } else if (arg.startsWith("b")) {
                    first = Math.max(0, (rows.size() - 1) / PAGE * PAGE);
                } else if (arg.startsWith("p")) {
                    first = Math.max(0, first - PAGE);
                } else if (arg.startsWith("n") && first + PAGE < rows.size()) {
                    first += PAGE;
                }
                page();
                return;
            }
            if (what == '4') {
                String name = arg.replace('\\', '/');
                name = name.substring(name.lastIndexOf('/') + 1).trim();
                boolean bad = name.length() == 0 || name.equals(".") || name.equals("..");
                uploadName = bad ? null : name;
                reply(0, NOTHING);
                return;
            }
            if (what == '1' && arg.trim().length() == 0) {
                shown = "";
                rows = new ArrayList<String>(Arrays.asList("/"));
                first = 0;
                page();
                return;
            }
            List<String> path = resolve(arg);
            File f = folder;
            for (String s : path) {
                f = new File(f, s);
            }
            if (what == '2') {
                byte[] data = null;
                try {
                    if (f.isFile() && f.length() <= 4 << 20) {
                        data = Files.readAllBytes(f.toPath());
                    }
                } catch (IOException e) {
                    data = null;
                }
                if (data != null) {
                    reply(5, data);
                } else {
                    text(0, "Cannot send (no file, unreadable or over 4 MB): " + arg);
                }
                return;
            }
            File[] list = f.listFiles();
            if (list == null) {
                text(0, "No such folder: " + arg);
                return;
            }
            Arrays.sort(list);
            List<String> dirs = new ArrayList<String>(), plain = new ArrayList<String>();
            if (!path.isEmpty()) {
                dirs.add("../");
            }
            for (File e : list) {
                if (e.isDirectory()) {
                    dirs.add(e.getName() + "/");
                } else {
                    plain.add(e.getName() + "\t" + size(e.length()));
                }
            }
            dirs.addAll(plain);
            rows = dirs;
            StringBuilder s = new StringBuilder("/");
            for (String p : path) {
                s.append(p).append('/');
            }
            shown = s.toString();
            first = 0;
            page();
        }

        private void page() throws IOException {
            int n = Math.min(PAGE, rows.size() - first);
            StringBuilder s = new StringBuilder();
            s.append(first).append(' ').append(n).append(' ').append(rows.size()).append(' ');
            s.append(shown).append('\n');
            for (int i = first; i < first + n; i++) {
                s.append(rows.get(i)).append('\n');
            }
            text(4, s.toString());
        }

        /** Names of a path: "/" absolute, else from the folder listed last; ".." stays inside. */
        private List<String> resolve(String arg) {
            String p = arg.replace('\\', '/');
            if (p.indexOf('\t') >= 0) {
                p = p.substring(0, p.indexOf('\t'));
            }
            if (!p.startsWith("/")) {
                p = shown + "/" + p;
            }
            List<String> names = new ArrayList<String>();
            for (String s : p.split("/")) {
                if (s.equals("..")) {
                    if (!names.isEmpty()) {
                        names.remove(names.size() - 1);
                    }
                } else if (s.length() > 0 && !s.equals(".")) {
                    names.add(s);
                }
            }
            return names;
        }

        private String upload(byte[] data) {
            String name = uploadName;
            uploadName = null;
            if (name == null) {
                name = new SimpleDateFormat("'upload-'yyyyMMdd-HHmmss'.bin'").format(new Date());
            }
            File dir = folder;
            for (String s : resolve(shown.length() == 0 ? "/" : shown)) {
                dir = new File(dir, s);
            }
            try {
                Files.write(new File(dir, name).toPath(), data);
            } catch (IOException e) {
                return "Cannot save " + name + ": " + e;
            }
            log("saved " + name);
            String where = shown.length() == 0 ? "/" : shown;
            return "Saved " + where + name + " (" + data.length + " bytes)";
        }

        private void text(int type, String s) throws IOException {
            reply(type, escape(s, 0x7f).getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Byte 3, the encrypted header (next session key, CRC, type, length on the wire), body. */
        private void reply(int type, byte[] body) throws IOException {
            byte[] wire = body;
            if (body.length > 0 && type != 129) {
                cipher.chaining = type == 1;
                wire = cipher.encrypt(body);
                cipher.chaining = false;
            }
            random.nextBytes(sessionKey);
            byte[] head = new byte[13];
            System.arraycopy(sessionKey, 0, head, 0, 4);
            System.arraycopy(le4(crc(body)), 0, head, 4, 4);
            head[8] = (byte) type;
            System.arraycopy(le4(wire.length), 0, head, 9, 4);
            out.write(3);
            out.write(cipher.encrypt(head));
            out.write(wire);
            out.flush();
        }

        private byte[] read(int n) throws IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }
    }

    /** Runs sh -c command in the folder for at most 10 s; its output and error, as text. */
    private String run(String command, boolean status) {
        try {
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).directory(folder);
            pb.redirectErrorStream(true).redirectInput(new File("/dev/null"));
            final Process p = pb.start();
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] b = new byte[4096];
                    try {
                        InputStream s = p.getInputStream();
                        for (int n; (n = s.read(b)) > 0;) {
                            synchronized (buf) {
                                if (buf.size() < 16000) {
                                    buf.write(b, 0, n);
                                }
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            boolean done = p.waitFor(10, TimeUnit.SECONDS);
            if (!done) {
                p.destroyForcibly();
            }
            reader.join(1000);
            String text;
            synchronized (buf) {
                text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            if (status && !done) {
                text += "\n[stopped after 10 s]";
            } else if (status && p.exitValue() != 0) {
                text += "\n[exit " + p.exitValue() + "]";
            }
            return status && text.trim().length() == 0 ? "Done." : text;
        } catch (IOException e) {
            return "Cannot run: " + e.getMessage();
        } catch (InterruptedException e) {
            return "Interrupted";
        }
    }

    private static void log(String s) {
        System.out.println("standin: " + s);
    }

    /** As Utils.escapeUnicode: chars over max as \\uXXXX, a backslash doubled. */
    static String escape(String s, int max) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > max) {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
                if (c == '\\') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** Reverses escape. */
    static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                if (next == 'u' && i + 6 <= s.length()) {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException e) {
                        // not an escape: kept as it is
                    }
                } else if (next == '\\') {
                    i++;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The phone sends String.getBytes() in its default charset: UTF-8 when valid, else Latin-1. */
    private static String decode(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static long crc(byte[] b) {
        Checksum c = new Checksum();
        c.update(b, 0, b.length);
        return c.getValue();
    }

    private static long le(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16
            | (b[off + 3] & 0xffL) << 24;
    }

    private static byte[] le4(long v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void shorts(ByteArrayOutputStream b, int... values) {
        for (int v : values) {
            b.write(v);
            b.write(v >> 8);
        }
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(v, max));
    }

    private static String size(long n) {
        if (n < 1024) {
            return n + " B";
        }
        return n < 1 << 20 ? (n + 512) / 1024 + " KB" : (n + (1 << 19)) / (1 << 20) + " MB";
    }
}
