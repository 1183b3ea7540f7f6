package org.renvano.gmc.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionState;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.services.gg9.TableService;
import org.renvano.gmc.Stomp;
import org.springframework.beans.factory.annotation.Autowired;

/** The health report of a cluster. */
class HealthReportTest extends AbstractResourceTest {
    /** JSON. */
    private final ObjectMapper json = new ObjectMapper();

    /** Cluster service. */
    @Autowired
    private ClusterService clusterSrvc;

    /** GG9 table service. */
    @Autowired
    private TableService tableSrvc;

    /** A GG8 cluster whose agent reports an offline baseline node: alerts good, offline nodes warned about. */
    @Test
    void reportOfAttachedCluster() throws Exception {
        Browser b = signIn(newUser(), PWD);
        UUID clusterId = UUID.randomUUID();

        try (Stomp agent = attach(b, clusterId)) {
            assertThat(report(b, clusterId, "OfflineNodes").get("condition").asText()).isEqualTo("GOOD");

            agent.send("/app/agent/cluster/topology/" + clusterId, "{\"topologyVersion\":2,\"nodes\":[" +
                "{\"consistentId\":\"n1\",\"order\":1,\"baselineNode\":true,\"online\":true}," +
                "{\"consistentId\":\"n2\",\"order\":2,\"baselineNode\":true,\"online\":false}]}");

            JsonNode offline = null;

            for (int i = 0; i < 50 && (offline == null || !"WARNING".equals(offline.get("condition").asText())); i++) {
                Thread.sleep(200);
                offline = report(b, clusterId, "OfflineNodes");
            }

            assertThat(offline.get("condition").asText()).isEqualTo("WARNING");
            assertThat(offline.get("description").asText()).contains("n2").doesNotContain("n1");
            assertThat(report(b, clusterId, "Alerts").get("condition").asText()).isEqualTo("GOOD");
        }
    }

    /**
     * A GG9 cluster's report rates its global partition states (the worst decides) and has no GG8-only reports.
     * Attaching a GG9 cluster is refused while unlicensed, so the cluster and its states are stored as the
     * connector's handlers store them.
     */
    @Test
    void gg9PartitionStatesReported() throws Exception {
        UUID clusterId = UUID.randomUUID();

        clusterSrvc.save(new Ignite3ClusterInfo().setClusterId(clusterId).setId(clusterId).setEdition("RENVANO_9"));
        tableSrvc.saveGlobalPartitionStates(clusterId, new GlobalPartitionStates().setStates(List.of(
            state(0, "AVAILABLE"), state(2, "DEGRADED"), state(1, "DEGRADED"), state(5, "UNAVAILABLE"))));

        Browser b = signIn(ADMIN, PWD);
        JsonNode loss = report(b, clusterId, "PartitionLoss");

        assertThat(loss.get("condition").asText()).isEqualTo("BAD");
        assertThat(loss.get("description").asText())
            .isEqualTo("Table PUBLIC.T: degraded partitions 1, 2\n\nTable PUBLIC.T: unavailable partitions 5");
        assertThat(report(b, clusterId, "OfflineNodes")).isNull();
    }

    /** @return Partition state of table PUBLIC.T. */
    private static GlobalPartitionState state(int part, String state) {
        return new GlobalPartitionState().setPartitionId(part).setSchemaName("PUBLIC").setTableName("T")
            .setPartitionState(state);
    }

    /** There is no report of an unknown cluster. */
    @Test
    void unknownClusterRefused() {
        assertThat(signIn(ADMIN, PWD).send("GET", "/api/v1/clusters/" + UUID.randomUUID() + "/health/reports",
            null, null).body()).contains("Cluster not found");
    }

    /** @return The named report of the cluster. */
    private JsonNode report(Browser b, UUID clusterId, String name) throws Exception {
        for (JsonNode r : json.readTree(b.send("GET", "/api/v1/clusters/" + clusterId + "/health/reports", null, null).body())) {
            if (name.equals(r.get("reportName").asText()))
                return r;
        }

        return null;
    }
}
