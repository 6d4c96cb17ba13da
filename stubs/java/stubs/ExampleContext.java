/*
 * Stand-in for the served web application's own context, which the config's
 * "class" names: it needs authentication when the env's "authentication" is
 * "true", and start only prints the account.
 */
package stubs;

import java.util.HashMap;

import util.IContext;

public class ExampleContext implements IContext {
	private HashMap<String, String> env;

	@Override
	public void configure(HashMap<String, String> env) {
		this.env = env;
	}

	@Override
	public boolean isAuthenticationNecessary() {
		return "true".equals(env.get("authentication"));
	}

	@Override
	public boolean start(String account, String password) {
		System.err.printf("ExampleContext#start: account = %s%n", account);
		return true;
	}
}
