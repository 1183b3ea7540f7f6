package org.renvano.gmc.services.license;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.apache.ignite.internal.util.GridStringBuilder;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.dto.filewatcher.FileOperation;
import org.renvano.gmc.dto.license.License;
import org.renvano.gmc.dto.license.LicenseInformation;
import org.renvano.gmc.dto.license.LicenseType;
import org.renvano.gmc.dto.topology.Node;
import org.renvano.gmc.dto.topology.Topology;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventType;
import org.renvano.gmc.repositories.LicenseRepository;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.services.filewatcher.FileWatcher;
import org.renvano.gmc.utils.Banner;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.web.mapper.LicenseMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * License service.
 */
@Service
@Slf4j
@RequiredArgsConstructor
@ConditionalOnMissingBean(value = NodeQuotaService.class, ignored = LicenseService.class)
public class LicenseService implements NodeQuotaService {
    /** License ID. */
    static final UUID LIC_ID = UUID.fromString("4c3efa6a-ed8a-4abc-bda1-21829b1e98c1");

    /** Empty license. */
    static final License LICENSE_STUB = buildEmptyLicense();

    /** Public key file name. */
    private static final String PUB_KEY_FILE_NAME = "control-center-license.cer";

    /** Date pattern. */
    private static final DateTimeFormatter DATE_PTRN = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** XML parser. */
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    /** Cluster events. */
    private static final EnumSet<? extends EventType> CLUSTER_EVENTS = EnumSet.of(ClusterEventType.CLUSTER_TOPOLOGY_CHANGED,
        ClusterEventType.CLUSTER_DISCONNECTED, ClusterEventType.CLUSTER_ATTACHED, ClusterEventType.CLUSTER_REVOKED);

    /** Whether file watcher for license update files is enabled. */
    @Value("${control.license.filestorage:false}")
    private boolean fileWatcherEnabled;

    /** Path to the license file that needs to be watched. */
    @Value("${control.license.path:license/control-center-license.xml}")
    private String licensePath;

    /** License repository. */
    private final LicenseRepository licRepo;

    /** Messaging template. */
    private final SimpMessagingTemplate messagingTemplate;

    /** Cluster service. */
    private final ClusterTopologyService clusterTopSrvc;

    /** Current license information. */
    private volatile LicenseInformationImpl licInfo;

    /** File watcher. */
    private final FileWatcher fileWatcher;

    /**
     * Initialize license service.
     */
    @PostConstruct
    public void init() {
        try {
            String xml = licRepo.findById(LIC_ID)
                .orElseGet(() -> new String(loadFile(licensePath)));

            updateLicense(xml);
        }
        catch (Throwable e) {
            new Banner()
                .add("Control Center requires a license.")
                .add("If you wish to try monitoring and management for Apache Ignite and RenvaNo, start with RenvaNo Nebula: https://www.vendor.example/products/monitoring.")
                .add("If you need a license for Control Center installation, please contact Sales (sales@vendor.example). If you already have a license file, you will be prompted to upload it later.")
                .warn(log);

            updateLicense(LICENSE_STUB);
        }

        if (fileWatcherEnabled)
            fileWatcher.watch(licensePath, this::fileWatcherHandler);
    }

    /**
     * @return Current license information.
     */
    public LicenseInformation license() {
        return licInfo;
    }

    /**
     * Updates current usage from topologies.
     *
     * @param tops Topologies.
     */
    void updateCurrentUsage(List<? extends Topology> tops) {
        int curNodes = 0;

        Map<String, Integer> cpusByMacs = new HashMap<>();

        for (Topology top : tops) {
            curNodes += top.serverNodesCount();

            if (top instanceof TopologySnapshot) {
                for (Node node : ((TopologySnapshot)top).getNodes()) {
                    if (node.isOnline() && !node.isClient()) {
                        String macs = (String)node.getAttrs().get("org.apache.ignite.macs");

                        cpusByMacs.putIfAbsent(macs, node.getCpus());
                    }
                }
            }
        }

        int curCpus = cpusByMacs.values().stream()
            .mapToInt(Integer::intValue)
            .sum();

        LicenseInformationImpl prevInfo = licInfo;

        licInfo = new LicenseInformationImpl(prevInfo.license(), curNodes, curCpus);

        sendLicenseUpdate();
    }

