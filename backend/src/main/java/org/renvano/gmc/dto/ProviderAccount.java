package org.renvano.gmc.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Link between an account at an external provider and a Control Center account.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProviderAccount {
    /** Id at the provider. */
    private ProviderAccountId id;

    /** Control Center account id. */
    private UUID accountId;
}
