package org.renvano.gmc.query.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.renvano.control.agent.dto.action.query.QueryField;

public class QueryCSVWriter implements AutoCloseable{
    private final CSVPrinter printer;

    /**
     * @param filePath Path to the csv file
     */
    public QueryCSVWriter(Path filePath) throws IOException {
        printer = new CSVPrinter(Files.newBufferedWriter(filePath), CSVFormat.DEFAULT);
    }

    public QueryCSVWriter(Path filePath, StandardOpenOption... openOptions) throws IOException {
        this.printer = new CSVPrinter(Files.newBufferedWriter(filePath, openOptions), CSVFormat.DEFAULT);
    }

    @Override
    public void close() throws IOException {
        printer.close(true);
    }

    /**
     * Writes the header row into the buffer based on the specified query fields.
     *
     * @param columns The list of {@link QueryField} objects containing the names of the columns to include in the header.
     * @throws IOException If an I/O error occurs while writing to the file.
     */
    public void writeHeaderColumns(List<QueryField> columns) throws IOException {
        printer.printRecord(columns.stream().map(QueryField::getFieldName).collect(Collectors.toList()));
    }

    /**
     * Writes rows into the buffer.
     */
    public void writeRows(List<Object[]> rows) throws IOException {
        printer.printRecords(rows);
    }
}
