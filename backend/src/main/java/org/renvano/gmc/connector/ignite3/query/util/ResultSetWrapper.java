package org.renvano.gmc.connector.ignite3.query.util;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.StreamSupport;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.ignite3.sql.ColumnMetadata;
import org.apache.ignite3.sql.SqlRow;
import org.apache.ignite3.sql.async.AsyncResultSet;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlField;
import org.renvano.gmc.connector.client.thin.SharedSqlClient;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Open SQL cursor of a statement (or the error of the statement), paged out to Control Center one page per fetch.
 */
@Builder
public class ResultSetWrapper implements AutoCloseable {
    /** Result set positioned on the current page, {@code null} if the statement failed. */
    @Nullable
    private volatile AsyncResultSet<SqlRow> resultSet;

    /** Client the statement was executed with; released on close. */
    @Nullable
    private final SharedSqlClient client;

    /** Cluster ID. */
    @Getter
    @Nullable
    private final UUID clusterId;

    /** Error message if the statement failed. */
    @Getter
    @Nullable
    private final String errorMessage;

    /** Creation time, used to close outdated cursors. */
    @Getter
    @Builder.Default
    private final Instant createTime = Instant.now();

    /** Lock held while a page is fetched. */
    @Getter
    @Builder.Default
    private final ReentrantLock lock = new ReentrantLock();

    /** Whether the first page (loaded by the execution) was already handed out. */
    @Builder.Default
    private final AtomicBoolean firstPageFetched = new AtomicBoolean();

    /** Whether the wrapper was closed. */
    @Builder.Default
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Moves to the page to send next: the first call keeps the page loaded by the execution, the next calls load the
     * following page.
     *
     * @param timeout Fetch timeout.
     */
    @SneakyThrows
    public void fetch(Duration timeout) {
        if (errorMessage != null)
            throw new IllegalStateException(errorMessage);

        if (!firstPageFetched.compareAndSet(false, true)) {
            if (!hasMorePages())
                throw new IllegalStateException("Cursor has no more pages");

            resultSet = resultSet.fetchNextPage().get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        }

        if (!hasMorePages())
            close();
    }

    /**
     * @return {@code true} if the cursor has more pages to fetch.
     */
    public boolean hasMorePages() {
        AsyncResultSet<SqlRow> rs = resultSet;

        return rs != null && rs.hasRowSet() && rs.hasMorePages();
    }

    /**
     * @return {@code true} if the statement returns rows.
     */
    public boolean hasRowSet() {
        return resultSet.hasRowSet();
    }

    /**
     * @return Number of rows affected by a DML statement or {@code -1}.
     */
    public long affectedRows() {
        return resultSet.affectedRows();
    }

    /**
     * @return Whether a conditional DDL statement was applied.
     */
    public boolean wasApplied() {
        return resultSet.wasApplied();
    }

    /**
     * @return Columns of the result.
     */
    public List<SqlField> columns() {
        List<SqlField> cols = new ArrayList<>();

        for (ColumnMetadata col : resultSet.metadata().columns()) {
            ColumnMetadata.ColumnOrigin origin = col.origin();

            cols.add(new SqlField(col.name(), col.type().name(), col.valueClass().getName(),
                origin != null ? origin.schemaName() : null));
        }

        return cols;
    }

    /**
     * @return Rows of the current page, each row as a list of column values.
     */
    public Iterable<List<Object>> currentPage() {
        return StreamSupport.stream(resultSet.currentPage().spliterator(), false)
            .map(row -> {
                List<Object> vals = new ArrayList<>(row.columnCount());

                for (int i = 0; i < row.columnCount(); i++)
                    vals.add(row.value(i));

                return vals;
            })
            .toList();
    }

    /** Closes the cursor on the cluster and releases the client. The current page stays readable. */
    @Override public void close() {
        if (!closed.compareAndSet(false, true))
            return;

        AsyncResultSet<SqlRow> rs = resultSet;

        if (rs != null)
            ErrorUtils.closeQuietly(rs);

        if (client != null)
            ErrorUtils.closeQuietly(client);
    }
}