    /**
     * Applies the license keeping current usage counters.
     *
     * @param lic License.
     */
    private void updateLicense(License lic) {
        LicenseInformation prevInfo = licInfo;

        int curNodes = (prevInfo != null) ? prevInfo.currentNodes() : 0;
        int curCpus = (prevInfo != null) ? prevInfo.currentCpus() : 0;

        licInfo = new LicenseInformationImpl(lic, curNodes, curCpus);

        sendLicenseUpdate();
    }

    /**
     * Verifies and applies the license.
     *
     * @param xml License XML.
     */
    public void updateLicense(String xml) {
        updateLicense(xml, false);
    }

    /**
     * Verifies the license and either writes it to disk or applies it.
     *
     * @param xml License XML.
     * @param writeToDisk Whether to write the license to the watched file.
     */
    public void updateLicense(String xml, boolean writeToDisk) {
        License lic = parseAndVerify(xml);

        if (writeToDisk && fileWatcherEnabled) {
            File licFile = new File(licensePath);

            if (licFile.exists())
                backupCurrentLicense(licFile);

            writeUpdatedLicense(xml, licFile);
        }
        else {
            licRepo.save(LIC_ID, xml);

            updateLicense(lic);

            log.info("License [id={}] successfully applied.", lic.getId());
        }
    }

    /**
     * Writes xml license file under a file lock.
     *
     * @param licContent New license file contents.
     * @param licFile File to write license to.
     */
    void writeUpdatedLicense(String licContent, File licFile) {
        File parentFile = licFile.getParentFile();
        if (parentFile != null)
            parentFile.mkdirs();

        try (RandomAccessFile file = new RandomAccessFile(licFile, "rw");
             FileChannel ch = file.getChannel()) {
            try (FileLock ignored = ch.lock()) {
                byte[] b = licContent.getBytes();

                file.write(b);
                file.setLength(b.length);
            }
        }
        catch (Throwable e) {
            log.error("Failed to write license to disk.", e);
        }
    }

