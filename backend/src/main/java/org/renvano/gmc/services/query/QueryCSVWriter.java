package org.renvano.gmc.services.query;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.renvano.control.agent.dto.action.query.QueryField;

/**
 * Serialize query execution result writer to CSV file.
 */
public class QueryCSVWriter implements AutoCloseable {
    /** CSV Printer. */
    private final CSVPrinter printer;

    /**
     * @param filePath Result file path.
     * @throws IOException If file creating is failed.
     */
    public QueryCSVWriter(Path filePath) throws IOException {
        printer = new CSVPrinter(Files.newBufferedWriter(filePath), CSVFormat.DEFAULT);
    }

    /**
     * @param filePath Result file path.
     * @param openOptions Open options.
     * @throws IOException If file creating is failed.
     */
    public QueryCSVWriter(Path filePath, StandardOpenOption... openOptions) throws IOException {
        printer = new CSVPrinter(Files.newBufferedWriter(filePath, openOptions), CSVFormat.DEFAULT);
    }

    /**
     * Closes the printer, flushing the wrapped Writer.
     */
    @Override public void close() throws IOException {
        printer.close(true);
    }

    /**
     * Serialize query column names as header.
     *
     * @param columns Columns.
     * @throws IOException If printing failed.
     */
    public void writeHeaderColumns(List<QueryField> columns) throws IOException {
        printer.printRecord(columns.stream().map(QueryField::getFieldName).collect(Collectors.toList()));
    }

    /**
     * Serialize rows in CSV format.
     *
     * @param rows Rows.
     * @throws IOException If printing failed.
     */
    public void writeRows(List<Object[]> rows) throws IOException {
        printer.printRecords(rows);
    }
}
