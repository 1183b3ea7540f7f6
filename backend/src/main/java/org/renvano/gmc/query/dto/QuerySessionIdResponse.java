package org.renvano.gmc.query.dto;

import java.util.List;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Wrapper class for {@link List} instance.
 */
@Value
@NonFinal
public class QuerySessionIdResponse {
    List<String> globalQueryIds;
}
