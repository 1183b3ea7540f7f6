package org.renvano.gmc.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Page of sessions (queries, tasks) with the total count known so far.
 *
 * @param <T> Session type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionListResponse<T> {
    /** Sessions of the page. */
    private List<T> sessions;

    /** Total count. */
    private long count;
}
