/*
 * Accepts OpenTelemetry metric exports as protobuf over HTTP POST and passes each resource's scope
 * metrics to the metric service, keyed by a cluster UUID and a node name taken from that
 * resource's attributes. Each resource batch is handled on its own, so one malformed batch is
 * logged and skipped while the others are still saved.
 */
package org.renvano.gmc.connector.ignite3.metric.controller;

import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.resource.v1.Resource;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.ignite3.metric.service.OtlpMetricService;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
public class OtplMetricController {

    final static String CLUSTER_ID_ATTRIBUTE = "service.name";

    final static String NODE_NAME_ATTRIBUTE = "service.instance.id";

    private final OtlpMetricService metricSrvc;

    @PostMapping(value = "/api/v1/metrics", produces = "application/x-protobuf", consumes = "application/x-protobuf")
    public ExportMetricsServiceResponse export(@RequestBody ExportMetricsServiceRequest req) {
        for (ResourceMetrics batch : req.getResourceMetricsList()) {
            try {
                Resource rsrc = batch.getResource();
                // Collectors.toMap throws IllegalStateException if a resource repeats an attribute
                // key, and the catch below turns that into a skipped batch.
                Map<String, AnyValue> attrs = rsrc.getAttributesList().stream().collect(
                    Collectors.toMap(KeyValue::getKey, KeyValue::getValue));
                // A missing attribute makes get return null and fails with NullPointerException,
                // and a value that is not a UUID throws IllegalArgumentException; either one drops
                // only this batch.
                final UUID clusterId = UUID.fromString(attrs.get(CLUSTER_ID_ATTRIBUTE).getStringValue());
                final String nodeName = attrs.get(NODE_NAME_ATTRIBUTE).getStringValue();

                metricSrvc.saveMetrics(clusterId, nodeName, batch.getScopeMetricsList());
            } catch (Exception e) {
                log.warn("Failed to parse metric package", e);
            }
        }

        // The reply is the same empty response however many batches were dropped, so the sender
        // never sees which of them failed.
        return ExportMetricsServiceResponse.newBuilder().build();
    }
}
