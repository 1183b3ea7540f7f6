/*
 * Querydsl SQL templates for Ignite that spell each LIKE-based string operator as a plain SQL
 * like.
 */
package org.renvano.gmc.springdata.query;

import com.querydsl.core.types.Ops;
import com.querydsl.sql.SQLTemplates;

public class IgniteSQLTemplates extends SQLTemplates {

    /**
     * Uses a double-quote quote string and a backslash escape, and leaves identifiers unquoted.
     */
    public static final IgniteSQLTemplates DEFAULT = new IgniteSQLTemplates("\"", '\\', false);

    protected IgniteSQLTemplates(String quoteStr, char escape, boolean useQuotes) {
        super(quoteStr, escape, useQuotes);
        setSupportsUnquotedReservedWordsAsIdentifier(true);
        add(Ops.LIKE, "{0} like {1}", -1);
        add(Ops.ENDS_WITH, "{0} like {%1}", -1);
        // The case-insensitive forms lowercase both the column and the pattern.
        add(Ops.ENDS_WITH_IC, "{0l} like {%%1}", -1);
        add(Ops.STARTS_WITH, "{0} like {1%}", -1);
        add(Ops.STARTS_WITH_IC, "{0l} like {1%%}", -1);
        add(Ops.STRING_CONTAINS, "{0} like {%1%}", -1);
        add(Ops.STRING_CONTAINS_IC, "{0l} like {%%1%%}", -1);
    }
}
