/*
 * Converts Ignite REST recovery API partition state responses into the control center's own
 * partition state DTOs, one response object at a time. Both monitors in this package apply these
 * methods to every element of the response lists they fetch.
 */
package org.renvano.gmc.connector.ignite3.partition.mapper;

import org.apache.ignite.rest.client.model.GlobalPartitionStateResponse;
import org.apache.ignite.rest.client.model.LocalPartitionStateResponse;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionState;
import org.renvano.gmc.dto.gg9.table.LocalPartitionState;

public class PartitionMapper {

  public static LocalPartitionState mapLocalPartitionStates(LocalPartitionStateResponse lps) {
    // Copies each field one-to-one onto a new DTO, and the raw state string goes into
    // partitionState unchanged; a null argument throws NullPointerException on the first getter.
    return new LocalPartitionState()
        .setPartitionId(lps.getPartitionId())
        .setNodeName(lps.getNodeName())
        .setEstimatedRows(lps.getEstimatedRows())
        .setSchemaName(lps.getSchemaName())
        .setTableName(lps.getTableName())
        .setZoneName(lps.getZoneName())
        .setPartitionState(lps.getState());
  }

  /**
   * The global view has no node name or row estimate, so only the partition id, the schema, table
   * and zone names and the state are carried over.
   */
  public static GlobalPartitionState mapGlobalPartitionStates(GlobalPartitionStateResponse gps) {
    return new GlobalPartitionState()
        .setPartitionId(gps.getPartitionId())
        .setSchemaName(gps.getSchemaName())
        .setTableName(gps.getTableName())
        .setZoneName(gps.getZoneName())
        .setPartitionState(gps.getState());
  }

}
