/*
 * Splits a SQL script into its statements in two ways: as Calcite syntax trees through Ignite's
 * SQL parser, or as raw statement text through Flyway's Ignite thin-client script parser. The two
 * static methods share no state and can be called in any order.
 */
package org.renvano.gmc.connector.ignite3.query.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlNode;
import org.apache.ignite3.internal.sql.engine.sql.IgniteSqlParser;
import org.apache.ignite3.internal.sql.engine.sql.ScriptParseResult;
import org.apache.ignite3.internal.sql.engine.sql.StatementParseResult;
import org.flywaydb.community.database.ignite.thin.IgniteThinParser;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resource.StringResource;
import org.flywaydb.core.internal.sqlscript.SqlStatementIterator;

/** Sql parser util.*/
public class SqlParserUtils {
    /** Parses script into list of sql statements. */
    public static List<SqlNode> parseScript(String sqlScript) {
        // Script mode parses the whole text as a sequence of statements in one call.
        ScriptParseResult parseResult = IgniteSqlParser.parse(sqlScript, ScriptParseResult.MODE);

        // Keeps only each statement's syntax tree, in script order; Stream.toList makes the
        // returned list unmodifiable.
        return parseResult.results().stream().map(StatementParseResult::statement).toList();
    }

    /** Parses script to list of sql statements as string. */
    public static List<String> parseToStatements(String sqlScript) {
        // Flyway's parser yields statements through an iterator, and try-with-resources closes it
        // even if parsing throws.
        try (SqlStatementIterator parseResult = new IgniteThinParser(new ClassicConfiguration(), new ParsingContext())
            .parse(new StringResource(sqlScript))) {
            List<String> statements = new ArrayList<>();
            // The iterator is drained here so every statement's SQL text is collected before the
            // iterator is closed.
            parseResult.forEachRemaining(sqlStatement -> statements.add(sqlStatement.getSql()));

            return statements;
        }
    }
}
