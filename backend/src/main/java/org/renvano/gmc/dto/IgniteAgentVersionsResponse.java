package org.renvano.gmc.dto;

import java.util.List;

import lombok.Data;

/**
 * Agent release list published on the website.
 */
@Data
public class IgniteAgentVersionsResponse {
    /** Releases. */
    private List<IgniteAgentVersionResponse> data;
}
