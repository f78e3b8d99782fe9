/*
 * Sends GET or JSON POST requests through one of two pooled Apache HTTP clients that are built
 * when the class loads. A 302 answer is handled by authenticating with CASClient and sending the
 * request once more, to the URL that call returns. Load-balanced calls use the second client and
 * borrow a cookie store from a shared pool, which goes back into the pool only after a 200 answer
 * and while still within its age, idle and use limits. Credentials default to a fixed account name
 * and a password read lazily from a local file.
 */
package com.lanvebex.derived_object.http;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.i3dx.authentication.casclient.CASClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;

public class Http {

	// +--------global--------+

	/**
	 * in ms, it is the elapsed time between two consecutive data packets, and not
	 * the full request time
	 */

	static final int SOCKET_TIMEOUT_MILLISEC = 1_000 * 60 * 30; // 30mn

	/**
	 * Timeout to establish the connection to the server
	 */
	static final int CONNECTION_TIMEOUT_MILLISEC = 2_000;

	/**
	 * Timeout to get a connection from the pool, kept above 0 because 0 means wait
	 * infinitely
	 */
	static final int CONNECTION_REQUEST_MANAGER_TIMEOUT_MILLISEC = 20_000;

	private static CloseableHttpClient httpClient;
	private static CloseableHttpClient httpClientSemX;

	static {
		// Catching Throwable lets the class load even when building a client fails; the failing
		// field then stays null.
		try {
			httpClient = buildHttpClient();
			httpClientSemX = buildHttpClient(); // two clients: httpClientSemX for the load
												// balancing calls, httpClient for the others
		} catch (Throwable e) {
			MQLClientSide.log.logger.error("FATAL : failed to build http client... will not send jobs to the visu stack !", e);
		}
	}

	public static class Answer {
		private Answer(String body, int code) {
			this.body = body;
			this.code = code;

		}

		/**
		 * Shared sentinel that callUrlAndAuthenticateIfNeeded returns on failed authentication or
		 * an IOException. Code -1 is not an HTTP status, so callers can test for it.
		 */
		public static final Answer NULL = new Answer("", -1);

		public final String body;
		public final int code;
	}

	// +--------user, pwd--------+
	// TODO make a singleton
	private static String defaultUser;
	private static String defaultPassword;
	private static volatile boolean loaded = false;

	/**
	 * Reads the first line of the first password file, and falls back to the second file when the
	 * first cannot be read or is empty, since readLine returns null on an empty file. If both
	 * fail, defaultPassword stays null.
	 */
	private static synchronized void loadDefaultUserAndPassword() {
		if (loaded)
			return;

		String filecontainingpwd = "/opt/data/scripts/pwd.txt";

		defaultUser = "svc_default";
		try (BufferedReader br = new BufferedReader(new FileReader(filecontainingpwd))) {
			defaultPassword = br.readLine();
		} catch (IOException e) {
			MQLClientSide.log.logger.warn("httputil(1) failed to read p, check if file is present");
			defaultPassword = null;
		}

		if (defaultPassword != null)
			return;

		filecontainingpwd = "/opt/data/scripts/SXI/pwd.txt";

		try (BufferedReader br = new BufferedReader(new FileReader(filecontainingpwd))) {
			defaultPassword = br.readLine();
		} catch (IOException e) {
			MQLClientSide.log.logger.warn("httputil(2) failed to read p, check if file is present");
			defaultPassword = null;
		}

		loaded = true;
	}

	// +--------COOKIE STORE holder/pool--------+

	private static final long MIN_IDLE_TIME_CHECK_COUNT = 1000 * 60 * 60; // one hour

	/**
	 * Pool of cookie stores for load-balanced calls, guarded by lstcsLock. A holder is removed
	 * from the list while in use, so two concurrent calls never share one.
	 */
	private static final List<CookieStoreHolder> lstcs = new ArrayList<>();
	private static final Object lstcsLock = new Object();

	private static final Random rd = new Random();
	private static final int MAX_SIZE_LST_CS = 30;
	private static final AtomicInteger debugLogCnt = new AtomicInteger(0);
	
    private static final class CookieStoreHolder {
        private final CookieStore cs;
        private final long systemTimeCreated;
        private long lastUse;
        private int useCount; // -> if the use count is too high, and a long time has gone since last use
                              // (`MIN_IDLE_TIME_CHECK_COUNT`), the cookie store is not reused

