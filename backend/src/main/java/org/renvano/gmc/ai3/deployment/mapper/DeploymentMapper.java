/*
 * Turns flat deployment-unit rows, one per unit version, into one response per unit that nests its
 * versions; rows are grouped by unit id, and each row becomes a version entry.
 */
package org.renvano.gmc.ai3.deployment.mapper;

import java.util.List;
import java.util.stream.Collectors;

import org.renvano.gmc.ai3.deployment.dto.DeploymentUnit;
import org.renvano.gmc.ai3.deployment.dto.DeploymentUnitResponse;
import org.renvano.gmc.utils.CollectionUtils;

public class DeploymentMapper {

    public static List<DeploymentUnitResponse> toDeploymentUnitResponses(List<DeploymentUnit> units) {
        // Hash grouping means unit order need not follow the input, while versions keep input
        // order within a unit; rows A/v1, B/v1, A/v2 give A with v1 and v2, then B.
        return units.stream()
            .collect(Collectors.groupingBy(DeploymentUnit::getUnitId))
            .values().stream()
            .map(group -> {
                // A group is never empty, so this is safe; its first row alone supplies the unit
                // id and name.
                DeploymentUnit unit = group.iterator().next();
                return new DeploymentUnitResponse(
                    unit.getUnitId(),
                    unit.getUnitName(),
                    CollectionUtils.mapToList(group, DeploymentMapper::toDeploymentUnitVersionResponse)
                );
            })
            .toList();
    }

    private static DeploymentUnitResponse.DeploymentUnitVersionResponse toDeploymentUnitVersionResponse(DeploymentUnit unit) {
        return new DeploymentUnitResponse.DeploymentUnitVersionResponse(
                unit.getVersionId(),
                unit.getVersion(),
                unit.getCreatedAt(),
                unit.getStatus(),
                unit.getDeployedAt(),
                unit.getInitialNodes(),
                unit.getArtifacts()
        );
    }
}
