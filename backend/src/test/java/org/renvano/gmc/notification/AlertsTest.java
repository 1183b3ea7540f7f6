/*
 * Drives the per-cluster alert REST API and the alert topic, feeding values of the server-count
 * metric straight to the trigger service instead of waiting for a metric collector. Each test
 * attaches its own cluster under its own tag, so the alert and event listings it reads hold only
 * what that test made. Grace-period tests pass timestamps built as a base time t0 plus offsets, so
 * the outcome depends on those timestamps rather than on real waiting. Results are read back as
 * HTTP JSON and, where simpler, from the alert service directly.
 */
package org.renvano.gmc.notification;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.Stomp;

import static org.assertj.core.api.Assertions.assertThat;

/** Alerts on a cluster and the alert events their metric conditions raise. */
class AlertsTest extends AbstractNotificationTest {
    /** Create, push to the browser, update, trigger, list the event, delete. */
    @Test
    void alertLifecycle() throws Exception {
        // A fresh cluster keeps this test's event list empty at the start, which the count of one
        // event below relies on.
        UUID cid = attachCluster("alerts");
        Browser admin = signIn(ADMIN, PWD);
        String path = "/api/v1/clusters/" + cid + "/alerts/";

        // The topic is subscribed before the alert exists, so the push that creation causes is
        // seen; closing the session ends the subscription.
        try (Stomp stomp = browserStomp(ADMIN, PWD)) {
            String topic = "/topic/cluster/alerts/" + cid;

            stomp.subscribe(topic);
            // The first message after subscribing is the cluster's current alert list, empty for a
            // new cluster.
            assertThat(stomp.next(topic)).isEqualTo("[]");

            // No extra fields means no grace period, so a single bad value should be enough to
            // raise an event.
            UUID alertId = createAlert(admin, cid, "");

            assertThat(stomp.next(topic)).contains("few nodes", alertId.toString());
            assertThat(admin.json("PATCH", path + alertId, "{\"tag\":\"too few nodes\"}").statusCode()).isEqualTo(200);

            // Value 1 is below the threshold 2, so the condition holds at once.
            metric(cid, System.currentTimeMillis(), 1);

            JsonNode alert = read(admin.send("GET", path + alertId, null, null).body());
            assertThat(alert.get("tag").asText()).isEqualTo("too few nodes");
            assertThat(alert.at("/condition/type").asText()).isEqualTo("CLUSTER");
            // One event of this alert is still alerting, since no good value has followed.
            assertThat(alert.get("activeEvents").asInt()).isEqualTo(1);

            JsonNode evts = read(admin.send("GET", path + "events", null, null).body());
            assertThat(evts).hasSize(1);
            assertThat(evts.get(0).get("state").asText()).isEqualTo("ALERTING");
            // The event message is expected to spell out the metric, the operator and the
            // threshold.
            assertThat(evts.get(0).get("message").asText()).contains(METRIC, "<", "2");

            String evtId = evts.get(0).get("id").asText();
            assertThat(read(admin.send("GET", path + "events/" + evtId, null, null).body()).get("alertId").asText())
                .isEqualTo(alertId.toString());
            // Deleting the event empties the listing but leaves the alert, which is deleted on its
            // own next.
            assertThat(admin.send("DELETE", path + "events/" + evtId, null, null).statusCode()).isEqualTo(200);
            assertThat(read(admin.send("GET", path + "events", null, null).body())).isEmpty();

            assertThat(admin.send("DELETE", path + alertId, null, null).statusCode()).isEqualTo(200);
            assertThat(alertSrvc.findAlerts(cid)).isEmpty();
        }
    }