        public CookieStoreHolder(CookieStore cs) {
            Objects.requireNonNull(cs);
            this.cs = cs;
            this.systemTimeCreated = this.lastUse = System.currentTimeMillis();
            useCount = 0;
        }

        public CookieStore getCS() {
            return cs;
        }

        /**
         * A store is invalid once any of three limits is crossed. Its age must stay under 48 hours
         * minus a random 0 to 3 hours; for example, a store created 46 hours ago passes only if
         * the draw is under 2 hours. Its idle time must stay under 3 hours minus a random 0 to 30
         * minutes. A store used more than 450 times is also dropped once it has been idle for over
         * an hour.
         */
        private boolean checkIsValid(Logger logger) {
            boolean isvalid = true;

            isvalid = isvalid && (System.currentTimeMillis() - systemTimeCreated < MAX_TIME_COOKIESTORE_LIFETIME
                    - rd.nextInt(MAX_RAND_OFFSET_LIFETIME));

            isvalid = isvalid
                    && (System.currentTimeMillis() - lastUse < MAX_IDLE_BEFORE_DISCARD
                            - rd.nextInt(MAX_RAND_OFFSET_IDLE_DISCARD));

            isvalid = isvalid
                    && !(useCount > MAX_USE_COOKIE_STORE && System.currentTimeMillis() - lastUse > MIN_IDLE_TIME_CHECK_COUNT);

            if (logger != null && !isvalid) {
                logger.warn("determined a cookiestore to now be invalid, it will not be put back in the pool.");
            }

            return isvalid;
        }

        /**
         * Called only when a holder goes back into the pool, so lastUse records the return time
         * and useCount counts returns.
         */
        protected void incrUseCount() {
            lastUse = System.currentTimeMillis();
            useCount++;
        }

    }

	/**
	 * A null holder is ignored and an invalid one is dropped. A valid holder is also dropped when
	 * the pool already holds 30.
	 */
	private static void putBackCSInLstIfValid(CookieStoreHolder csh, Logger logger) {
		if (csh == null) {
			return;
		} else {
			if (csh.checkIsValid(logger)) {
				csh.incrUseCount();

				synchronized (lstcsLock) {
					if (lstcs.size() < MAX_SIZE_LST_CS)
						lstcs.add(csh);
				}
			} else {
				return;
			}
		}

	}

	// maximum lifetime of a cookiestore in the pool, lowered by a random offset
	private static final long MAX_TIME_COOKIESTORE_LIFETIME = 1000 * 60 * 60 * 48; // two days
	private static final int MAX_RAND_OFFSET_LIFETIME = 1000 * 60 * 60 * 3; // 3 hours is the maximum offset

	// a cookie store unused for this long is discarded, lowered by a random offset
	private static final long MAX_IDLE_BEFORE_DISCARD = 1000 * 60 * 60 * 3; // 3H
	private static final int MAX_RAND_OFFSET_IDLE_DISCARD = 1000 * 60 * 30; // 30mn

	private static final int MAX_USE_COOKIE_STORE = 450;

	/**
	 * Takes a random holder out of the pool under the lock, or makes a holder around a new empty
	 * BasicCookieStore when the pool is empty. The caller keeps it to itself until
	 * putBackCSInLstIfValid.
	 */
	private static CookieStoreHolder getOrCreateCS(Logger logger) {
		CookieStoreHolder cs = null;

		synchronized (lstcsLock) {
			if (!lstcs.isEmpty()) {
				int idx = rd.nextInt(lstcs.size());
				cs = lstcs.remove(idx);
			}
		}

		if (debugLogCnt.get() > 20 && logger != null) {
			logger.info("[COOKIESTORE-POOL] currently {} holders in list", lstcs.size());
			debugLogCnt.set(0);
		}

		if (cs != null) {
			return cs;
		} else {
			return new CookieStoreHolder(new BasicCookieStore());
		}
	}

	// +--------http client
	// (static--singleton)--------+

    public static CloseableHttpClient buildHttpClient()
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        // No key or trust material is loaded, so the SSL context uses the JVM defaults, and
        // DefaultHostnameVerifier requires the host name to match the certificate.
        final SSLContextBuilder sslcontextB = SSLContextBuilder.create();
        final SSLContext sslcontext = sslcontextB.build();

        final SSLConnectionSocketFactory ssl = new SSLConnectionSocketFactory(sslcontext, new DefaultHostnameVerifier());

