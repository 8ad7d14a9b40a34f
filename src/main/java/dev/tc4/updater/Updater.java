/*
 * Runs one update pass when the game's loader calls it, then starts the self-update helper if a
 * self-update is staged. On any side other than the client, it runs the engine without a review.
 * On the client it opens a session, and when that session carries a review it serves the review
 * over a local HTTP server and blocks until the player continues. The session is closed before
 * SelfUpdate.launch runs.
 */
package dev.tc4.updater;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/** The start, called by the game's loader before it scans mods. */
public final class Updater {
    private Updater() {}

    /** StartupBlocked goes on to the loader, which stops. */
    public static void launch(Path gameDirectory, UpdateEngine.Context context) {
        Consumer<String> log = line -> System.out.println("[" + UpdateEngine.SELF + "] " + line);
        // The release server comes from the thaumcraftupdater.server system property. With none
        // set, ReleaseApi throws on its first catalog request.
        UpdateEngine engine = new UpdateEngine(new ReleaseApi(System.getProperty("thaumcraftupdater.server")), log);
        if (!context.side().equals("CLIENT")) log.accept(engine.run(gameDirectory, context).message());
        else try (UpdateEngine.Session session = engine.start(gameDirectory, context)) {
            log.accept(session.result().message());
            if (session.review() != null) review(session.review(), log);
        } catch (IOException error) {
            // A failure to close the session is treated as fatal for startup.
            throw new UpdateTransaction.StartupBlocked("Cannot release updater lock", error);
        }
        // A helper that fails to start is only logged. The staged record stays in place, so the
        // next launch tries again.
        try { SelfUpdate.launch(gameDirectory, log); } catch (IOException error) { log.accept("Self-update helper failed to start: " + error); }
    }

    /** Serves the review page on a loopback port until the player presses Continue. */
    private static void review(UpdateReview review, Consumer<String> log) {
        try (InputStream in = Updater.class.getResourceAsStream("review.html")) {
            byte[] page = in.readAllBytes();
            CountDownLatch done = new CountDownLatch(1);
            // Port 0 lets the OS pick a free port, and the server binds only to the loopback
            // address.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath(), type = "application/json"; byte[] body;
                boolean post = exchange.getRequestMethod().equals("POST");
                // Request bodies are capped at 65,536 bytes before review.handle sees them, and
                // the string it returns is sent back as JSON.
                if (post && path.equals("/review"))
                    body = review.handle(new String(FilesSupport.readBounded(exchange.getRequestBody(), 65_536), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                else if (post && path.equals("/continue")) { body = "{}".getBytes(StandardCharsets.UTF_8); done.countDown(); }
                else if (path.equals("/")) { body = page; type = "text/html; charset=utf-8"; }
                else { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
                exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
            // Built from the bound socket, so the address carries the port the OS chose.
            URI address = URI.create("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
            log.accept("Update review open at " + address + "; the game continues when Continue is pressed there");
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(address);
            } catch (IOException | RuntimeException error) {
                log.accept("Cannot open a browser: " + error);
            }
            // An interrupt ends the wait as if Continue had been pressed, and keeps the interrupt
            // flag set for the caller.
            try { done.await(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
            server.stop(0);
        } catch (IOException error) {
            log.accept("Update review unavailable: " + error);
        }
    }
}
