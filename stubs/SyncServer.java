// Stand-in for the companion website's sync and licence server, for runs and tests on 127.0.0.1;
// it is not the website. Accounts come from the command line as pairing code:email address; they,
// their data and the registered devices live in memory until the server stops. Records go both
// ways as the MIDlet's SyncTask writes them: type, key, count of fields, fields, in UTF.
// Run: java stubs/SyncServer.java PORT MAIL_FOLDER CODE:EMAIL...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

public class SyncServer {
    static class Account {
        String code, email;
        Map<String, String[]> options = new LinkedHashMap<>();
        Map<String, String[]> entries = new LinkedHashMap<>(); // by table and time
    }

    static Map<String, Account> accounts = new HashMap<>(); // by pairing code
    static Map<String, String[]> devices = new HashMap<>(); // by device id: code, password
    static Path mailFolder;
    static int mails = 0;

    public static void main(String[] args) throws IOException {
        mailFolder = Files.createDirectories(Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            Account account = new Account();
            account.code = args[i].split(":")[0];
            account.email = args[i].split(":")[1];
            accounts.put(account.code, account);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SyncServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        List<String[]> rows = new ArrayList<>();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            while (true) {
                String[] row = new String[2];
                row[0] = in.readUTF();
                row[1] = in.readUTF();
                row = Arrays.copyOf(row, 2 + in.readInt());
                for (int i = 2; i < row.length; i++) row[i] = in.readUTF();
                rows.add(row);
            }
        } catch (EOFException end) {
        }
        Map<String, String> xfr = new HashMap<>();
        for (String[] row : rows) if (row[0].equals("xfr")) xfr.put(row[1], row[2]);
        List<String[]> answer = new ArrayList<>();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/register")) {
            Account account = accounts.get(xfr.get("xfrpc"));
            if (account == null) {
                status(answer, "error", "Unknown pairing code " + xfr.get("xfrpc") + ".");
            } else {
                devices.put(xfr.get("xfrid"), new String[] {account.code, xfr.get("xfrpw")});
                status(answer, "ok", "This phone is registered to " + account.email + ".");
                answer.add(new String[] {"xfr", "pc", account.code});
            }
        } else if (path.equals("/activate")) {
            status(answer, "error", "License " + xfr.get("xfrlic") + " is not valid.");
        } else {
            String[] device = devices.get(xfr.get("xfrid"));
            if (device == null || !device[0].equals(xfr.get("xfrpc")) || !device[1].equals(xfr.get("xfrpw"))) {
                status(answer, "unpair", "This phone is not registered. Please register it again.");
            } else {
                sync(accounts.get(device[0]), xfr.get("xfrtype"), rows, answer);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (String[] row : answer) {
            out.writeUTF(row[0]);
            out.writeUTF(row[1]);
            out.writeInt(row.length - 2);
            for (int i = 2; i < row.length; i++) out.writeUTF(row[i]);
        }
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    // every sync type keeps what the phone sent: options, entries, and deletes applied
    static void sync(Account account, String type, List<String[]> rows, List<String[]> answer) throws IOException {
        for (String[] row : rows) {
            String id = row[1] + "\t" + row[row.length - 1];
            if (row[0].equals("option")) account.options.put(row[1], row);
            else if (row[0].equals("data")) account.entries.put(id, row);
            else if (row[0].equals("delete")) account.entries.remove(id);
        }
        if (type.equals("email")) {
            StringBuilder mail = new StringBuilder("To: " + account.email + "\nSubject: Your journal\n\n");
            for (String[] row : account.entries.values())
                mail.append(row[1]).append(": ").append(String.join(" | ", Arrays.copyOfRange(row, 2, row.length - 1))).append('\n');
            Files.write(mailFolder.resolve(account.email + "-" + (++mails) + ".txt"), mail.toString().getBytes("UTF-8"));
            status(answer, "ok", "Your data was emailed to " + account.email + ".");
        } else if (type.equals("both") || type.equals("download")) {
            status(answer, "ok", account.entries.size() + " entries received.");
            answer.addAll(account.options.values());
            answer.addAll(account.entries.values());
        } else {
            status(answer, "ok", "The website holds " + account.entries.size() + " entries.");
        }
        answer.add(new String[] {"xfr", "type", type});
    }

    static void status(List<String[]> answer, String status, String msg) {
        answer.add(new String[] {"xfr", "status", status});
        answer.add(new String[] {"xfr", "msg", msg});
    }
}
