/*
 * Stores an uploaded binary metadata file as a resource keyed by its resource id. The upload
 * resolves the owner, checks the file extension, then checks that the key is free, and saves only
 * after both checks pass, so a rejected file is never written.
 */
package org.renvano.gmc.binary.service;

import java.io.IOException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.resource.service.ResourceService;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Service for uploaded binary metadata files
 */
@Service
@RequiredArgsConstructor
public class UploadedBinaryMetaService {
  /** */
  private static final String FILE_EXTENSION = "bin";

  /** */
  public static final UUID DEFAULT_OWNER_ACCOUNT_ID = UUID.fromString("0-0-0-0-0");

  /** */
  private final ResourceService resourceService;

  /**
   * Upload binary meta resource
   * @param resourceId resourceId
   * @param resource uploaded binary meta file
   * @param account owner account (optional)
   * @throws IOException in case of I/O error
   */
  public void upload(UUID resourceId, Resource resource, Account account) throws IOException {
    // A null account falls back to the shared default owner id.
    UUID accountId = account != null ? account.getId() : DEFAULT_OWNER_ACCOUNT_ID;

    // The comparison is exact and case-sensitive: "meta.bin" passes, while "meta.BIN" or a name
    // without an extension is rejected.
    if (!FILE_EXTENSION.equals(FilenameUtils.getExtension(resource.getFilename())))
      throw new IllegalArgumentException(GmcMessageSource.message("err.unsupported-binary-meta-file-extension"));

    String storageKey = resourceId.toString();

    // A second upload with the same resource id fails here instead of overwriting the stored file.
    if (resourceService.getResourceMetadata(storageKey).isPresent())
      throw new EntityAlreadyExistsException(GmcMessageSource.message("err.binary-meta-resource-already-exists"));

    resourceService.saveResource(storageKey, resource, resource.getFilename(), accountId, ResourceType.BINARY_META);
  }
}
