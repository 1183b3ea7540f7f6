package org.renvano.gmc.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id of an account at an external (OpenID Connect) provider.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProviderAccountId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Provider (client registration) name. */
    private String provider;

    /** Subject of the account at the provider. */
    private String subject;
}
