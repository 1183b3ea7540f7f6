package org.renvano.gmc.dto.license;

import java.time.LocalDate;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import lombok.Data;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Signed license, read from its XML file.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class License {
    /** License format version. */
    private String version;

    /** License id. */
    private UUID id;

    /** Issue date. */
    @JsonFormat(pattern = "MM/dd/yyyy")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    private LocalDate issueDate;

    /** Issuing organization. */
    private String issueOrganization;

    /** User organization. */
    private String userOrganization;

    /** User web site. */
    private String userWww;

    /** User e-mail. */
    private String userEmail;

    /** User name. */
    private String userName;

    /** License note. */
    private String licenseNote;

    /** License type. */
    private LicenseType type;

    /** Expiration date. */
    @JsonFormat(pattern = "MM/dd/yyyy")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    private LocalDate expireDate;

    /** Maximum number of CPUs, {@code -1} if not limited. */
    private int maxCpus;

    /** Maximum number of nodes, {@code -1} if not limited. */
    private int maxNodes;

    /** Hex encoded signature. */
    private String signature;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(License.class, this);
    }
}
