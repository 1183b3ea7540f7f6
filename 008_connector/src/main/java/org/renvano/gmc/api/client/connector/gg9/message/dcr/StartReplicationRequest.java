package org.renvano.gmc.api.client.connector.gg9.message.dcr;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.MaxInputSize;

// Request to start replication.
@Data
@Accessors(chain = true)
public class StartReplicationRequest {
    /**
     * Tables to start replication for.
     */
    @NotEmpty
    private List<@NotBlank @MaxInputSize String> tables;
}