    /**
     * Backup existing license.
     *
     * @param licFile Previous license file.
     */
    void backupCurrentLicense(File licFile) {
        try {
            Path path = licFile.toPath();

            Path backupLic = path.resolveSibling(path.getFileName().toString().split("\\.")[0] + ".bak.xml");

            Files.move(path, backupLic, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Throwable e) {
            log.error("Failed to backup previous license.", e);
        }
    }

    /**
     * Updates license if it is valid.
     */
    private void verifyAndSave(String xml) {
        License lic = parseAndVerify(xml);

        licRepo.save(LIC_ID, xml);

        updateLicense(lic);
    }

    /**
     * Watcher callback for license file changes.
     *
     * @param file License file.
     * @param op File operation.
     */
    void fileWatcherHandler(File file, FileOperation op) {
        log.info("Trying to update license from disk.");

        if (op != FileOperation.CREATE && op != FileOperation.UPDATE)
            return;

        try {
            String xml = new String(loadFile(licensePath));

            updateLicense(xml, false);
        }
        catch (Throwable e) {
            log.error("Failed to update license from disk.", e);
        }
    }

    /**
     * Deletes the stored license and falls back to the empty license.
     */
    public void deleteLicense() {
        licRepo.deleteById(LIC_ID);

        updateLicense(LICENSE_STUB);
    }

    /**
     * License re-check scheduled task.
     */
    @SchedulerLock(
        name = "sendLicenseUpdate",
        lockAtMostFor = "${control.scheduling.send-license-update.lock-at-most-for:30s}")
    @Scheduled(cron = "0 0 0 * * ?")
    @EachCallLogging
    public void perDayTask() {
        LicenseInformationImpl prevInfo = licInfo;

        licInfo = new LicenseInformationImpl(prevInfo.license(), prevInfo.currentNodes(), prevInfo.currentCpus());

        sendLicenseUpdate();
    }

    /**
     * Handles cluster events.
     *
     * @param evt Cluster event.
     */
    @EventListener
    public void onClusterEvent(Event<?> evt) {
        if (CLUSTER_EVENTS.contains(evt.getType()))
            updateCurrentUsage(clusterTopSrvc.getOnlineClustersTopologies());
    }

    /**
     * Parses and verifies XML license file.
     *
     * @param xml XML text.
     * @return Parsed license.
     * @throws SecurityException If license could not be parsed or is invalid.
     */
    private License parseAndVerify(String xml) {
        License lic;

        try {
            lic = XML_MAPPER.readValue(xml, License.class);
        }
        catch (Throwable e) {
            throw new SecurityException("Failed to parse license: " + e.getMessage(), e);
        }

        verifyIntegrity(lic);

        return lic;
    }

    /**
     * Verifies license integrity by checking signature.
     *
     * @param lic License.
     * @throws SecurityException If license is invalid.
     */
    private void verifyIntegrity(License lic) {
        if (!"2.1".equals(lic.getVersion()))
            throw new SecurityException("Wrong license version (" + lic.getVersion() + ")");

        try {
            byte[] certBytes = loadFile(PUB_KEY_FILE_NAME);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(certBytes));
            PublicKey key = certificate.getPublicKey();

            byte[] data = dataForSignature(lic);
            byte[] licSign = U.hexString2ByteArray(lic.getSignature());

            Signature sign = Signature.getInstance("SHA256withDSA");
            sign.initVerify(key);
            sign.update(data);

            if (!sign.verify(licSign))
                throw new SecurityException("Failed to verify license signature");
        }
        catch (CertificateException e) {
            throw new SecurityException("Invalid license X509 certificate", e);
        }
        catch (Exception e) {
            throw new SecurityException("License is invalid or has been tampered with", e);
        }

        log.info("License verified: " + lic);
    }

