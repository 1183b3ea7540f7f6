/*
 * Serves a stored resource as a file download: the single GET handler fetches its metadata and
 * content from the resource service and returns them as an octet-stream attachment, or 404 when
 * either lookup comes back empty.
 */
package org.renvano.gmc.resource.controller;

import java.util.Optional;

import org.renvano.gmc.dto.resource.ResourceMetadata;
import org.renvano.gmc.resource.service.ResourceService;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * REST Controller to work with resources.
 */
@Controller
@RequestMapping("/api/v1/resources")
public class ResourceController {
    /** Resource service. */
    private final ResourceService rsrcSrvc;

    /**
     * @param rsrcSvc Resource service.
     */
    public ResourceController(ResourceService rsrcSvc) {
        rsrcSrvc = rsrcSvc;
    }

    /**
     * Method to get resource by its id.
     *
     * @param resId Resource id.
     */
    @GetMapping("/download/{resId}")
    public ResponseEntity<Resource> getResource(@PathVariable("resId") String resId) {
        // Both lookups run before the check, so a resource with content but no metadata, or the
        // reverse, still yields 404.
        Optional<ResourceMetadata> metadataOpt = rsrcSrvc.getResourceMetadata(resId);
        Optional<Resource> rsrcOpt = rsrcSrvc.getResource(resId);

        if (metadataOpt.isPresent() && rsrcOpt.isPresent()) {
            ResourceMetadata metadata = metadataOpt.get();

            HttpHeaders headers = new HttpHeaders();

            // The attachment disposition makes clients save the body under the metadata's file
            // name instead of rendering it.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + metadata.getFileName());

            // Content-Length comes from the metadata size, not from the resource itself, so the
            // two must stay consistent.
            return ResponseEntity.ok()
                .headers(headers)
                .contentLength(metadata.getSize())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(rsrcOpt.get());
        }
        else
            return ResponseEntity.notFound().build();
    }
}
