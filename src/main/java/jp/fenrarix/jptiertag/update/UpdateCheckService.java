/*
 * Checks a remote text file for the latest version and records whether the installed version is
 * older. refresh lets only one HTTP GET run at a time, and concurrent callers share that request's
 * future. The future always completes with the current outdated flag, even when the request fails.
 * inFlight marks a running check, attempted records that one has finished, and current holds the
 * shared future. outdated is volatile so other threads see the latest value; a failed or
 * unparsable check leaves it unchanged.
 */
package jp.fenrarix.jptiertag.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class UpdateCheckService {
    public static final URI SOURCE = URI.create("https://updates.example/latest-version.txt");
    public static final URI DOWNLOAD = URI.create("https://updates.example/");
    public static final String DOWNLOAD_TEXT = "https://updates.example/";
    /**
     * The limit is compared with the decoded string's length, so it counts characters.
     */
    private static final int MAX_BYTES = 256;

    private final HttpClient client;
    private final Duration timeout;
    private final String userAgent;
    private final ModVersion installed;
    private final Consumer<String> logger;
    private final AtomicBoolean inFlight = new AtomicBoolean();
    private final AtomicBoolean attempted = new AtomicBoolean();
    private final AtomicReference<CompletableFuture<Boolean>> current =
            new AtomicReference<>(CompletableFuture.completedFuture(false));
    private volatile boolean outdated;

    public UpdateCheckService(Duration timeout, String userAgent, String installedVersion,
            Consumer<String> logger) {
        this.timeout = timeout;
        this.userAgent = userAgent;
        // An installed version string that cannot be parsed is treated as 0.0.0.
        this.installed = ModVersion.parse(installedVersion).orElse(new ModVersion(0, 0, 0));
        this.logger = logger;
        this.client = HttpClient.newBuilder().connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    public boolean outdated() {
        return outdated;
    }

    /** True after at least one remote check has completed and none is active. */
    public boolean ready() {
        return attempted.get() && !inFlight.get();
    }

    public CompletableFuture<Boolean> refresh() {
        CompletableFuture<Boolean> existing = this.current.get();
        // Fast path: a check that is already running is reused instead of starting another.
        if (inFlight.get() && existing != null && !existing.isDone()) {
            return existing;
        }

        CompletableFuture<Boolean> created = new CompletableFuture<>();
        // compareAndSet picks the single caller that sends the request; a caller that loses waits
        // for the winner's future.
        if (!inFlight.compareAndSet(false, true)) {
            CompletableFuture<Boolean> raced = this.current.get();
            // The winner flips the flag before it publishes its future, so wait for that future.
            while (raced.isDone() && inFlight.get()) {
                Thread.onSpinWait();
                raced = this.current.get();
            }
            return raced;
        }
        // The future is published only after winning the flag, which is why losers may briefly see
        // the previous, completed one.
        this.current.set(created);
        var request = HttpRequest.newBuilder(freshUri()).timeout(timeout)
                .header("Accept", "text/plain, text/*, */*")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .header("User-Agent", userAgent)
                .GET()
                .build();
        // Each early return below still runs the finally block, so waiting callers are always
        // released.
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            try {
                if (error != null) {
                    logger.accept("Could not fetch latest-version.txt: " + error.getMessage());
                    return;
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    logger.accept("latest-version.txt returned HTTP " + response.statusCode());
                    return;
                }
                String body = response.body() == null ? "" : response.body();
                if (body.length() > MAX_BYTES) {
                    logger.accept("latest-version.txt is larger than " + MAX_BYTES + " bytes");
                    return;
                }
                // Only a parsable version updates outdated; otherwise the previous value stays.
                ModVersion.parseLatestFile(body).ifPresentOrElse(latest -> {
                    outdated = installed.olderThan(latest);
                    if (outdated) {
                        logger.accept("Installed " + installed + " is older than " + latest + "; features paused");
                    }
                }, () -> logger.accept("latest-version.txt did not contain a version"));
            } finally {
                // The flags are updated before the future completes, so code chained on it sees
                // ready() true and can start a new refresh.
                attempted.set(true);
                inFlight.set(false);
                created.complete(outdated);
            }
        });
        return created;
    }

    private URI freshUri() {
        // A millisecond timestamp gives each request a distinct URL, which together with the
        // no-cache headers avoids a cached copy.
        return URI.create(SOURCE + "?nocache=" + Instant.now().toEpochMilli());
    }
}
