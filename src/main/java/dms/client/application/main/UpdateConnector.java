/*
 * Decides, from the parsed launch settings, whether an update is required.
 */
package dms.client.application.main;

public interface UpdateConnector {
	public boolean isUpdateNeeded(ParameterManager parameters) throws Exception;
}
