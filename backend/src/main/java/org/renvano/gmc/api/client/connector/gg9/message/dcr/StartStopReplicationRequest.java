package org.renvano.gmc.api.client.connector.gg9.message.dcr;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.annotation.MaxInputSize;

// Request to start or stop replication.
@Data
@Accessors(chain = true)
public class StartStopReplicationRequest {
    /**
     * Tables to start or stop replication for.
     */
    @NotEmpty
    private List<@NotBlank @MaxInputSize String> tables;
}
