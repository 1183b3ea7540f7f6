/*
 * Wrapper for a list of zones; @Valid runs bean validation on each element.
 */
package org.renvano.gmc.dto.gg9.table;

import jakarta.validation.Valid;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Zones {
    @Valid
    private List<Zone> zones;
}
