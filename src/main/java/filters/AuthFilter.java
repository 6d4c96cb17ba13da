/*
 * A servlet filter that, once per session, builds an IContext from a JSON configuration plus
 * request parameters, then makes sure the session has an account before passing the request on.
 * doFilter calls setContext. setContext calls initEnv, which builds the env map, and then
 * createContext, which reflectively creates and configures the class named by env key "class".
 * setAccount then either answers 401 or starts an anonymous account. State is shared through the
 * session attributes "context", "index" and "account".
 */
package filters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.arnx.jsonic.JSON;

import check.CheckURI;

import util.IContext;

public class AuthFilter implements Filter {

	private ServletContext scontext;

	/**
	 * The class is loaded without being initialized, and it must implement IContext before its
	 * public no-argument constructor is invoked. The whole env map is then passed to configure.
	 */
	private static IContext getContextInstance(HashMap<String, String> env,
			String myClass) throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, IOException {
		IContext context = null;

		if (myClass != null) {
			System.err.printf("AuthFilter#getContextInstance: %s%n", myClass);
			Class<?> c = Class.forName(myClass, false,
					AuthFilter.class.getClassLoader());
			if (!IContext.class.isAssignableFrom(c))
				throw new IllegalArgumentException(String.format(
						"%s is not an implementation of %s", myClass,
						IContext.class.getName()));
			Constructor<?> cons = c.getConstructor();
			context = (IContext) cons.newInstance();
			context.configure(env);
		}
		return context;
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		this.scontext = fConfig.getServletContext();
	}

	@Override
	public void destroy() {
	}

	/**
	 * A wappen.config request parameter is resolved against the request URL and kept only if
	 * CheckURI accepts it; otherwise the servlet init parameter is used. The kept value stays
	 * relative, and initEnv later resolves it against the same request URL.
	 */
	public static IContext setContext(ServletContext scontext,
			HttpSession session, HttpServletRequest request) throws Exception {
		String config = request.getParameter("wappen.config");
		if (config == null)
			config = scontext.getInitParameter("config");
		else {
			System.err.printf("wappen.config is set (%s)%n", config);
			String requestURL = request.getRequestURL().toString();
			URI configURI = new URL(new URL(requestURL), config).toURI();
			if (!CheckURI.checkURI(configURI, new URI(requestURL)))
				config = scontext.getInitParameter("config");
		}
		// Unlike config, json and documentBase request parameters override the init parameters
		// without any URI check.
		String json = request.getParameter("wappen.json");
		if (json == null)
			json = scontext.getInitParameter("json");
		String documentBase = request.getParameter("wappen.documentBase");
		if (documentBase == null)
			documentBase = scontext.getInitParameter("documentBase");

		HashMap<String, String> env = initEnv(request, config, json,
				request.getRequestURL().toString(), documentBase);
		IContext context = createContext(env);

		System.err.printf("AuthFilter#setContext: session = %s%n",
				session.getId());
		System.err.printf("AuthFilter#setContext: context = %s%n", context);
		// index is reset to 0 whenever a new context is stored.
		session.setAttribute("context", context);
		session.setAttribute("index", 0);
		return context;
	}

