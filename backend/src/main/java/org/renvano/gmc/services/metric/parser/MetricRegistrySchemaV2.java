package org.renvano.gmc.services.metric.parser;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Schema of one metric registry: its metrics in data order. */
@Getter
@RequiredArgsConstructor
public class MetricRegistrySchemaV2 {
    /** Registry schema items. */
    private final List<MetricRegistrySchemaItemV2> items;
}
