package org.renvano.gmc.dto.action;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Error of a failed job.
 */
@Data
@Accessors(chain = true)
public class ResponseError {
    /** Error code. */
    private int code;

    /** Error message. */
    private String message;
}
