/*
 * Replaces the control-center agent's query result column (org.renvano.control.agent.dto.action.query.QueryField,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.action.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Column of a query result.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryField {
    /** Column name. */
    private String fieldName;
}
