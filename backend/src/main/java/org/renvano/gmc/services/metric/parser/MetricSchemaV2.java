package org.renvano.gmc.services.metric.parser;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.renvano.control.agent.dto.metric.MetricSchemaItem;

/** Metric schema of a metric packet: registry prefixes and the registry schemas they point at. */
@Getter
@RequiredArgsConstructor
public class MetricSchemaV2 {
    /** Schema items: registry prefix and index of its registry schema. */
    private final List<MetricSchemaItem> items;

    /** Registry schemas. */
    private final List<MetricRegistrySchemaV2> registrySchemas;
}
