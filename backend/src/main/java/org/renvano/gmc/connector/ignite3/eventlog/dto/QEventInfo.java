package org.renvano.gmc.connector.ignite3.eventlog.dto;

import com.querydsl.core.annotations.Generated;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.UUID;

/**
 * QEventInfo is a Querydsl query type for EventInfo
 */
@Generated("com.querydsl.codegen.DefaultEntitySerializer")
public class QEventInfo extends EntityPathBase<EventInfo> {

    private static final long serialVersionUID = -1203606933L;

    public static final QEventInfo eventInfo = new QEventInfo("eventInfo");

    public final MapPath<String, Object, SimplePath<Object>> attributes = this.<String, Object, SimplePath<Object>>createMap("attributes", String.class, Object.class, SimplePath.class);

    public final ComparablePath<UUID> clusterId = createComparable("clusterId", UUID.class);

    public final ComparablePath<UUID> id = createComparable("id", UUID.class);

    public final StringPath nodeName = createString("nodeName");

    public final StringPath productVersion = createString("productVersion");

    public final NumberPath<Long> timestamp = createNumber("timestamp", Long.class);

    public final StringPath type = createString("type");

    public final StringPath user = createString("user");

    public final StringPath userProvider = createString("userProvider");

    public QEventInfo(String variable) {
        super(EventInfo.class, PathMetadataFactory.forVariable(variable));
    }

    public QEventInfo(Path<? extends EventInfo> path) {
        super(path.getType(), path.getMetadata());
    }

    public QEventInfo(PathMetadata metadata) {
        super(EventInfo.class, metadata);
    }

}
