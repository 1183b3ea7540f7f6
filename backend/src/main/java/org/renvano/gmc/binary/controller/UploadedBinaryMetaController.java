package org.renvano.gmc.binary.controller;

import jakarta.validation.Valid;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.binary.dto.BinaryMetaUploadRequest;
import org.renvano.gmc.binary.service.UploadedBinaryMetaService;
import org.renvano.gmc.dto.Account;
import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Uploaded binary metadata files controller
 */
@RestController
@RequestMapping(path = {"/api/v1/binary-meta/resources", "/api/v1/internal/binary-meta/resources"})
@RequiredArgsConstructor
public class UploadedBinaryMetaController {

  /** */
  private final UploadedBinaryMetaService service;

  /**
   * Upload binary meta resource
   * @param account owner account (optional)
   * @param request request
   * @param file uploaded binary meta file
   * @throws IOException in case of I/O error
   */
  @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public void upload(@AuthenticationPrincipal Account account,
      @RequestPart @Valid BinaryMetaUploadRequest request,
      @RequestPart MultipartFile file) throws IOException {
    service.upload(request.getResourceId(), file.getResource(), account);
  }
}
