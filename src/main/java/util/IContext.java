package util;

import java.io.IOException;
import java.util.HashMap;

/**
 * The context of a session, created by {@link filters.AuthFilter} from the
 * class named by the config's {@code "class"}. Implementations belong to the
 * served web application.
 */
public interface IContext {
	void configure(HashMap<String, String> env) throws IOException;

	boolean isAuthenticationNecessary();

	boolean start(String account, String password);
}
