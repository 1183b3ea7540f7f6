package org.renvano.gmc.dto.workspace;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.common.Utils;

/**
 * Workspace model deserialized from json string (message)
 */
@Data
@Accessors(chain = true)
public class WorkspaceModel {
    /** Workspace id. */
    private String id;

    /** Minimum ignite version required to run the workspace on cluster. */
    private String igniteBaseVersion;

    /** References to metadata which is received directly from cluster during workspace creation. */
    private ObjectNode metadata;

    /** Set of widgets. */
    private Collection<Widget> widgets;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(WorkspaceModel.class, this);
    }

    /**
     * Widget data
     */
    @Data
    @Accessors(chain = true)
    public static class Widget {
        /** Widget component name */
        private String component;

        /** Widget metadata */
        private Metadata metadata;

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(Widget.class, this);
        }
    }

    /**
     * Widget metadata
     */
    @Data
    @Accessors(chain = true)
    public static class Metadata{
        /** Metric model for a widget based on a single metric. */
        private MetricMetadata metric;

        /** Metric models for a widget based on a multiple metric. */
        private Collection<MetricMetadata> metrics;
        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(Metadata.class, this);
        }
    }

    /**
     * Metric metadata
     */
    @Data
    @Accessors(chain = true)
    @NoArgsConstructor
    public static class MetricMetadata {
        /** Parts of template expression. */
        private Collection<String> template;

        /** Consistent ids of selected nodes. Defaults to '*' if nothing specified.*/
        private Collection<String> nodeConsistentIds;

        /**
         * Constructor.
         * @param template Template as a string.
         */
        public MetricMetadata(String template) {
            this(template, null);
        }

        /**
         * Constructor.
         * @param template Template.
         * @param nodeConsistentIds Consistent ids of selected nodes.
         */
        public MetricMetadata(String template, Collection<String> nodeConsistentIds) {
            this.template = Utils.splitToTiers(template);

            this.nodeConsistentIds = F.isEmpty(nodeConsistentIds) ? List.of("*") : nodeConsistentIds;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(MetricMetadata.class, this);
        }
    }
}
