/*
 * Pushes the full current list of an account's workspace groups, mapped to response objects, to
 * that account's user destination, so any change is followed by a complete refresh rather than a
 * diff.
 */
package org.renvano.gmc.services;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.repositories.WorkspaceGroupRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.WorkspaceGroupMapper;
import org.renvano.gmc.web.model.workspace.WorkspaceGroupResponse;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/** Resend groups with workspaces on changes */
@Service
@RequiredArgsConstructor
public class WorkspaceGroupMessagingService {
    /** */
    private final SimpMessagingTemplate messagingTemplate;

    /** */
    private final WorkspaceGroupRepository repo;

    /** */
    public void sendGroups(UUID accId) {
        // The account id string is used as the user name, so delivery reaches that user's sessions
        // subscribed to the groups topic.
        messagingTemplate.convertAndSendToUser(
            accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/workspace/groups"),
            groups(accId)
        );
    }

    /** */
    private List<WorkspaceGroupResponse> groups(UUID accId) {
        return CollectionUtils.mapToList(repo.findByAccountId(accId), WorkspaceGroupMapper::from);
    }
}
