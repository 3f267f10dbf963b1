/*
 * Sends EversafeCertInfo data to a remote service over HTTP to fetch an encryption key, verify a
 * session token, post encryption and extension logs, and check service health. A lazily created
 * singleton holds a Config whose endpoint URLs are the application base URL plus fixed path
 * suffixes, along with the minimum level that verify requires. Each call takes an HttpClient from
 * ConnectionManager, builds a JSON body, adds the X-EXT-Version header when the package version is
 * known, executes the request, and releases the response in a finally block; on any exception it
 * aborts the request. The token version chooses between each base endpoint and its "/v2" form, and
 * v2 requests also carry dependentInfo and deviceType. verify rethrows failures, while the other
 * methods turn them into null or false.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.http.HttpResponse;
import zalvevik.external.org.apache.http.HttpStatus;
import zalvevik.external.org.apache.http.client.HttpClient;
import zalvevik.external.org.apache.http.client.methods.HttpGet;
import zalvevik.external.org.apache.http.client.methods.HttpPost;
import zalvevik.external.org.apache.http.entity.ContentType;
import zalvevik.external.org.apache.http.entity.StringEntity;
import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;
import java.util.Properties;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.commons.JsonUtils;

public class SecurityValidator {

	/**
	 * Prefix put in front of log messages so lines from this class can be told apart.
	 */
	final static String 		TAG 			= SecurityValidator.class.getSimpleName() + ": ";
	final static Logger 		logger 			= Logger.getLogger(SecurityValidator.class);
	/**
	 * Read from the Implementation-Version attribute of the package manifest, so it is null when
	 * that attribute is absent; every request checks for null before adding the header.
	 */
	final String LIB_VERSION =getClass().getPackage().getImplementationVersion();
	/**
	 * volatile is required for the double-checked locking in instance(), so another thread never
	 * sees a partly built object.
	 */
	private static volatile SecurityValidator instance;
	
	// per thread, so each request reads the code of its own last key request
	private static final ThreadLocal<Integer> encKeyResponseCode = new ThreadLocal<Integer>() {
		// A thread that has never called encryptionKey reads 200 from getEncKeyResponseCode.
		@Override protected Integer initialValue() { return HttpStatus.SC_OK; }
	};
	
	/**
	 * Double-checked locking: the first check skips the lock once the instance exists, and the
	 * second stops two racing threads from each building one.
	 */
	public static SecurityValidator instance() {
		if( instance == null ) {
			synchronized (SecurityValidator.class) {
				if( instance == null ) {
					// Building Config calls onConfigChanged, so the URLs and condition are loaded
					// before the singleton is published.
					instance = new SecurityValidator(new Config());
				}
			}
		}
		return instance;
	}

	/**
	 * Endpoint settings. The fields are volatile so values reloaded by onConfigChanged on one
	 * thread are seen by request threads.
	 */
	static class Config {

		/**
		 * Suffixes are appended to the base URL with no separator, so the base must end in "/",
		 * e.g. base ending "/" + "verify" gives ".../verify".
		 */
		static class Const {
			static final String HEALTH_CHECK = "health_check";
			static final String VERIFY = "verify";
			static final String EXTENSION_LOG = "extension_log";
			static final String ENC_KEY = "manager/encryption/key";
			static final String ENC_LOG = "manager/encryption/log";
			/**
			 * Appended after "/sessionId/" or "/" to reach the v2 form of an endpoint.
			 */
			static final String VERSION2 = "v2";
		
		}

		class Field {
			/**
			 * Property key for the minimum "lv" that verify accepts for ordinary tokens.
			 */
			static final String condition = "eversafe.verify.condition";
		}
		
		/**
		 * Header name that carries LIB_VERSION on every outgoing request.
		 */
		final String ext_version = "X-EXT-Version";

		volatile String healthCheckUrl = null;
		volatile String verifyUrl = null;
		volatile String extensionLogUrl = null;

		String version2Url = Const.VERSION2;
		volatile String encKeyUrl = null;
		volatile String encLogUrl = null;
		/**
		 * Used as the default when the property is missing.
		 */
		volatile int condition = 2;

		public Config() {
			onConfigChanged();
		}
		
		/**
		 * Rebuilds all five URLs and then the condition. Any exception is only logged: fields
		 * assigned before the failure keep their new values and the rest keep their old ones. For
		 * example, a non-numeric condition updates every URL but leaves condition unchanged.
		 */
		public void onConfigChanged() {

			try {
				logger.debug(TAG + "security : onConfigChanged");

				final Properties props = EversafeApplicationConfig.instance().getProperties();

				healthCheckUrl = EversafeApplicationConfig.instance().getEversafeUrl() + Const.HEALTH_CHECK;

				verifyUrl = EversafeApplicationConfig.instance().getEversafeUrl() + Const.VERIFY;

				extensionLogUrl = EversafeApplicationConfig.instance().getEversafeUrl() + Const.EXTENSION_LOG;

				encKeyUrl = EversafeApplicationConfig.instance().getEversafeUrl() + Const.ENC_KEY;
				
				encLogUrl = EversafeApplicationConfig.instance().getEversafeUrl() + Const.ENC_LOG;

				// minimum level required by verify()
				this.condition = Integer.parseInt(props.getProperty(Field.condition, String.valueOf(condition)));

			} catch(Exception e) {
				logger.error(TAG + e.getMessage(), e);
			}
		}

	}

	// MEMBER
	// ////////////////////////////////////////

	public Config config = null;
	

	// CONSTRUCT
	// ////////////////////////////////////////

	protected SecurityValidator(Config config) {
		// instance() passes a freshly loaded Config here. Any other caller must supply its own.
		this.config = config;
	}
	
	/**
	 * Returns the HTTP status of the calling thread's most recent encryptionKey call. It is 200 if
	 * that call returned or failed before any response was received.
	 */
	public int getEncKeyResponseCode() {
		return encKeyResponseCode.get();
	}
	
	// API
	// ////////////////////////////////////////

	public String encryptionKey(EversafeCertInfo certInfo) throws Exception {

		// Returns the "key" field from a 200 reply, or null for a non-200 status, an unsupported
		// token version or any exception.
		String ret = null;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;
		// Clears the previous call's code first, so a value left over from an earlier request on a
		// pooled thread is not reported for this one.
		encKeyResponseCode.remove();

		try {

			String sessionId = null;
			String dependentInfo = null;
			String deviceType = null;
			

			// The session id becomes a path segment of the key URL.
			sessionId = certInfo.getOptionalEntity("sessionId").getString();

			client = ConnectionManager.instance().getHttpClient();

			int tokenVersion = certInfo.getVersionCode();
			
			logger.debug("tkn ver:" + String.valueOf(tokenVersion));

			// Version 1 posts with no body to encKeyUrl/sessionId. Version 2 posts JSON to
			// encKeyUrl/sessionId/v2, e.g. sessionId "abc" gives
			// ".../manager/encryption/key/abc/v2".
			if( tokenVersion == 1){
				httpPost = new HttpPost(config.encKeyUrl +"/"+sessionId);
			}
			else if( tokenVersion == 2){
				httpPost = new HttpPost(config.encKeyUrl +"/"+sessionId+"/"+config.version2Url);
				
				JSONObject keyRequestInfo = new JSONObject();
				
				dependentInfo = certInfo.getDependentInfo();
				deviceType = certInfo.getDeviceType();
				
				
				if(dependentInfo!=null && dependentInfo.length()>0)
				{
					logger.debug("dependentInfo:"+ dependentInfo);
					JSONParser parser = new JSONParser();
					Object obj = parser.parse( dependentInfo);
					// dependentInfo must parse as a JSON object. A parse error or a non-object
					// value reaches the catch block, and the method returns null.
					keyRequestInfo.put("dependentInfo", (JSONObject)obj);
				}

				// deviceType is put even when null, and json-simple writes it as JSON null.
				keyRequestInfo.put("deviceType", deviceType);
				
				
				httpPost.setEntity(new StringEntity(keyRequestInfo.toJSONString(), ContentType.APPLICATION_JSON));
				
			}
			else{
				// Returns before any request, so the response code for this thread stays at 200.
				ret = null;
				logger.error("not support token version: "+String.valueOf(tokenVersion));
				return ret;
			}

			
			if(LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);		
			}
						
			logger.debug("httpPost: " + httpPost.toString());
			
			response = client.execute(httpPost);
			
			// The code is recorded before the 200 check, so callers can see a rejecting status
			// such as 403 as well as success.
			encKeyResponseCode.set(response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				final JSONParser reader = new JSONParser();
				final JSONObject answer = (JSONObject) reader.parse(new InputStreamReader(response.getEntity().getContent()));

				// null is passed as the fallback when "key" is absent from the answer.
				ret = JsonUtils.getString(answer, "key", null);

			} else {

				ret = null;
			}

		} catch(Exception e) {
			logger.warn(TAG + e.getMessage());
			ret = null;
			try {
				// Aborting drops the connection so a half-used request does not go back to the
				// pool. Errors from the abort itself are ignored.
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				// Runs on every path, including when response is still null because the failure
				// came before execute. Errors from release are ignored.
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}

	/**
	 * Posts certInfo, message and a blocked flag to the plain encryption-log endpoint. Returns
	 * true only for a 200 reply; any exception yields false.
	 */
	public boolean encryptionLog(String certInfo, String message, boolean isBlocked) {

		boolean ret = false;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {

			final JSONObject logInfo = new JSONObject();
			logInfo.put("certInfo", certInfo);
			logInfo.put("message", message);
			
			// The flag is sent as the integer 1 or 0, not as a JSON boolean.
			if(isBlocked)
				logInfo.put("blocked", 1);
			else
				logInfo.put("blocked", 0);

			client = ConnectionManager.instance().getHttpClient();
			
				httpPost = new HttpPost(config.encLogUrl);
				
			   if(LIB_VERSION != null) {
					logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
					httpPost.addHeader(config.ext_version, LIB_VERSION);							
		       }

				httpPost.setEntity(new StringEntity(logInfo.toJSONString(), ContentType.APPLICATION_JSON));
	
			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = true;
			} else {
				ret = false;
			}
		} catch(Exception e) {
			logger.warn(TAG + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}

	
	
	/**
	 * Like the string-only overload, but for token version 2 or 3 it adds dependentInfo and
	 * deviceType and posts to encLogUrl/v2. Versions 1 and 3 are rejected by encryptionKey and
	 * verify, and this method accepts 3.
	 */
	public boolean encryptionLog(EversafeCertInfo certInfo , String certInfoMsg, String message, boolean isBlocked) {

		boolean ret = false;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {

			final JSONObject logInfo = new JSONObject();
			logInfo.put("certInfo", certInfoMsg);
			logInfo.put("message", message);
			
			
			if(isBlocked)
				logInfo.put("blocked", 1);
			else
				logInfo.put("blocked", 0);
			
			// Stays 0 when certInfo is null, which sends the basic body to the plain endpoint.
			int tokenVersion = 0;
			String dependentInfo = null;
			String deviceType = null;
			
			if(certInfo!=null)
			{
				tokenVersion = certInfo.getVersionCode();
				logger.debug("tkn ver:" + String.valueOf(tokenVersion));

				if( tokenVersion == 2 || tokenVersion ==3 ){
					
					dependentInfo = certInfo.getDependentInfo();
					deviceType = certInfo.getDeviceType();
					
					
					if(dependentInfo!=null && dependentInfo.length()>0)
					{
						logger.debug("dependentInfo:"+ dependentInfo);
						JSONParser parser = new JSONParser();
						Object obj = parser.parse( dependentInfo);
						logInfo.put("dependentInfo", (JSONObject)obj);
					}

					logInfo.put("deviceType", deviceType);				
				}

			}

			client = ConnectionManager.instance().getHttpClient();
			
			// Uses the same version test as the body above, so the extended body always goes to
			// the v2 endpoint.
			if( tokenVersion == 2 || tokenVersion ==3 )
				httpPost = new HttpPost(config.encLogUrl+"/"+config.version2Url);
			else
				httpPost = new HttpPost(config.encLogUrl);
				
			   if(LIB_VERSION != null) {
					logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
					httpPost.addHeader(config.ext_version, LIB_VERSION);							
		       }

				httpPost.setEntity(new StringEntity(logInfo.toJSONString(), ContentType.APPLICATION_JSON));
	
				logger.debug("httpPost: " + httpPost.toString());
				
				response = client.execute(httpPost);
				
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ret = true;
				} else {
					ret = false;
				}
		} catch(Exception e) {
			logger.warn(TAG + "encryptionLog exception: " + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}	
	/**
	 * Sends a GET to the health-check URL and returns true only for 200. Every branch assigns ret,
	 * so the initial true is never returned unchanged.
	 */
	public boolean healthCheck() {

		boolean ret = true;

		HttpGet httpGet = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {
			client = ConnectionManager.instance().getHttpClient();

			httpGet = new HttpGet(config.healthCheckUrl);
			
			   if(LIB_VERSION != null) {
					logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
					httpGet.addHeader(config.ext_version, LIB_VERSION);			
		       }
			
			response = client.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = true;
			} else {
				ret = false;
			}

		} catch(Exception e) {
			logger.warn(TAG + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpGet);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}

	/**
	 * Returns a status code: 200 when the server replies 200 and the reported level passes, 400
	 * for an unsupported version or a failing level, and the server's own code for any non-200
	 * reply. Exceptions are logged, the request is aborted and the exception is rethrown.
	 */
	public int verify(EversafeCertInfo certInfo, String ip) throws Exception {

		// Returned as is when the token version is neither 1 nor 2.
		int ret = HttpStatus.SC_BAD_REQUEST;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {

			String regCode = null;
			String tid = null;
			String sessionId = null;
			
			String sessionToken = null;
			String dependentInfo = null;
			String deviceType = null;
			
			// Stays INVALID for version 1, so version 1 replies are always checked against
			// config.condition.
			EversafeCertInfo.Status status = EversafeCertInfo.Status.INVALID;

			regCode = certInfo.getRegistrationCode();
			tid = certInfo.getDeviceId();
			sessionId = certInfo.getOptionalEntity("sessionId").getString();
			int tokenVersion = certInfo.getVersionCode();
			
			logger.debug("tkn ver:" + String.valueOf(tokenVersion));

			if( tokenVersion == 1){
				sessionToken = certInfo.getOptionalEntity("sessionToken").getString();
			}
			else if( tokenVersion == 2){
				// Version 2 sends the real token for SUCCESS and the literal "basic" for BASIC and
				// TIMEOVER. Any other status, or null, leaves sessionToken null.
				status = certInfo.getStatus();
				
				if( status !=null )
				{
					if( status == EversafeCertInfo.Status.SUCCESS)
					{
						logger.debug("nrm tkn");
						sessionToken = certInfo.getOptionalEntity("sessionToken").getString();			
					}
					else if( status == EversafeCertInfo.Status.BASIC )
					{
						logger.debug("bsc tkn");
						sessionToken = "basic";
					}
					else if( status == EversafeCertInfo.Status.TIMEOVER )
					{
						logger.debug("tmvr tkn");
						sessionToken = "basic";
					}
					else
					{
						logger.debug("tkn sts: "+String.valueOf(status));
					}
				}
				else
				{
					logger.debug("tkn sts null");
				}
					
				dependentInfo = certInfo.getDependentInfo();
				deviceType = certInfo.getDeviceType();
			}
			else{
				logger.error("not support token version: "+String.valueOf(tokenVersion));
				return ret;
			}
			
			final JSONObject verifyInfo = new JSONObject();
			
			if( tokenVersion == 1){
				verifyInfo.put("session_token", sessionToken);

			}
			else if( tokenVersion == 2){
				
				if( status !=null ){
					// For statuses outside these three the session_token key is left out of the
					// body altogether.
					if( status == EversafeCertInfo.Status.SUCCESS ||  status == EversafeCertInfo.Status.BASIC || status == EversafeCertInfo.Status.TIMEOVER )
					{
						verifyInfo.put("session_token", sessionToken);			
					}
				}
				
				if(dependentInfo!=null && dependentInfo.length()>0)
				{
					logger.debug("dependentInfo:"+ dependentInfo);
					JSONParser parser = new JSONParser();
					Object obj = parser.parse( dependentInfo);
					verifyInfo.put("dependentInfo", (JSONObject)obj);
				}

				verifyInfo.put("deviceType", deviceType);
			}
			
			// Sent for both versions, after the version-specific fields.
			verifyInfo.put("device_id", tid);			
			verifyInfo.put("registrationCode", regCode);			

			client = ConnectionManager.instance().getHttpClient();

			// tokenVersion can only be 1 or 2 here, since the earlier branch returned for other
			// values, so httpPost is always assigned.
			if( tokenVersion == 1){
				httpPost = new HttpPost(config.verifyUrl +"/"+sessionId);
			}
			else if( tokenVersion == 2 ){
				httpPost = new HttpPost(config.verifyUrl +"/"+sessionId+"/"+config.version2Url);
			}
			
			if(LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);					
	        }
			
			httpPost.setEntity(new StringEntity(verifyInfo.toJSONString(), ContentType.APPLICATION_JSON));
			logger.debug("httpPost: " + httpPost.toString());

			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				final JSONParser reader = new JSONParser();
				final JSONObject answer = (JSONObject) reader.parse(new InputStreamReader(response.getEntity().getContent()));

				// 0 is passed as the fallback when "lv" is missing. With condition 2, an lv of 1
				// gives 400 and an lv of 3 gives 200. A BASIC token with lv 0 gives 200, and only
				// a negative lv fails.
				final Long lv = JsonUtils.getLong(answer, "lv", 0L);

				// basic and time-over tokens accept any level
				if( status==EversafeCertInfo.Status.BASIC || status == EversafeCertInfo.Status.TIMEOVER)
					ret = (lv >= 0L ? HttpStatus.SC_OK: HttpStatus.SC_BAD_REQUEST);
				else
					ret = (lv >= config.condition ? HttpStatus.SC_OK: HttpStatus.SC_BAD_REQUEST);
			} else {

				// A non-200 server status such as 401 is passed back to the caller unchanged.
				ret = response.getStatusLine().getStatusCode();
			}
		} catch(Exception e) {
			logger.warn(TAG + " verify exception : " + e.getMessage());
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}

			// The caller receives the exception rather than a status code. The finally block still
			// releases the response.
			throw e;
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}

	/**
	 * Posts certInfo, message and a blocked flag as 1 or 0 to the plain extension-log endpoint.
	 * Returns true only for a 200 reply; any exception yields false.
	 */
	public boolean extensionLog(String certInfo, String message, boolean isBlocked) {

		boolean ret = false;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;

		try {

			final JSONObject logInfo = new JSONObject();
			logInfo.put("certInfo", certInfo);
			logInfo.put("message", message);
			
			if(isBlocked)
				logInfo.put("blocked", 1);
			else
				logInfo.put("blocked", 0);

			client = ConnectionManager.instance().getHttpClient();
			httpPost = new HttpPost(config.extensionLogUrl);
			
			if(LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);			
			}

			httpPost.setEntity(new StringEntity(logInfo.toJSONString(), ContentType.APPLICATION_JSON));

			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = true;
			} else {
				ret = false;
			}
		} catch(Exception e) {
			logger.warn(TAG + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}
	
	/**
	 * Builds the same body and posts it to the same endpoint as the three-argument overload.
	 */
	public boolean extensionLog(String certInfo, String message, boolean isBlocked, String ip) {

		boolean ret = false;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;
		
		try {

			final JSONObject logInfo = new JSONObject();
			logInfo.put("certInfo", certInfo);
			logInfo.put("message", message);
			
			if(isBlocked)
				logInfo.put("blocked", 1);
			else
				logInfo.put("blocked", 0);

			client = ConnectionManager.instance().getHttpClient();
			httpPost = new HttpPost(config.extensionLogUrl);
			
			if(LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);				
			}

			httpPost.setEntity(new StringEntity(logInfo.toJSONString(), ContentType.APPLICATION_JSON));


			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = true;
			} else {
				ret = false;
			}
		} catch(Exception e) {
			logger.warn(TAG + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}	
	
	/**
	 * Mirrors the four-argument encryptionLog for the extension-log endpoint. Versions 2 and 3 add
	 * dependentInfo and deviceType and post to extensionLogUrl/v2; all other cases post the basic
	 * body to extensionLogUrl.
	 */
	public boolean extensionLog(EversafeCertInfo certInfo , String certInfoMsg, String message, boolean isBlocked, String ip) {

		boolean ret = false;

		HttpPost httpPost = null;
		HttpClient client = null;
		HttpResponse response = null;
		

		try {

			final JSONObject logInfo = new JSONObject();
			logInfo.put("certInfo", certInfoMsg);
			logInfo.put("message", message);

			if(isBlocked)
				logInfo.put("blocked", 1);
			else
				logInfo.put("blocked", 0);
			
			int tokenVersion = 0;
			String dependentInfo = null;
			String deviceType = null;
			
			
			
			// A null certInfo leaves tokenVersion at 0, so the basic body is sent to the plain
			// endpoint.
			if(certInfo!=null)
			{
				// get ver
				tokenVersion = certInfo.getVersionCode();
				logger.debug("tkn ver:" + String.valueOf(tokenVersion));

				if( tokenVersion == 2 || tokenVersion ==3 ){
					
					dependentInfo = certInfo.getDependentInfo();
					deviceType = certInfo.getDeviceType();
					
					
					if(dependentInfo!=null && dependentInfo.length()>0)
					{
						logger.debug("dependentInfo:"+ dependentInfo);
						JSONParser parser = new JSONParser();
						Object obj = parser.parse( dependentInfo);
						// A dependentInfo that is not a JSON object fails here, and the method
						// returns false without sending anything.
						logInfo.put("dependentInfo", (JSONObject)obj);
					}

					logInfo.put("deviceType", deviceType);				
				}

			}

			client = ConnectionManager.instance().getHttpClient();

			// Uses the same version test as the body above, so extra fields are only ever sent to
			// the v2 endpoint.
			if( tokenVersion == 2 || tokenVersion ==3 )
				httpPost = new HttpPost(config.extensionLogUrl+"/"+config.version2Url);
			else
				httpPost = new HttpPost(config.extensionLogUrl);
				
			if(LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);				
			}

			httpPost.setEntity(new StringEntity(logInfo.toJSONString(), ContentType.APPLICATION_JSON));
			logger.debug("httpPost: " + httpPost.toString());
			response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = true;
			} else {
				ret = false;
			}
		} catch(Exception e) {
			logger.warn(TAG + "extensionLog exception: " + e.getMessage());
			ret = false;
			try {
				ConnectionManager.instance().abort(httpPost);
			} catch(Exception ee) {}
		} finally {
			try {
				ConnectionManager.instance().release(response);
			} catch(Exception e) {}
		}
		return ret;
	}	

}