        final PoolingHttpClientConnectionManager phcmc = new PoolingHttpClientConnectionManager();
        // Up to 50 connections in total and per route, so a single host can take the whole pool.
        phcmc.setMaxTotal(50);
        phcmc.setDefaultMaxPerRoute(50);

        final RequestConfig reqConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT_MILLISEC).setConnectionRequestTimeout(CONNECTION_REQUEST_MANAGER_TIMEOUT_MILLISEC)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLISEC)
                .setCookieSpec("standard")
                .build();

        // Redirects are not followed, so a 302 reaches callUrlAndAuthenticateIfNeeded_internal2,
        // which treats it as a prompt to authenticate.
        final HttpClientBuilder customHttpClientBuilder = HttpClients.custom().setConnectionManager(phcmc)
                .setSSLSocketFactory(ssl).setDefaultRequestConfig(reqConfig).disableRedirectHandling();

        return customHttpClientBuilder.build();
    }

	// +--------comms--------+

	private static HttpRequestBase genRequest(String url, String reqbody) {

		HttpRequestBase reqobj = null;

		// A non-empty body gives a POST with a UTF-8 JSON entity, and an empty body gives a GET.
		// reqbody must not be null, because isEmpty is called on it.
		if (!reqbody.isEmpty()) {
			HttpPost req = new HttpPost(url);
			req.addHeader("Content-Type", "application/json");

			req.setEntity(new StringEntity(reqbody, StandardCharsets.UTF_8));
			reqobj = req;
		} else {
			reqobj = new HttpGet(url);
		}

		return reqobj;
	}

	private static CloseableHttpResponse callUrlAndAuthenticateIfNeeded_internal2(Logger log, String url,
			String reqbody, boolean useloadbalancing, String ca_user, String ca_pwd) throws IOException {

		// Only null, which means the defaults, or one fixed account name is accepted; any other
		// user throws IllegalArgumentException before a request is sent.
		if (ca_user != null && !"svc_account".equals(ca_user)) { // should not happen
			throw new IllegalArgumentException(); // TODO
		}

		CloseableHttpResponse resp = null;

		HttpRequestBase reqobj = genRequest(url, reqbody);

		// One context serves both the first request and the ticket request, so with load balancing
		// the cookies stored from the first answer are sent again on the second.
		final HttpContext httpcontext = new BasicHttpContext();

		CookieStoreHolder csh = null;
		if (useloadbalancing) {
			csh = getOrCreateCS(log);
			httpcontext.setAttribute(HttpClientContext.COOKIE_STORE, csh.getCS());
		}

		// TODO just for debug
		String requestedsid = "noserveridinfo";
		// The serverid cookie is read only for the log line below. When several serverid cookies
		// exist, the last one wins; when there is none, the placeholder stays.
		if (useloadbalancing && csh.getCS() != null) {
			List<Cookie> cookieList = csh.getCS().getCookies();

			if (cookieList != null) {
				for (Cookie cc : cookieList) {
					if (cc.getName() != null && cc.getName().equalsIgnoreCase("serverid")) {
						requestedsid = cc.getValue() != null ? cc.getValue() : requestedsid;
					}
				}
			}

			// "_REPS_011_WORKER"
			if (requestedsid.lastIndexOf('_') != requestedsid.indexOf('_')) {
				// Cuts at the last underscore only when the value holds two or more underscores:
				// "_REPS_011_WORKER" becomes "_REPS_011", while "A_B" and the placeholder are kept
				// whole.
				requestedsid = requestedsid.substring(0, requestedsid.lastIndexOf('_'));
			}
		}

		if (useloadbalancing)
			resp = httpClientSemX.execute(reqobj, httpcontext);
		else
			resp = httpClient.execute(reqobj, httpcontext);

		StatusLine sl = resp.getStatusLine();
		int responsecode = sl.getStatusCode();

		log.info("Called url {} and got answer code {}, status line {}. with requested sid : {}", reqobj.getURI().toString(),
				responsecode, sl, useloadbalancing ? requestedsid : "noloadbalancing");

		// Any other code, such as 401 or 500, skips authentication and returns the first response
		// unchanged.
		if (responsecode == 302) {
			// If either value is null, both are replaced by the defaults from loadDefaultUserAndPassword.
			if (ca_user == null || ca_pwd == null) {
				loadDefaultUserAndPassword();

				ca_user = defaultUser;
				ca_pwd = defaultPassword;
			}

			Header[] headers = resp.getAllHeaders();
			// Keyed by header name, so a header repeated in the response keeps all its values.
			final Map<String, List<String>> cookies = new HashMap<>();
			for (final Header header : headers) {
				cookies.computeIfAbsent(header.getName(), name -> new ArrayList<>()).add(header.getValue());
			}

			// release the first response before authenticating
			resp.close();

			String ticket;
			try {
				// authenticate receives the 302 headers and the credentials, and its result
				// becomes the URL of the second request. If it throws, null is returned and a
				// borrowed cookie store never goes back to the pool.
				ticket = new CASClient().authenticate(302, cookies, ca_user, ca_pwd);
			} catch (Exception e) {
				log.error("Failed to authenticate to passport for url {} :", reqobj.getURI().toString(), e);
				return null;
			}

			// SECOND REQUEST with the ticket (with load balancing if enabled)
			// it is not resubmitted again, to prevent an infinite loop

			reqobj = genRequest(ticket, reqbody);
			// The body is reused, so a POST is sent again as a POST to the ticket URL.
			if (useloadbalancing)
				resp = httpClientSemX.execute(reqobj, httpcontext);
			else
				resp = httpClient.execute(reqobj, httpcontext);

			sl = resp.getStatusLine();
			responsecode = sl.getStatusCode();

			log.info("Called url with ticket {} and got answer code {}, status line {}.", reqobj.getURI().toString(),
					responsecode, sl);
			
			// A store goes back only after a 200; any other code, or an exception from execute,
			// keeps it out of the pool, and the next call takes or creates another.
			if (useloadbalancing && responsecode == 200) {
				putBackCSInLstIfValid(csh, log);
			}

			return resp;
		}

		if (useloadbalancing && responsecode == 200) {
			putBackCSInLstIfValid(csh, log);
		}

		// The response is returned open, and closing it is up to the caller.
		return resp;
	}

	// without user and password, the default ones read by loadDefaultUserAndPassword are used
	public static CloseableHttpResponse callUrlAndAuthenticateIfNeeded_internal(Logger log, String url, String reqbody)
			throws IOException {
		return callUrlAndAuthenticateIfNeeded_internal2(log, url, reqbody, false, null, null);
	}

	public static CloseableHttpResponse callUrlAndAuthenticateIfNeeded_internal(Logger log, String url, String reqbody,
			String user, String pwd) throws IOException {
		return callUrlAndAuthenticateIfNeeded_internal2(log, url, reqbody, false, user, pwd);
	}

	// load balanced calls use the second http client with a pooled cookie store
	public static CloseableHttpResponse callUrlAndAuthenticateIfNeededWithLoadBalancing(Logger log, String url,
			String reqbody) throws IOException {
		return callUrlAndAuthenticateIfNeeded_internal2(log, url, reqbody, true, null, null);
	}

	// this here call : callUrlAndAuthenticateIfNeeded_internal2 with
	// useloadbalancing = true
	public static CloseableHttpResponse callUrlAndAuthenticateIfNeededWithLoadBalancing(Logger log, String url,
			String reqbody, String user, String pwd) throws IOException {
		return callUrlAndAuthenticateIfNeeded_internal2(log, url, reqbody, true, user, pwd);
	}

	/**
	 * IOUtils.toString reads the whole stream as UTF-8 and leaves closing the stream to the
	 * caller.
	 */
	public static String streamToStr(InputStream src) throws IOException {
		return IOUtils.toString(src, StandardCharsets.UTF_8);
	}

	public static Answer callUrlAndAuthenticateIfNeeded(Logger log, String url, String reqbody) {

		try {
			CloseableHttpResponse resp = null;

			// Uses the client without load balancing and with the default credentials; a null from
			// failed authentication becomes Answer.NULL.
			if ((resp = callUrlAndAuthenticateIfNeeded_internal(log, url, reqbody)) == null) {
				return Answer.NULL;
			}

			try {

				// An answer with no body, such as 204, gives an empty body.
				return new Answer(resp.getEntity() == null ? "" : streamToStr(resp.getEntity().getContent()), resp.getStatusLine().getStatusCode());

			} finally {
				// Closing in finally releases the pooled connection even when reading the body
				// throws.
				resp.close();
			}

		} catch (IOException e) {
			// IOExceptions from either request or from reading the body are logged and turned into
			// Answer.NULL, so no IOException reaches the caller.
			log.error("Failed to call url {} :", url, e);
			return Answer.NULL;
		}
	}
}
