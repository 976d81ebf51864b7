/*
 * Keeps a process-wide NameChangeBook current by downloading the rules text over HTTP and passing
 * it through NameChangeParser. tick is meant to be called repeatedly and only calls refresh once
 * nextAttempt has passed. refresh sets the next attempt an hour ahead, and fail pulls it to five
 * minutes after a failed fetch. An inFlight flag lets only one request run at a time and is
 * cleared when the async response completes. current() reads a static reference shared by all
 * instances, which starts as an empty book and keeps the last good book when a fetch fails.
 */
package jp.fenrarix.jptiertag.namechange;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class NameChangeService {
	public static final URI SOURCE = URI.create("https://namechanges.example/namechanges.sd");
	/**
	 * Compared against the decoded body's character count.
	 */
	private static final int MAX_BYTES = 64 * 1024;
	private static final AtomicReference<NameChangeBook> CURRENT = new AtomicReference<>(NameChangeBook.empty());

	private final HttpClient client;
	private final Duration timeout;
	private final String userAgent;
	private final Consumer<String> logger;
	private final AtomicBoolean inFlight = new AtomicBoolean();
	/**
	 * EPOCH lies in the past, so the first tick fetches at once.
	 */
	private volatile Instant nextAttempt = Instant.EPOCH;

	public NameChangeService(Duration timeout, String userAgent, Consumer<String> logger) {
		this.timeout = timeout;
		this.userAgent = userAgent;
		this.logger = logger;
		this.client = HttpClient.newBuilder()
			.connectTimeout(timeout)
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	}

	public static NameChangeBook current() {
		return CURRENT.get();
	}

	public void tick() {
		if (Instant.now().isBefore(this.nextAttempt)) {
			return;
		}
		refresh();
	}

	public void refresh() {
		// A second call while a request is pending returns without doing anything.
		if (!this.inFlight.compareAndSet(false, true)) {
			return;
		}

		// Set before sending so ticks during the fetch do not retry; fail may later shorten it to
		// five minutes.
		this.nextAttempt = Instant.now().plus(Duration.ofHours(1));
		HttpRequest request = HttpRequest.newBuilder(freshUri())
			.timeout(this.timeout)
			.header("Accept", "text/plain, text/*, */*")
			.header("Cache-Control", "no-cache")
			.header("Pragma", "no-cache")
			.header("User-Agent", this.userAgent)
			.GET()
			.build();

		this.client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
			try {
				if (error != null) {
					fail("Could not fetch namechanges.sd: " + error.getMessage());
					return;
				}
				if (response.statusCode() < 200 || response.statusCode() >= 300) {
					fail("namechanges.sd returned HTTP " + response.statusCode());
					return;
				}
				String body = response.body() == null ? "" : response.body();
				if (body.length() > MAX_BYTES) {
					fail("namechanges.sd is larger than " + MAX_BYTES + " bytes");
					return;
				}
				NameChangeBook book = NameChangeParser.parse(body);
				CURRENT.set(book);
				logger.accept("Loaded " + book.players().size() + " namechange rules");
			} finally {
				// In finally so the flag clears even if parsing throws.
				this.inFlight.set(false);
			}
		});
	}

	private URI freshUri() {
		// The millisecond timestamp makes every URI distinct, so caches along the way do not serve
		// an older copy.
		return URI.create(SOURCE + "?nocache=" + Instant.now().toEpochMilli());
	}

	private void fail(String message) {
		this.nextAttempt = Instant.now().plus(Duration.ofMinutes(5));
		this.logger.accept(message);
	}
}
