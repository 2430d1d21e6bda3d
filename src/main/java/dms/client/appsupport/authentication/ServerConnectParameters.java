/*
 * Immutable result of the server-connection prompt: a type tag plus the fields for that type, with
 * the other fields null. Factory methods build each kind. The NULL kind stands for a cancelled
 * prompt, so callers check isNull instead of testing for a null reference.
 */
package dms.client.appsupport.authentication;

public class ServerConnectParameters {

	public enum Type {
		NULL,
		CMF,
		URL
	}

	public final Type type;

	public final String url;
	public final String cmf;
	public final String password;

	private ServerConnectParameters(Type type, String url, String cmf, String password) {
		this.type = type;
		this.url = url;
		this.cmf = cmf;
		this.password = password;
	}

	public static ServerConnectParameters urlInstance(String url) {
		return new ServerConnectParameters(Type.URL, url, null, null);
	}

	public static ServerConnectParameters cmfInstance(String cmf, String password) {
		return new ServerConnectParameters(Type.CMF, null, cmf, password);
	}

	public static ServerConnectParameters nullInstance() {
		return new ServerConnectParameters(Type.NULL, null,null, null);
	}

	public boolean isNull() {
		return type == Type.NULL;
	}

}
