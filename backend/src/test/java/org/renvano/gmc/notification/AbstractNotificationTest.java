package org.renvano.gmc.notification;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.renvano.gmc.AbstractAppTest;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.alert.AlertService;
import org.renvano.gmc.services.alert.TriggerService;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** Alerts and notifications tests: a GridGain 8 cluster attached to the admin, metric values fed to the triggers. */
abstract class AbstractNotificationTest extends AbstractAppTest {
    /** Cluster metric the alerts watch. */
    static final String METRIC = "cluster.ServerNodesCount";

    /** JSON. */
    final ObjectMapper json = new ObjectMapper();

    /** Clusters. */
    @Autowired
    ClusterService clusterSrvc;

    /** Accounts. */
    @Autowired
    AccountDetailsService accounts;

    /** Alerts. */
    @Autowired
    AlertService alertSrvc;

    /** Alert triggers (fed by the metric collector). */
    @Autowired
    TriggerService triggerSrvc;

    /**
     * Registers a cluster as its agent's first connection does and attaches it to the admin as the token attach does.
     *
     * @return Cluster id.
     */
    UUID attachCluster(String tag) {
        UUID id = UUID.randomUUID();

        clusterSrvc.save(Ignite2ClusterInfo.builder().id(id).tag(tag).build());
        clusterSrvc.attachToPersonalTeam((Account)accounts.loadUserByUsername(ADMIN), id);

        return id;
    }

    /** Feeds one value of the cluster metric at the given time to the triggers. */
    void metric(UUID clusterId, long ts, long val) {
        triggerSrvc.processMetrics(clusterId, clusterSrvc.findClusterInfo(clusterId).getTag(), List.of(new SimpleMetric(METRIC, ts, null, val)));
    }

    /** @return Id of a new alert "nodes &lt; 2" on the cluster metric, created over HTTP. */
    UUID createAlert(Browser admin, UUID clusterId, String extra) throws Exception {
        String req = "[{\"tag\":\"few nodes\",\"condition\":{\"type\":\"CLUSTER\",\"template\":\"" + METRIC +
            "\",\"conditionType\":\"LESS_THAN\",\"thresholdValue\":2}" + extra + "}]";

        assertThat(admin.json("PUT", "/api/v1/clusters/" + clusterId + "/alerts", req).statusCode()).isEqualTo(200);

        return alertSrvc.findAlerts(clusterId).iterator().next().getId();
    }

    /** @return Parsed JSON. */
    JsonNode read(String body) throws Exception {
        return json.readTree(body);
    }
}
