/*
 * Stores and reads table metadata for each cluster: global partition states, zone data
 * distributions, zones and table infos, each in its own repository keyed by cluster id. The save
 * methods return their input as given. Zones and table infos are replaced as a whole: the
 * cluster's old entries are deleted before the new map is written. For partition states and
 * distributions the getters return an empty value instead of nothing when no data is stored.
 */
package org.renvano.gmc.services.gg9;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.renvano.gmc.dto.gg9.table.TableInfoKey;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.renvano.gmc.dto.gg9.table.ZoneDataDistribution;
import org.renvano.gmc.dto.gg9.table.ZoneKey;
import org.renvano.gmc.repositories.GlobalPartitionStatesRepository;
import org.renvano.gmc.repositories.TableInfoRepository;
import org.renvano.gmc.repositories.ZoneDataDistributionRepository;
import org.renvano.gmc.repositories.ZoneRepository;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TableService {

    /**
     * One shared instance is returned for every cluster that has no stored partition states.
     */
    public static final GlobalPartitionStates EMPTY_GLOBAL_PARTITION_STATES = new GlobalPartitionStates().setStates(List.of());
    private final GlobalPartitionStatesRepository globalPartRepo;
    private final ZoneRepository zonesRepo;
    private final TableInfoRepository tableInfoRepo;
    private final ZoneDataDistributionRepository zoneDataDistributionRepo;

    public GlobalPartitionStates saveGlobalPartitionStates(UUID clusterId, GlobalPartitionStates states) {
        globalPartRepo.save(clusterId, states);

        return states;
    }

    public GlobalPartitionStates getGlobalPartitionStates(UUID clusterId) {
        return globalPartRepo.findById(clusterId).orElse(EMPTY_GLOBAL_PARTITION_STATES);
    }

    public Collection<ZoneDataDistribution> saveZoneDataDistributions(UUID clusterId, Collection<ZoneDataDistribution> states) {
        zoneDataDistributionRepo.save(clusterId, states);

        return states;
    }
    public Collection<ZoneDataDistribution> getZoneDataDistributions(UUID clusterId) {
        return zoneDataDistributionRepo.findById(clusterId).orElse(Collections.emptyList());
    }

    public List<Zone> saveZones(UUID clusterId, List<Zone> zones) {
        // Each key is the cluster id plus the zone name, and Collectors.toMap throws
        // IllegalStateException on a duplicate key. Two zones with the same name therefore fail
        // the save before anything is deleted.
        Map<ZoneKey, Zone> zoneMap = zones.stream().collect(Collectors.toMap(z -> new ZoneKey(clusterId, z.getZoneName()), Function.identity()));

        // Deleting first removes zones left out of the new list, so afterwards the cluster holds
        // exactly the given zones.
        zonesRepo.deleteAllByClusterId(clusterId);
        zonesRepo.save(zoneMap);

        return zones;
    }

    public List<Zone> getZones(UUID clusterId) {
        return zonesRepo.findAllByClusterId(clusterId);
    }

    public List<TableInfo> saveTableInfos(UUID clusterId,List<TableInfo> tableInfos) {
        // Each key is cluster id, schema name and table name; for example, two entries for
        // PUBLIC.PERSON throw during collection, before the delete, leaving the stored data
        // unchanged.
        Map<TableInfoKey, TableInfo> tableInfosMap = tableInfos.stream()
            .collect(Collectors.toMap(el -> new TableInfoKey(clusterId, el.getSchemaName(), el.getTableName()), Function.identity()));

        tableInfoRepo.deleteAllByClusterId(clusterId);
        tableInfoRepo.save(tableInfosMap);

        return tableInfos;
    }

    public List<TableInfo> getTableInfos(UUID clusterId) {
        return tableInfoRepo.findAllByClusterId(clusterId);
    }
}
