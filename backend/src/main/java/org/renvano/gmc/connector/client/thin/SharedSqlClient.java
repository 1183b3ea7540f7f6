/*
 * Reference-counts an IgniteClient shared by several SQL users. The count starts at 1 for the
 * creator, each executeAsync adds one usage, and each close removes one. Example: create (1), run
 * two queries (3), then three close calls reach 0 and close the client.
 */
package org.renvano.gmc.connector.client.thin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.sql.SqlRow;
import org.apache.ignite3.sql.Statement;
import org.apache.ignite3.sql.async.AsyncResultSet;
import org.apache.ignite3.tx.Transaction;
import org.jetbrains.annotations.Nullable;

public class SharedSqlClient implements AutoCloseable {
    private final AtomicInteger usagesCounter = new AtomicInteger(1);
    private final IgniteClient ignite;

    public SharedSqlClient(IgniteClient ignite) {
        this.ignite = ignite;
    }

    @Override
    public void close() {
        // Only the exact transition to zero closes the client. Extra close calls drive the count
        // negative without closing it again.
        if (usagesCounter.decrementAndGet() == 0) {
            ignite.close();
        }
    }

    public CompletableFuture<AsyncResultSet<SqlRow>> executeAsync(@Nullable Transaction transaction, Statement statement) {
        usagesCounter.incrementAndGet();

        return ignite.sql().executeAsync(transaction, statement);
    }
}
