package org.renvano.gmc.web.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a STOMP ERROR frame.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StompErrorResponse {
    /** Message code. */
    private String code;

    /** Message. */
    private String message;
}
