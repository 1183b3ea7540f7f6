/*
 * Deploys and undeploys unit versions on an Ignite 3 cluster through the cluster's deployment REST
 * API. For a deploy, each artifact in the request is resolved to a URI and downloaded into a temp
 * file on the deployment scheduler. The files are then sent together in one deploy call and
 * deleted once that call finishes. Both operations turn a false result into an error. A 4xx
 * response is turned into a ConnectorException built by handleDeploymentError.
 */
package org.renvano.gmc.connector.ignite3.deployunit.service;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.DeployMode;
import org.apache.ignite.rest.client.model.Problem;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.ArtifactType;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.connector.config.ConnectorProperties;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Service
@RequiredArgsConstructor
@Slf4j
public class DeploymentManager {

    /**
     * Runs the blocking RestTemplate downloads so they stay off the calling reactive thread.
     */
    @Qualifier("deploymentScheduler")
    private final Scheduler deploymentScheduler;
    private final ConnectorProperties connectorProps;
    private final RestTemplate restTemplate;
    private final ClusterConnectionService connectionSrvc;

    /**
     * Completes empty when the cluster reports the unit deployed. It errors if an artifact type is
     * unknown (valueOf throws), if any download fails, or if the cluster answers false.
     */
    public Mono<Void> deployUnitVersion(UUID clusterId, @Nullable String authHdr, DeployUnitVersionRequest req) {
        return Flux.fromIterable(req.artifacts())
            .doOnNext(artifact -> log.warn("Deploying artifact: {}", artifact))
            .map(artifact -> switch (ArtifactType.valueOf(artifact.getType())) {
                // External links are used as given, only normalised through the URI builder.
                case EXTERNAL_LINK -> UriComponentsBuilder.fromUriString(artifact.getCoordinate()).build().toUriString();
                // Uploaded artifacts keep the host of the configured ccUrl, and their coordinate
                // becomes the whole path.
                case UPLOADED_ARTIFACT -> UriComponentsBuilder
                    .fromUriString(connectorProps.getCcUrl())
                    .replacePath(artifact.getCoordinate())
                    .build()
                    .toUriString();
            })
            .publishOn(deploymentScheduler)
            .flatMap(uri -> {
                // Any failure inside the download is caught and becomes the
                // IllegalArgumentException below, which aborts the whole deploy.
                try {
                    var artifact = restTemplate.execute(
                        uri,
                        HttpMethod.GET,
                        null,
                        clientHttpResponse -> {
                            // The name comes from Content-Disposition, falling back to "artifact"
                            // with a "tmp" extension when no filename or extension is given.
                            String fileName = Objects.requireNonNullElse(clientHttpResponse.getHeaders().getContentDisposition().getFilename(), "artifact");
                            String fileNameWithoutExtension = StringUtils.stripFilenameExtension(fileName);
                            String extension = Objects.requireNonNullElse(StringUtils.getFilenameExtension(fileName), "tmp");
                            // createTempFile needs a prefix of at least three characters, and the
                            // prefix is the name plus "_". A response named "a.jar" gives "a",
                            // which is too short, so it becomes "artifact_" with suffix ".jar".
                            if (fileNameWithoutExtension.length() < 2) {
                                fileNameWithoutExtension = "artifact";
                            }

                            // The temp file is returned to the pipeline and deleted only in the
                            // doFinally after the deploy call.
                            var tempFile = File.createTempFile(fileNameWithoutExtension + "_", "." + extension);
                            try (var out = new FileOutputStream(tempFile)) {
                                StreamUtils.copy(clientHttpResponse.getBody(), out);
                            }
                            return tempFile;
                        }
                    );

                    // A null result from execute is treated like a failed download.
                    if (artifact != null) {
                        return Mono.just(artifact);
                    }
                }
                catch (Exception e) {
                    // The cause is only logged at trace level; the error passed downstream carries
                    // just the URI.
                    log.trace("Failed to fetch artifact: {}", uri, e);
                }
                return Mono.error(new IllegalArgumentException("Failed to fetch artifact: " + uri));
            })
            .collectList()

            .flatMap(artifacts -> connectionSrvc
                .getOrCreateClient(clusterId, authHdr)
                .getDeploymentApi()
                .deployUnitWithResponseSpec(
                    req.unitName(),
                    req.unitVersion(),
                    artifacts,
                    DeployMode.fromValue(req.deploymentMode()),
                    req.initialNodes()
                )
                .onStatus(HttpStatusCode::is4xxClientError, handleDeploymentError("Failed to deploy unit version"))
                .bodyToMono(Boolean.class)
                .doFinally(signalType -> artifacts.forEach(File::delete))
            )

            .flatMap(deployed -> {
                // A false body from the cluster means the unit was not deployed even though no 4xx
                // status was returned.
                if (deployed) {
                    // Completes without a value, matching the Mono<Void> return type.
                    return Mono.empty().then();
                }
                else {
                    return Mono.error(new IllegalStateException(
                        "Failed to deploy unit [name=" + req.unitName() + ", version=" + req.unitVersion() + "]"));
                }
            });
    }

    /**
     * Uses the same client lookup and error handling as deployUnitVersion, but there are no
     * artifacts to fetch or clean up.
     */
    public Mono<Void> undeployUnitVersion(
        UUID clusterId,
        String unitName,
        String version,
        @Nullable String authHdr
    ) {
        return connectionSrvc
            .getOrCreateClient(clusterId, authHdr)
            .getDeploymentApi()
            .undeployUnitWithResponseSpec(unitName, version)
            .onStatus(HttpStatusCode::is4xxClientError, handleDeploymentError("Failed to undeploy unit version"))
            .bodyToMono(Boolean.class)
            .flatMap(deployed -> {
                // A false body is turned into an IllegalStateException naming the unit and
                // version.
                if (deployed) {
                    return Mono.empty().then();
                }
                else {
                    return Mono.error(new IllegalStateException(
                        "Failed to undeploy unit [name=" + unitName + ", version=" + version + "]"));
                }
            });
    }

    /**
     * Builds the onStatus handler. The Problem detail becomes the exception message, and the given
     * msg is used when the response has no body.
     */
    private Function<ClientResponse, Mono<? extends Throwable>> handleDeploymentError(String msg) {
        return res -> res
            .bodyToMono(Problem.class)
            .map(problem -> new ConnectorException(problem.getDetail()))
            .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException(msg)))
            .doOnError(ex -> log.warn(msg, ex));
    }

}
