/*
 * Records cluster sessions: openSession stores a statistic keyed by the given id with the cluster
 * and the start time, and closeSession later adds the end time to that same record. Closing an id
 * that was never opened does nothing. getStatistics passes a timestamp range straight to the
 * repository.
 */
package org.renvano.gmc.services;

import java.util.Optional;
import java.util.UUID;

import org.renvano.gmc.dto.ClusterStatistic;
import org.renvano.gmc.repositories.ClusterStatisticRepository;
import org.springframework.stereotype.Service;

@Service
public class ClusterStatisticService {

    private final ClusterStatisticRepository repo;

    public ClusterStatisticService(ClusterStatisticRepository repo) {
        this.repo = repo;
    }

    public Iterable<ClusterStatistic> getStatistics(long fromTs, long toTs) {
        return repo.findByTimestamp(fromTs, toTs);
    }

    public void openSession(String id, UUID clusterId) {
        ClusterStatistic stat = new ClusterStatistic()
            .setId(id)
            .setClusterId(clusterId)
            .setStartTimestamp(System.currentTimeMillis());

        repo.save(id, stat);
    }

    public void closeSession(String id) {
        // Reads the existing record, sets its end time and saves it back under the same id, so the
        // start time and cluster are kept.
        Optional<ClusterStatistic> optStat = repo.findById(id);

        if (optStat.isPresent()) {
            ClusterStatistic stat = optStat.get();
            stat.setEndTimestamp(System.currentTimeMillis());

            repo.save(id, stat);
        }
    }
}
