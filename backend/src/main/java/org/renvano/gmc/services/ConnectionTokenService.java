/*
 * Turns a connection token into cluster information, where a token is either a JSON GG9 attach
 * configuration or an opaque stored token that points at a known cluster id. Tokens that parse as
 * JSON are sent to the connector for a cluster preview. useTokenToGetCluster also validates the
 * cluster and saves it as attached, while getAttachClusterInfo only returns the preview. Stored
 * tokens come from generateToken. Using one to get a cluster deletes it, so it works once, whereas
 * getAttachClusterInfo only reads it.
 */
package org.renvano.gmc.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.ignite.internal.processors.cluster.ClusterTagGenerator;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.cluster.dto.gg9.TokenRequest;
import org.renvano.gmc.connector.dto.ConnectorSession;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.ConnectionToken;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.repositories.ConnectionTokenRepository;
import org.renvano.gmc.service.ClusterService;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import static java.util.Collections.emptySet;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.renvano.gmc.messages.GmcMessageSource.message;

@Service
@RequiredArgsConstructor
public class ConnectionTokenService {
	/**
	 * ALLOW_LOCAL_URLS lets hosts without a public domain, such as localhost, pass validation.
	 */
	private static final UrlValidator URL_VALIDATOR = new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS);

	private final ConnectionTokenRepository tokenRepo;

	private final ClusterService clusterSrvc;
	private final ConnectorService connector;

	private final ConnectorSessionService connectorSesSrvc;

	private final Clock clock;
	private final ObjectMapper mapper;


	public ClusterInfo useTokenToGetCluster(String connectionToken, String credentials) {
		Optional<TokenRequest> tokenRequest = getGG9AttachRequest(connectionToken);

		if (tokenRequest.isPresent()) {
			return createAndGetGG9ClusterInfo(
					tokenRequest.get().getConnectorId(),
					tokenToAttachRequest(tokenRequest.get()),
					credentials
			);
		}
		// The stored token is deleted as it is read, so a second call with the same token fails
		// with err.token-not-valid.
		return findClusterIdByToken(() -> ofNullable(tokenRepo.deleteAndGetById(connectionToken)));
	}

	/**
	 * @param connectorId Connector ID.
	 * @param request Attach request.
	 * @param credentials Credentials.
	 */
	private Ignite3ClusterInfo createAndGetGG9ClusterInfo(UUID connectorId, AttachClusterRequest request, String credentials) {
		ConnectorSession connectorSession = connectorSesSrvc.getConnectorSession(connectorId);

		URL url = request.restUrl();

		// This rejects a REST URL that is already attached under the same connector, before any
		// preview request is made.
		if (clusterSrvc.isClusterAttached(url.toString(), connectorId)) {
			throw new IllegalArgumentException("Cluster already attached within [connectorId=" + connectorId + "]");
		}

		Ignite3ClusterInfo clusterInfo = connector.getClusterPreviewByUrl(connectorId, request, credentials)
				.map(this::mapAttachResponse)
				.block();

		UUID clusterId = clusterInfo.getClusterId();

		// A null cluster id from the preview means the cluster is not initialised, so the check
		// against other connectors is skipped.
		if (clusterId != null && clusterSrvc.isClusterAttached(clusterId)) {
			throw new IllegalArgumentException("Cluster already attached with different connector.");
		}

		String basicAuthHdr = ClusterConnectionInfoMapper.toBasicAuthenticationHeader(credentials);
		String tag = clusterInfo.getTag();

		// The id set by mapAttachResponse (the connection id) is replaced by the cluster id, or by
		// a random UUID when the preview had none. A missing tag gets a generated one.
		clusterInfo = clusterInfo.toBuilder()
				.id(clusterId == null ? UUID.randomUUID() : clusterId)
				.connectorId(connectorId)
				.connectorName(connectorSession.getName())
				.tag(defaultIfNull(tag, ClusterTagGenerator.generateTag()))
				.restUrl(url.toString())
				.clientAddresses(request.clientAddresses())
				.clientTlsEnabled(request.clientTlsEnabled())
				.username(ClusterConnectionInfoMapper.extractUsername(basicAuthHdr))
				.basicAuthenticationToken(basicAuthHdr)
				.build();

		clusterSrvc.save(clusterInfo, true);

		return clusterInfo;
	}

	/**
	 * This only previews and saves nothing; an empty connector reply becomes an
	 * IllegalStateException, and a stored token is read without being deleted.
	 */
	public ClusterInfo getAttachClusterInfo(String connectionToken, String credentials) {
		Optional<TokenRequest> tokenRequest = getGG9AttachRequest(connectionToken);

		if (tokenRequest.isPresent()) {
			return connector.getClusterPreviewByUrl(
					tokenRequest.get().getConnectorId(),
					tokenToAttachRequest(tokenRequest.get()),
					credentials
			)
					.map(this::mapAttachResponse)
					.switchIfEmpty(Mono.error(
							new IllegalStateException(message("err.cluster-not-found-by-url", connectionToken))
					))
					.block();
		}
		return findClusterIdByToken(() -> tokenRepo.findById(connectionToken));
	}

	/**
	 * Text that is not valid JSON, such as a bare UUID from generateToken, yields empty and falls
	 * back to the stored-token path. Valid JSON with no rest section or an invalid URL throws
	 * instead of falling back.
	 */
	private Optional<TokenRequest> getGG9AttachRequest(String connectionToken) {
		try {
			TokenRequest request = mapper.readValue(connectionToken, TokenRequest.class);

			if (request.getRest() == null || !URL_VALIDATOR.isValid(request.getRest().getUrl())) {
				throw new IllegalArgumentException("Incorrect GG9 connection configuration: " + request);
			}

			return Optional.of(request);
		}
		catch (JsonProcessingException e) {
			return Optional.empty();
		}
	}

	public String generateToken(UUID clusterId) {
		// The token is a random UUID string and is also the key it is stored under.
		String token = UUID.randomUUID().toString();
		tokenRepo.save(token, new ConnectionToken().setToken(token).setClusterId(clusterId));
		return token;
	}

	private ClusterInfo findClusterIdByToken(Supplier<Optional<ConnectionToken>> supplier) {
		// A missing token raises err.token-not-valid, and a token whose cluster no longer exists
		// raises err.cluster-not-found-by-id with that id.
		ConnectionToken token = supplier.get().orElseThrow(() -> new IllegalStateException(message("err.token-not-valid")));

		try {
			return clusterSrvc.findClusterInfo(token.getClusterId());
		}
		catch (EntityNotFoundException e) {
			throw new IllegalStateException(message("err.cluster-not-found-by-id", token.getClusterId()));
		}
	}

	private Ignite3ClusterInfo mapAttachResponse(AttachClusterResponse connInfoRes) {
		// init is true exactly when the response carries a cluster id, lastSeen is the current
		// clock time, and features start empty.
		return Ignite3ClusterInfo.builder()
				.id(connInfoRes.getConnectionId())
				.clusterId(connInfoRes.getClusterId())
				.tag(connInfoRes.getClusterName())
				.edition(connInfoRes.getEdition().name())
				.features(emptySet())
				.lastSeen(clock.millis())
				.init(connInfoRes.getClusterId() != null)
				.connected(true)
				.build();
	}

	/**
	 * SneakyThrows lets a MalformedURLException escape unchecked, though both callers get the
	 * token from getGG9AttachRequest, which has already validated the URL. A missing client
	 * section leaves addresses and TLS null.
	 */
	@SneakyThrows
	private AttachClusterRequest tokenToAttachRequest(TokenRequest token) {
		Optional<TokenRequest.ClientConfiguration> clientCfg = ofNullable(token.getClient());

		return new AttachClusterRequest(
				new URL(token.getRest().getUrl()),
				clientCfg.map(TokenRequest.ClientConfiguration::getAddresses).orElse(null),
				clientCfg.map(TokenRequest.ClientConfiguration::getTls)
						.map(TokenRequest.TlsConfiguration::isEnabled)
						.orElse(null),
				null
		);
	}
}
