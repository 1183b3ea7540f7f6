package org.renvano.gmc.services.metric.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.renvano.control.agent.dto.metric.MetricSchemaItem;
import org.renvano.control.agent.dto.metric.VarIntReader;
import org.springframework.stereotype.Service;

import static org.renvano.control.agent.dto.metric.MetricType.findByType;
import static org.renvano.gmc.utils.ByteBufferUtils.readBytes;
import static org.renvano.gmc.utils.ByteBufferUtils.readPaddedString;

/** Metric mapper to map between byte buffer and DTO model. */
@Service
public class BinaryMetricMapper {
    /** Deserializes a metric packet. */
    public MetricResponseV2 deserializeToMetric(byte[] bytes) {
        ByteBuffer buf = byteBuffer(bytes);

        MetricResponseV2.MetricResponseV2Builder<?, ?> metricBuilder = MetricResponseV2.builder();

        buf.getInt(); // head

        short ver = buf.getShort(); // version

        metricBuilder.protocolVersion(ver);

        long ts = buf.getLong(); // ts (long)

        metricBuilder.timestamp(ts);

        int schemaVer = buf.getInt(); // schema version

        metricBuilder.schemaVer(schemaVer);

        buf.getInt(); // schema offset

        int schemaSize = buf.getInt();

        buf.getInt(); // data offset

        int dataSize = buf.getInt();

        metricBuilder.dataSize(dataSize);

        metricBuilder.clusterId(new UUID(buf.getLong(), buf.getLong()));

        metricBuilder.userTag(readPaddedString(buf)); // optional userTag

        metricBuilder.consistentId(readPaddedString(buf)); // consistentId

        if (schemaSize != 0)
            metricBuilder.schema(deserializeToSchema(readBytes(buf, schemaSize)));

        if (dataSize != 0)
            metricBuilder.data(deserializeToData(readBytes(buf, dataSize)));

        return metricBuilder.build();
    }

    /** Deserializes a metric schema. */
    public MetricSchemaV2 deserializeToSchema(byte[] bytes) {
        ByteBuffer buf = byteBuffer(bytes);

        short regSchemasCnt = buf.getShort(); // registry schemas count

        buf.position(2 + regSchemasCnt * 4); // skip 4 bytes per registry schema

        short itemCnt = buf.getShort(); // number of metric registry schema items.

        List<MetricSchemaItem> metricSchemaItem = new ArrayList<>(itemCnt);

        for (int i = 0; i < itemCnt; i++) {
            short idx = buf.getShort(); // registrySchemas collection (index).

            String prefix = readPaddedString(buf); // registrySchemas index (short id) => prefix

            metricSchemaItem.add(new MetricSchemaItem(idx, prefix));
        }

        // Registry schemas.
        List<MetricRegistrySchemaV2> regSchemas = new ArrayList<>(regSchemasCnt);

        for (int i = 0; i < regSchemasCnt; i++) {
            int regSchemaLen = buf.getInt();

            ByteBuffer regSchemaBuf = byteBuffer(readBytes(buf, regSchemaLen - 4)); // length includes the size field

            List<MetricRegistrySchemaItemV2> regSchemaItems = new ArrayList<>();

            while (regSchemaBuf.remaining() != 0) {
                byte type = regSchemaBuf.get(); // metric type.

                String name = readPaddedString(regSchemaBuf);

                regSchemaItems.add(new MetricRegistrySchemaItemV2(name, findByType(type), null));
            }

            regSchemas.add(new MetricRegistrySchemaV2(regSchemaItems));
        }

        return new MetricSchemaV2(metricSchemaItem, regSchemas);
    }

    /** Wraps metric data into a reader. */
    private VarIntReader deserializeToData(byte[] bytes) {
        return new VarIntReader(bytes);
    }

    /** Wraps bytes into a little-endian buffer. */
    private ByteBuffer byteBuffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
