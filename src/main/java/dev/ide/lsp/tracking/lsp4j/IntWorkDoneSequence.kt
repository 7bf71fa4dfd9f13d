package dev.ide.lsp.tracking.lsp4j

import java.util.concurrent.atomic.AtomicInteger

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Token source which produces new Ints over time.
 * The counter is private and thread safe.
 */
class IntWorkDoneSequence :
    TokenSource {
    // thread safe
    private val counter = AtomicInteger(0)
    override fun nextToken(): Either<String, Int> {
        // Tokens start at 0 and rise by one per call; after Int.MAX_VALUE they wrap to negative
        // values.
        return Either.forRight(counter.getAndIncrement())
    }
}
