/*
 * Base for query update bodies, holding the required name. The "type" property selects the scan or
 * SQL subclass on deserialization, and the self-referencing type parameter lets setName return the
 * caller's subclass.
 */
package org.renvano.gmc.web.model.query;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotEmpty;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.annotation.MaxInputSize;
import org.renvano.gmc.web.model.query.scan.ScanQueryUpdateRequest;
import org.renvano.gmc.web.model.query.sql.SqlQueryUpdateRequest;

/** DTO with attributes common for Query update. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // QueryCreateRequest uses the same "ScanQuery" and "SqlQuery" names for the create subclasses.
    @JsonSubTypes.Type(value = ScanQueryUpdateRequest.class, name = "ScanQuery"),
    @JsonSubTypes.Type(value = SqlQueryUpdateRequest.class, name = "SqlQuery")
})
public class QueryUpdateRequest<T extends QueryUpdateRequest<T>> {
    /** Query name. */
    @NotEmpty
    @MaxInputSize
    private String name;

    /** @return Query name. */
    public String getName() {
        return name;
    }

    /**
     * @return Updated request.
     * @param name New name.
     */
    public T setName(String name) {
        this.name = name;

        // This unchecked cast holds only when a subclass passes itself as T, as
        // ScanQueryUpdateRequest does, so setName("a").setCacheName("c") compiles.
        return (T)this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(QueryUpdateRequest.class, this);
    }
}