    /** Within the grace period no event; after it ALERTING, and GOOD once the value is back. */
    @Test
    void gracePeriodThenRecovery() throws Exception {
        UUID cid = attachCluster("grace");
        Browser admin = signIn(ADMIN, PWD);
        UUID alertId = createAlert(admin, cid, ",\"gracePeriod\":60000");
        long t0 = System.currentTimeMillis();

        // Worked trace with a 60000 ms grace: bad at t0 starts the spell, and t0+30000 is only 30
        // s in, so no event yet.
        metric(cid, t0, 1);
        metric(cid, t0 + 30_000, 1);
        assertThat(read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/events", null, null).body())).isEmpty();

        // At t0+61000 the spell is 61 s old, past the grace, so ALERTING; the value 5 at t0+62000
        // is no longer below 2, so GOOD follows.
        metric(cid, t0 + 61_000, 1);
        metric(cid, t0 + 62_000, 5);

        Set<String> states = new HashSet<>();
        read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/events", null, null).body())
            .forEach(e -> states.add(e.get("state").asText()));
        // The set ignores order and duplicates, so only the two states matter, not their sequence.
        assertThat(states).containsExactlyInAnyOrder("ALERTING", "GOOD");

        JsonNode alert = read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/" + alertId, null, null).body());
        assertThat(alert.get("activeEvents").asInt()).isZero();
        // After recovery nothing is active, yet the alert counts one firing.
        assertThat(alert.get("triggerCount").asInt()).isEqualTo(1);
    }

    /** A value gone bad after a long good spell waits out the grace period too. */
    @Test
    void graceAfterGoodSpell() throws Exception {
        UUID cid = attachCluster("spell");
        Browser admin = signIn(ADMIN, PWD);
        createAlert(admin, cid, ",\"gracePeriod\":60000");
        long t0 = System.currentTimeMillis();

        // The grace is counted from the first bad value, not from t0: 5 at t0 is good, and 1 at
        // t0+120000 starts the spell.
        metric(cid, t0, 5);
        metric(cid, t0 + 120_000, 1);
        assertThat(read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/events", null, null).body())).isEmpty();

        // This is 61 s after the first bad value, so the alert now fires.
        metric(cid, t0 + 181_000, 1);
        assertThat(read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/events", null, null).body()).get(0)
            .get("state").asText()).isEqualTo("ALERTING");
    }

    /** A cache condition reads back as it was created: its type, cache and template. */
    @Test
    void cacheAlertReadsBack() throws Exception {
        UUID cid = attachCluster("cache");
        Browser admin = signIn(ADMIN, PWD);

        // A cache condition carries a cache id and a wildcard template, both expected back
        // unchanged.
        assertThat(admin.json("PUT", "/api/v1/clusters/" + cid + "/alerts", "[{\"tag\":\"slow gets\",\"condition\":" +
            "{\"type\":\"CACHE\",\"cacheId\":\"orders\",\"template\":\"cache.*.GetTime\",\"conditionType\":" +
            "\"GREATER_THAN\",\"thresholdValue\":5}}]").statusCode()).isEqualTo(200);

        UUID alertId = alertSrvc.findAlerts(cid).iterator().next().getId();
        JsonNode cond = read(admin.send("GET", "/api/v1/clusters/" + cid + "/alerts/" + alertId, null, null).body())
            .get("condition");

        assertThat(cond.get("type").asText()).isEqualTo("CACHE");
        assertThat(cond.get("cacheId").asText()).isEqualTo("orders");
        assertThat(cond.get("template").asText()).isEqualTo("cache.*.GetTime");
    }

    /** Alerts are reached only through an attached cluster that holds them; bad requests are refused. */
    @Test
    void refusedOutsideOwnCluster() throws Exception {
        UUID cid = attachCluster("own");
        UUID other = attachCluster("other");
        Browser admin = signIn(ADMIN, PWD);
        UUID alertId = createAlert(admin, cid, "");

        // A random id names no cluster attached to the admin, so the request is forbidden.
        assertThat(admin.json("PUT", "/api/v1/clusters/" + UUID.randomUUID() + "/alerts", "[]").statusCode()).isEqualTo(403);
        // The alert exists, but under another cluster; any error status passes.
        assertThat(admin.send("GET", "/api/v1/clusters/" + other + "/alerts/" + alertId, null, null).statusCode())
            .isGreaterThanOrEqualTo(400);
        // An alert with no condition is refused.
        assertThat(admin.json("PUT", "/api/v1/clusters/" + cid + "/alerts", "[{\"tag\":\"no condition\"}]").statusCode())
            .isGreaterThanOrEqualTo(400);
        assertThat(admin.json("DELETE", "/api/v1/clusters/" + cid + "/alerts", "[]").statusCode()).isGreaterThanOrEqualTo(400);
        // None of the refused requests added, changed or removed the one alert.
        assertThat(alertSrvc.findAlerts(cid)).hasSize(1);
    }
}
