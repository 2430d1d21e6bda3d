/*
 * Per-file actions; compareManifests calls the three entry-based methods and checks each entry's
 * error flag afterwards.
 */
package dms.utility.updater;

import java.io.IOException;

public interface ManifestListener {
	
	public void newFromServer(ManifestEntry serverEntry);
	public void updateFromServer(ManifestEntry serverEntry);
	public void manualDownloadFromServer(String fileName) throws IOException;
	public void deleteFromClient(ManifestEntry clientEntry);
	
}
