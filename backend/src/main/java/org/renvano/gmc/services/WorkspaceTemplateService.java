package org.renvano.gmc.services;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.workspace.WorkspaceTemplate;
import org.renvano.gmc.dto.workspace.WorkspaceTemplateDto;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.WorkspaceTemplateRepository;
import org.renvano.gmc.web.mapper.WorkspaceTemplateMapper;
import org.springframework.stereotype.Service;

/** */
@RequiredArgsConstructor
@Service
public class WorkspaceTemplateService {
    /** */
    private final WorkspaceTemplateRepository workspaceTemplateRepo;

    /** */
    private final WorkspaceTemplateMapper workspaceTemplateMapper;

    /**
     * @param workspaceTemplateDto Workspace template data to create.
     * @param accId Account ID to create template on.
     * @return Created workspace template.
     */
    public WorkspaceTemplateDto create(WorkspaceTemplateDto workspaceTemplateDto, UUID accId) {
        checkAccountId(accId, !workspaceTemplateDto.isCustom());
        checkWorkspaceTemplateName(accId, workspaceTemplateDto);

        UUID id = UUID.randomUUID();
        WorkspaceTemplate workspaceTemplate = workspaceTemplateMapper.map(workspaceTemplateDto, id, accId);

        workspaceTemplate = workspaceTemplateRepo.save(id, workspaceTemplate);

        return workspaceTemplateMapper.map(workspaceTemplate);
    }

    /**
     * @param workspaceTemplateDto Workspace template to update.
     * @param accId Account ID to update.
     * @return Updated workspace template.
     */
    public WorkspaceTemplateDto update(WorkspaceTemplateDto workspaceTemplateDto, UUID accId) {
        checkAccountId(accId, !workspaceTemplateDto.isCustom());

        UUID id = workspaceTemplateDto.getId();
        WorkspaceTemplate workspaceTemplate = workspaceTemplateMapper.map(workspaceTemplateDto, id, accId);
        WorkspaceTemplate updatedWorkspaceTemplate = workspaceTemplateRepo.saveOrUpdate(id, t -> {
            if (t == null || StringUtils.equalsIgnoreCase(t.getName(), workspaceTemplateDto.getName()))
                return workspaceTemplate;

            checkWorkspaceTemplateName(accId, workspaceTemplateDto);

            return workspaceTemplate;
        });

        return workspaceTemplateMapper.map(updatedWorkspaceTemplate);
    }

    /***
     * @param accountId Account where templates provided.
     * @return List of workspace template DTO.
     */
    public List<WorkspaceTemplateDto> list(UUID accountId) {
        return workspaceTemplateRepo.findByAccountIdIsNullOrAccountId(accountId).stream()
            .map(workspaceTemplateMapper::map)
            .collect(Collectors.toList());
    }

    /**
     * @param templateId Workspace template ID.
     * @param accId Account ID to check.
     * @return {@code true} if template is own by given account, {@code false} otherwise.
     */
    public boolean isOwner(UUID templateId, UUID accId) {
        return workspaceTemplateRepo.findByIdAndAccountId(templateId, accId).isPresent();
    }

    /**
     * @param id Workspace template ID.
     */
    public void delete(UUID id) {
        workspaceTemplateRepo.deleteById(id);
    }

    /**
     * @param accId Account ID.
     * @param isPredefined {@code true} if the entity is predefined, otherwise {@code false}
     */
    private void checkAccountId(UUID accId, boolean isPredefined) {
        boolean correct = (accId == null) == isPredefined;

        if (!correct)
            throw new IllegalArgumentException(GmcMessageSource.message("err.workspace-template-illegal-predefined-value"));
    }

    /**
     * @param accId Account ID to create template on.
     * @param workspaceTemplateDto Workspace template data to create.
     */
    private void checkWorkspaceTemplateName(UUID accId, WorkspaceTemplateDto workspaceTemplateDto) {
        if (workspaceTemplateRepo.findByAccountIdAndNameIgnoreCase(accId, workspaceTemplateDto.getName()).isPresent())
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.workspace-template-already-exists", workspaceTemplateDto.getName()));
    }
}
