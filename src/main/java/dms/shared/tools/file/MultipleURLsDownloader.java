/*
 * Downloads a manifest's files from one of up to three alternative sources that are packed into
 * one root URL string, each with its own FileDownloader. The constructor parses the string into
 * containers. Each downloadFiles call then tries the containers in an order rebuilt from how each
 * source did on earlier calls, and it stops at the first success. The per-container status is the
 * only state kept between calls, so a source that worked last time is tried first next time.
 */
package dms.shared.tools.file;

import dms.utility.updater.ManifestDownloaderProgressCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultipleURLsDownloader extends FileDownloader {
    
    /**
     * Declaration order is the tie-break when statuses are equal: IPV4 comes before IPV6, which
     * comes before NAME.
     */
    private enum IPType {
        IPV4, IPV6, NAME
    }
    
    /**
     * Ordinal order is the try order: a source that last succeeded comes before an untried one,
     * and a failed one comes last.
     */
    private enum HistoryStatus {
        SUCCEEDED, UNKNOWN, FAILED
    }

    private static final String IPV4_KEY = "ipv4=";
    private static final String IPV6_KEY = "ipv6=";
    private static final String NAME_KEY = "name=";
    
    private final List<DownloaderContainer> downloaderList;

    public MultipleURLsDownloader(String rootUrl, String targetFolder) {
        this(rootUrl, targetFolder, null);
    }

    public MultipleURLsDownloader(String rootUrl, String targetFolder, ManifestDownloaderProgressCallback progressCallback) {
        super(rootUrl, targetFolder, progressCallback);
        downloaderList = new ArrayList<>();
        initDownloaderList(rootUrl, targetFolder, progressCallback);
    }

    @Override
    protected void downloadFiles(String manifestFile, String md5checksum) throws IOException {
        IOException lastException = null;
        // Example: with all three sources, if IPV4 failed and IPV6 succeeded, the next call tries
        // IPV6, then NAME (still UNKNOWN), then IPV4.
        for (DownloaderContainer container: sortDownloaderContainers()) {
            try {
                container.downloader.downloadFiles(manifestFile, md5checksum);
                container.status = HistoryStatus.SUCCEEDED;
                // Returning here leaves the status of later containers unchanged, so they stay
                // UNKNOWN until some call reaches them.
                return;
            } catch (IOException ioe) {
                lastException = ioe;
                container.status = HistoryStatus.FAILED;
            }
        }
        // Only the failure of the last source tried is rethrown; earlier exceptions are dropped,
        // though each source is marked FAILED.
        if (lastException != null) {
            throw lastException;
        }
        // Reached only when no container was built because the root string held no entry with a
        // known prefix.
        throw new IllegalStateException("There are no urls in " + getRootUrl());
    }

    private void initDownloaderList(String url, String targetFolder, ManifestDownloaderProgressCallback progressCallback) {
        // Entries are split on ';'. For example, "ipv4=A;name=B" gives an IPV4 and a NAME
        // container. Entries with another prefix are ignored, and for a repeated prefix the first
        // entry wins.
        String[] urls = url.split(";");
        String ipv4Url = null;
        String ipv6Url = null;
        String nameURL = null;
        for (String currentURL: urls) {
            if ((ipv4Url == null) && (currentURL.startsWith(IPV4_KEY))) {
                ipv4Url = currentURL.substring(IPV4_KEY.length());
            } else if ((ipv6Url == null) && (currentURL.startsWith(IPV6_KEY))) {
                ipv6Url = currentURL.substring(IPV6_KEY.length());
            } else if ((nameURL == null) && (currentURL.startsWith(NAME_KEY))) {
                nameURL = currentURL.substring(NAME_KEY.length());
            }
        }
        downloaderList.clear();
        if (ipv4Url != null) {
            FileDownloader ipv4Downloader = new FileDownloader(ipv4Url, targetFolder, progressCallback);
            DownloaderContainer ipv4Container = new DownloaderContainer(ipv4Downloader, IPType.IPV4);
            downloaderList.add(ipv4Container);
        }
        if (ipv6Url != null) {
            FileDownloader ipv6Downloader = new FileDownloader(ipv6Url, targetFolder, progressCallback);
            DownloaderContainer ipv6Container = new DownloaderContainer(ipv6Downloader, IPType.IPV6);
            downloaderList.add(ipv6Container);
        }
        if (nameURL != null) {
            FileDownloader nameDownloader = new FileDownloader(nameURL, targetFolder, progressCallback);
            DownloaderContainer nameContainer = new DownloaderContainer(nameDownloader, IPType.NAME);
            downloaderList.add(nameContainer);
        }
    }

    /**
     * Sorting a copy leaves downloaderList in construction order.
     */
    private List<DownloaderContainer> sortDownloaderContainers() {
        List<DownloaderContainer> result = new ArrayList<>(downloaderList);
        Collections.sort(result, new Comparator<DownloaderContainer>() {
            @Override
            public int compare(DownloaderContainer o1, DownloaderContainer o2) {
                int result = o1.status.compareTo(o2.status);
                return (result != 0) ? result : o1.ipType.compareTo(o2.ipType);
            }
        });
        return result;
    }
    
    private static class DownloaderContainer {

        private final FileDownloader downloader;
        private final IPType ipType;
        private HistoryStatus status;

        private DownloaderContainer(FileDownloader downloader, IPType ipType) {
            status = HistoryStatus.UNKNOWN;
            this.downloader = downloader;
            this.ipType = ipType;
        }

    }

}
