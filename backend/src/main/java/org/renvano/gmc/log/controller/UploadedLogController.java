package org.renvano.gmc.log.controller;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.log.service.UploadedLogService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** Controller for logs uploaded from a remote cluster. */
@RequestMapping("/api/v1/cluster-logs")
@RestController
@RequiredArgsConstructor
public class UploadedLogController {
    private final UploadedLogService logSrvc;

    /**
     * Uploads file to the pending request with the specified id
     *
     * @param resId Resource id.
     * @param files uploaded log files.
     */
    @PutMapping(value = "/{resId}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public void upload(@PathVariable("resId") UUID resId, @RequestPart(name = "files") List<MultipartFile> files) {
        logSrvc.addResourcesToArchive(resId, CollectionUtils.mapToList(files, MultipartFile::getResource));
    }
}
