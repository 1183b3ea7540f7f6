package org.renvano.gmc.dto.team;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Result of an operation over several items: the items that failed.
 */
@Data
@Accessors(chain = true)
public class BatchOperationResponse {
    /** Failed items. */
    private List<FailedOperationResponse> failed;

    /**
     * Item that failed and why.
     */
    @Data
    @Accessors(chain = true)
    public static class FailedOperationResponse {
        /** Item id (e.g. e-mail or team name). */
        private String id;

        /** Failure reason. */
        private String reason;
    }
}
