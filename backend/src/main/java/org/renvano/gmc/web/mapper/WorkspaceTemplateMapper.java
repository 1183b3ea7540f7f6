package org.renvano.gmc.web.mapper;

import java.util.UUID;

import org.renvano.gmc.dto.workspace.WorkspaceTemplate;
import org.renvano.gmc.dto.workspace.WorkspaceTemplateDto;
import org.springframework.stereotype.Component;

/**
 * Workspace templates mapper.
 */
@Component
public class WorkspaceTemplateMapper {
    /**
     * @param dto Template from the UI.
     * @param id Template id.
     * @param accId Owner account id, {@code null} for a predefined template.
     * @return Template to store.
     */
    public WorkspaceTemplate map(WorkspaceTemplateDto dto, UUID id, UUID accId) {
        return WorkspaceTemplate.builder()
            .id(id)
            .accountId(accId)
            .name(dto.getName())
            .predefined(!dto.isCustom())
            .help(dto.getHelp())
            .jsonModel(dto.getJsonModel())
            .build();
    }

    /**
     * @param tpl Stored template.
     * @return Template for the UI.
     */
    public WorkspaceTemplateDto map(WorkspaceTemplate tpl) {
        return new WorkspaceTemplateDto()
            .setId(tpl.getId())
            .setName(tpl.getName())
            .setCustom(!tpl.isPredefined())
            .setHelp(tpl.getHelp())
            .setJsonModel(tpl.getJsonModel());
    }
}