    /**
     * Build byte array for license signature verification.
     *
     * @param lic The license.
     * @return Byte array used to verify license.
     */
    private byte[] dataForSignature(License lic) {
        final String NULL = null;
        final String ZERO = "0";

        GridStringBuilder sb = new GridStringBuilder(512)
            .a(lic.getVersion())
            .a(lic.getId())
            .a(formatDate(lic.getIssueDate()))
            .a(lic.getIssueOrganization())
            .a(lic.getUserOrganization())
            .a(lic.getUserWww())
            .a(lic.getUserEmail())
            .a(lic.getUserName())
            .a(lic.getLicenseNote())
            .a(NULL) // Reserved.
            .a(lic.getType())
            .a(formatDate(lic.getExpireDate()))
            .a(NULL) // Reserved.
            .a(NULL) // Reserved.
            .a(lic.getMaxCpus())
            .a(ZERO) // Reserved.
            .a(lic.getMaxNodes())
            .a(ZERO) // Reserved.
            .a(ZERO) // Reserved.
            .a(NULL) // Reserved.
            .a(NULL) // Reserved.
            .a(ZERO) // Reserved.
            .a(NULL) // Reserved.
            .a(NULL); // Reserved.

        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Formats date.
     *
     * @param date Date to format.
     * @return Formatted date.
     */
    private String formatDate(LocalDate date) {
        return date != null ? date.format(DATE_PTRN) : "";
    }

    /**
     * Sends license update to the license topics.
     */
    private void sendLicenseUpdate() {
        try {
            messagingTemplate.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/admin/license-info"),
                LicenseMapper.toLicenseResponse(licInfo));

            messagingTemplate.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/license-status"),
                LicenseMapper.toLicenseStatusResponse(licInfo));
        }
        catch (Exception e) {
            log.warn("Failed to send license update to browsers", e);
        }
    }

    /**
     * Checks if license violated.
     *
     * @param clusterId Ignored.
     * @return {@code true} if violated.
     */
    @Override
    public boolean violated(UUID clusterId) {
        return license().violated();
    }

    /**
     * Loads resource file.
     *
     * @param name File name.
     * @return Content as byte array as is read directly from the file.
     */
    byte[] loadFile(String name) {
        try {
            URL url = U.resolveIgniteUrl(name);

            if (url == null)
                url = new ClassPathResource(name).getURL();

            try (
                InputStream in = url.openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()
            ) {
                U.copy(in, out);

                return out.toByteArray();
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Failed to load license file", e);
        }
    }

    /**
     * Builds empty license stub.
     *
     * @return Default empty license (-1 cpus and -1 nodes).
     */
    private static License buildEmptyLicense() {
        License license = new License();

        license.setId(UUID.fromString("5ed7aef1-4ad3-405d-be66-4dda0ae281d2"));
        license.setType(LicenseType.NO_LICENSE);

        license.setMaxCpus(-1);
        license.setMaxNodes(-1);

        return license;
    }

    /**
     * Default implementation of {@link LicenseInformation}.
     */
    private static class LicenseInformationImpl implements LicenseInformation {
        /** */
        private final License lic;

        /** */
        private final int curNodes;

        /** */
        private final int curCpus;

        /** */
        private final boolean violated;

        /**
         * @param lic License.
         * @param curNodes Current nodes count.
         * @param curCpus Current cpu count.
         */
        private LicenseInformationImpl(License lic, int curNodes, int curCpus) {
            this.lic = lic;
            this.curNodes = curNodes;
            this.curCpus = curCpus;

            violated = isCpusAndNodesCountInvalid() || isLicenseExpired();
        }

        /**
         * Checks additional conditions for license violation by counting nodes and CPUs.
         *
         * @return {@code true} if number of nodes or number CPUs of monitored clusters
         * exceed maximum allowed amount, defined in the license.
         */
        private boolean isCpusAndNodesCountInvalid() {
            boolean nodesValid = maxNodes() == 0 || curNodes <= maxNodes();
            boolean cpusValid = maxCpus() == 0 || curCpus <= maxCpus();

            return (!nodesValid || !cpusValid);
        }

        /**
         * Checks whether license is expired by comparing current time with set in license.
         *
         * @return {@code true} if license is expired, {@code false} otherwise.
         */
        private boolean isLicenseExpired() {
            LocalDate expiredAt = (expireDate() != null) ? expireDate().plusDays(1) : LocalDate.MAX;

            return !LocalDate.now().isBefore(expiredAt);
        }

        /**
         * @return License.
         */
        public License license() {
            return lic;
        }

        /** {@inheritDoc} */
        @Override public UUID id() {
            return lic.getId();
        }

        /** {@inheritDoc} */
        @Override public LicenseType type() {
            return lic.getType();
        }

        /** {@inheritDoc} */
        @Override public String userEmail() {
            return lic.getUserEmail();
        }

        /** {@inheritDoc} */
        @Override public LocalDate expireDate() {
            return lic.getExpireDate();
        }

        /** {@inheritDoc} */
        @Override public int maxNodes() {
            return lic.getMaxNodes();
        }

        /** {@inheritDoc} */
        @Override public int maxCpus() {
            return lic.getMaxCpus();
        }

        /** {@inheritDoc} */
        @Override public int currentNodes() {
            return curNodes;
        }

        /** {@inheritDoc} */
        @Override public int currentCpus() {
            return curCpus;
        }

        /** {@inheritDoc} */
        @Override public boolean violated() {
            return violated;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(LicenseInformationImpl.class, this);
        }
    }
}
