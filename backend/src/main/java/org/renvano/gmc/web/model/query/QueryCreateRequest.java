package org.renvano.gmc.web.model.query;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.UUID;

import org.renvano.gmc.web.model.query.scan.ScanQueryCreateRequest;
import org.renvano.gmc.web.model.query.sql.SqlQueryCreateRequest;

/** DTO with all required attributes to create SQL or scan query. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ScanQueryCreateRequest.class, name = "ScanQuery"),
    @JsonSubTypes.Type(value = SqlQueryCreateRequest.class, name = "SqlQuery")
})
public interface QueryCreateRequest {
    /** @return Query id to use from client. */
    public UUID getId();
}
