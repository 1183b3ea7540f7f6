/*
 * Holds an invite check result as one boolean flag, with shared valid and invalid instances.
 */
package org.renvano.gmc.cluster.dto;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class InviteValidationResponse {
    public static final InviteValidationResponse OK = new InviteValidationResponse(true);
    public static final InviteValidationResponse ERROR = new InviteValidationResponse(false);

    private final boolean valid;
}
