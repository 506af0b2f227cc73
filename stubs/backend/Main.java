/*
 * Stand-in for the app's backend, which can't be had: a small working replacement on the JDK's
 * built-in HTTP server, keeping everything in memory. Start it alone with
 *   java -cp <classes and gson> backend.Main [port]     (or -Dbackend.port=…; default 8080)
 * It listens on 127.0.0.1 and prints its base URL; point the app at it with the system property
 * org.valtebex.server=<that URL>. Tests use start()/stop()/reset()/lastSms().
 */
package backend;

import java.io.IOException;

public final class Main {

    private static Server server;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        Server s = new Server(true);
        s.start(port, false);
        System.out.println("Backend stand-in listening at " + s.base());
        System.out.println("  SMS codes: GET " + s.base() + "stub/sms?mobile=<phone> (also printed here)");
    }

    /** Starts the stand-in on a free port (once) and gives its base URL, "http://127.0.0.1:<port>/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = new Server(false);
            server.start(0, true);
        }
        return server.base();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Forgets every user, alert, message… and reloads the data files. */
    public static synchronized void reset() {
        if (server != null) server.reset();
    }

    /** Records an eID card as issued (its X.509 certificate, DER), so that its signatures verify. */
    public static synchronized void issueCard(byte[] certificate) {
        if (server != null) server.issueCard(certificate);
    }

    /** Records a wallet eID as issued: its id carrier and its public key (X.509 DER). */
    public static synchronized void issueWallet(byte[] idCarrier, byte[] publicKey) {
        if (server != null) server.issueWallet(Eid.hex(idCarrier), publicKey);
    }

    /** The last SMS code sent to a number, or null. */
    public static synchronized String lastSms(String mobile) {
        return server == null ? null : server.lastSms(mobile);
    }
}