	/**
	 * Builds env from the config file if config is given, otherwise from the inline JSON. Request
	 * parameters then override it: "config.user=bob" sets user to bob and "wappen.class=X" sets
	 * class to X. This includes wappen.config, which lands under "config".
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> initEnv(HttpServletRequest request,
			String config, String expr, String referer, String documentBase)
			throws IOException {
		HashMap<String, String> env = null;

		System.err.printf("AuthFilter#initEnv: URL=%s%n", referer);
		System.err.printf("AuthFilter#initEnv:: config=%s%n", config);

		URL configURL;
		if (config != null) {
			if (referer != null) {
				// referer is like http://host.name/path/
				configURL = new URL(new URL(referer), config);
			} else {
				configURL = new URL(config);
			}
			Reader rd = null;
			try {
				rd = new InputStreamReader(configURL.openStream(), "UTF-8");
				env = (HashMap<String, String>) JSON.decode(rd);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				System.err.printf("failed to read %s%n",
						configURL.toExternalForm());
				// Rethrown, so setContext fails and doFilter reports it as a ServletException.
				throw e;
			} finally {
				try {
					if (rd != null)
						rd.close();
				} catch (IOException e2) {
				}
			}
		} else {
			if (expr != null) {
				env = (HashMap<String, String>) JSON.decode(expr);
			}
			configURL = null;
		}

		// With neither config nor JSON, only the request parameters fill env.
		if (env == null)
			env = new HashMap<String, String>();

		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name.startsWith("config.")) {
				String value = request.getParameter(name);
				name = name.substring("config.".length());
				env.put(name, value);
			} else if (name.startsWith("wappen.")) {
				String value = request.getParameter(name);
				name = name.substring("wappen.".length());
				env.put(name, value);
			}
		}

		String baseURLString = null;
		if (env.containsKey("baseURL")) {
			baseURLString = env.get("baseURL");
			try {
				@SuppressWarnings("unused")
				URL url = new URL(baseURLString);
			} catch (MalformedURLException e) {
				// a relative baseURL is resolved against the first known parent
				URL parent = null;
				if (documentBase != null)
					parent = new URL(documentBase);
				else if (configURL != null)
					parent = configURL;
				else if (referer != null)
					parent = new URL(referer);
				if (parent != null) {
					URL absolute = new URL(parent, baseURLString);
					env.put("baseURL", absolute.toExternalForm());
				}
			}
		} else {
			// With no baseURL key, the first available of the same three URLs is used as is.
			if (documentBase != null)
				baseURLString = documentBase;
			else if (configURL != null)
				baseURLString = configURL.toExternalForm();
			else if (referer != null)
				baseURLString = referer;
			if (baseURLString != null)
				env.put("baseURL", baseURLString);
		}

		// Put last, so it overrides any requestURI taken from the config or the parameters.
		String requestURI = request.getRequestURI();
		if (requestURI != null)
			env.put("requestURI", requestURI);

		return env;
	}

	/**
	 * A missing "class" key gives null, and doFilter then passes the request through with no
	 * account handling.
	 */
	public static IContext createContext(HashMap<String, String> env)
			throws Exception {
		String myClass = env.get("class");
		System.err.printf("AuthFilter#setContext: class=%s%n", myClass);
		if (myClass == null)
			return null;
		
		IContext context = null;

		try {
			context = getContextInstance(env, myClass);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}
		return context;
	}

	@Override
	public void doFilter(ServletRequest req0, ServletResponse res0,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req0;
		HttpServletResponse response = (HttpServletResponse) res0;

		request.setCharacterEncoding("UTF-8");
		HttpSession session = request.getSession();

		String origin = request.getHeader("Origin");
		String method = request.getMethod();
		// A cross-origin OPTIONS request skips context and account handling, although a session
		// has already been created for it.
		if (origin != null && method.equals("OPTIONS")) {
			chain.doFilter(req0, res0);
			return;
		}

		IContext context;
		// Locking the filter instance serializes context creation across all sessions, so two
		// concurrent requests in one session cannot both build a context.
		synchronized (this) {
			context = (IContext) session.getAttribute("context");
			if (context == null) {
				try {
					context = setContext(this.scontext, session, request);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}

			if (context == null) {
				chain.doFilter(request, response);
				return;
			}
		}

		// On false, the chain is not invoked; a 401 has already been sent only in the
		// authentication case.
		if (!setAccount(response, session, context))
			return;

		chain.doFilter(request, response);
	}

	public static boolean setAccount(HttpServletResponse response,
			HttpSession session, IContext context) throws IOException {
		boolean needAuthentication = context.isAuthenticationNecessary();
		// Locking the session makes concurrent requests from one session call start only while no
		// account is stored.
		synchronized (session) {
			String account = (String) session.getAttribute("account");
			if (account == null) {
				if (needAuthentication) {
					response.sendError(
							HttpServletResponse.SC_UNAUTHORIZED,
							"<span style='color:red'>need authentication.</span>");
					return false;
				}

				// The account is stored only if start succeeds, so a failed start is retried on
				// the next request.
				account = "anonymous"; // for anonymous event
				if (context.start(account, "")) {
					session.setAttribute("account", account);
				} else {
					System.err.println("context.start failure");
					return false;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	static String originalURL(HttpServletRequest request) {
		StringBuffer originalURL = request.getRequestURL();
		String qs = request.getQueryString();
		if (qs != null && !qs.equals("")) {
			qs = qs.replace("&", "%26");
			qs = qs.replace("=", "%3d");
			originalURL.append("?");
			originalURL.append(qs);
		}
		return originalURL.toString();
	}
}
