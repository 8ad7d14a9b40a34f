/*
 * Drives the startup review of pending updates through JSON requests. Each request may record one
 * choice for an offered modid, and every response returns all offers, the choices so far and the
 * error text. Choosing update re-verifies the installed originals and stores an approval for a
 * later launch; for the updater itself it also checks, stages and launches the self-update at
 * once. Choosing ignore records the offered version as ignored.
 */
package dev.tc4.updater;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpdateReview {
    public record Offer(String modid, String name, String currentVersion, String version, String changelog,
                        String original, String oldHash, ReleaseApi.Release release,
                        List<UpdateTransaction.Original> duplicates) {}
    private static final Gson JSON = new Gson();
    private final Path game; private final ReleaseApi api; private final ReviewStore store;
    private final List<Offer> offers; private final UpdateEngine.Context context; private final Map<String, String> choices = new LinkedHashMap<>();
    public UpdateReview(Path game, ReleaseApi api, ReviewStore store, List<Offer> offers, UpdateEngine.Context context) {
        this.game = game; this.api = api; this.store = store; this.offers = List.copyOf(offers); this.context = context;
    }
    /**
     * Synchronized because choices is shared across calls. No exception escapes: each one becomes
     * the error text, and one without a message gives the string null. The choice is left
     * unrecorded, so it can be retried.
     */
    public synchronized String handle(String request) {
        String error = "";
        try {
            JsonObject input = JsonParser.parseString(request).getAsJsonObject();
            String action = input.get("action").getAsString();
            if (!action.equals("snapshot")) {
                if (!Set.of("update", "skip", "ignore").contains(action)) throw new IllegalArgumentException("Unknown update action");
                String id = input.get("modid").getAsString();
                // An unknown modid throws from orElseThrow and is reported as an error.
                Offer offer = offers.stream().filter(row -> row.modid.equals(id)).findFirst().orElseThrow();
                // Only the first successful choice per modid counts; later requests for that modid
                // are ignored.
                if (!choices.containsKey(id)) {
                    if (action.equals("update")) {
                        ReviewStore.Approval approval = new ReviewStore.Approval(id, offer.original, offer.oldHash, offer.release, offer.duplicates);
                        // Refuses to approve if any original JAR changed since the offer was
                        // built, by comparing its SHA-256 against the fingerprint taken during the
                        // scan.
                        for (UpdateTransaction.Original old : approval.originals()) {
                            Path original = game.resolve("mods").resolve(FilesSupport.localFilename(old.filename()));
                            FilesSupport.regularFile(original);
                            if (!FilesSupport.sha256(original).equals(old.hash())) throw new IOException("Installed JAR changed; restart to check again");
                        }
                        store.approve(approval, api);
                        if (id.equals(UpdateEngine.SELF)) {
                            // The staged self-update is verified again before it is launched.
                            UpdateEngine.checkSelfCandidate(game, approval.release(), store.staged(approval), context);
                            SelfUpdate.stage(game, approval.release().version(),
                                    UpdateEngine.transactionEntry(approval.originals(), approval.release()), store.staged(approval));
                            SelfUpdate.launch(game, ignored -> {});
                        }
                    } else if (action.equals("ignore")) store.ignore(id, offer.version);
                    choices.put(id, action);
                }
            }
        } catch (Exception failure) { error = String.valueOf(failure.getMessage()); }
        return JSON.toJson(Map.of("offers", offers, "choices", choices, "error", error));
    }
}
