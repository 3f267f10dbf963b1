/*
 * Holds one registered application record built from a JSON object and decides whether a client's
 * certificate token describes a tampered app. The constructor copies the record's ids and
 * hex-encoded digests, and parses a nested JSON string of iOS encryption-info hashes; the
 * isAppForgery overloads then branch on the token's device type. For iOS they compare the token's
 * Base64 bundle executable digest with the stored hex digest converted to Base64, after handling
 * app store builds and, in the policy-aware overloads, encryption-info hashes. For Android they
 * compare package digests the same way. Records lacking the digest for the token's platform are
 * reported as not forged, as are tokens with an unknown device type.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.commons.codec.binary.Hex;
import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.json.simple.JSONArray;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.util.Iterator;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.commons.JsonUtils;

public class ApplicationEntity {
	static final Logger logger = Logger.getLogger(ApplicationEntity.class);

	/**
	 * JSON keys read by the constructor; the package_sha256_digest key feeds the package_digest
	 * field.
	 */
	static class Field {
		public final static String registrationCode = "registration_code";
		public final static String app_id = "app_id";
		public final static String app_version = "app_version";
		public final static String policy_id = "policy_id";
		public final static String package_sha256_digest = "package_sha256_digest";
		public final static String signature_sha256_digest = "signature_sha256_digest";
		public final static String is_app_store_app = "is_app_store_app";
		public final static String bundle_executable_digest = "bundle_executable_digest";
		public final static String ios_encryption_info_hash = "ios_encryption_info_hash";
	};
	public String registrationCode;
	public Long app_id;
	public String app_version;
	public Long policy_id;
	public String package_digest = null; // hex
	public String signature_digest = null; // hex
	/**
	 * Zero means not an app store build; any other value counts as an app store build in
	 * isAppstoreApp.
	 */
	public Long is_app_store_app = Long.valueOf(0);
	public String bundle_executable_digest = null; // hex
	/**
	 * Maps a CPU type name to one expected encryption-info hash string, as read by
	 * isIosEncryptionInfoMatched.
	 */
	public JSONObject ios_encryption_info_hash = null;
	public PolicyEntity policy = null;

	/**
	 * Fields are filled in order and any exception is only logged, so a failure part way through
	 * leaves the later fields at their defaults while the object is still constructed. Examples
	 * are a non-Long app_id causing a ClassCastException, or encryption text that does not parse.
	 */
	public ApplicationEntity(JSONObject jsonObject) {
		try {
			this.registrationCode = (String) jsonObject.get(ApplicationEntity.Field.registrationCode);
			this.app_id = (Long) jsonObject.get(ApplicationEntity.Field.app_id);
			this.app_version = (String) jsonObject.get(ApplicationEntity.Field.app_version);
			this.policy_id = (Long) jsonObject.get(ApplicationEntity.Field.policy_id);
			this.package_digest = JsonUtils.getString(jsonObject, ApplicationEntity.Field.package_sha256_digest, null);
			this.is_app_store_app = JsonUtils.getLong(jsonObject, ApplicationEntity.Field.is_app_store_app, 0L);
			this.bundle_executable_digest = JsonUtils.getString(jsonObject,
					ApplicationEntity.Field.bundle_executable_digest, null);
			
			// The encryption-info value arrives as a JSON string rather than a nested object, so
			// it is read once to test presence and again to parse.
			if(JsonUtils.getString(jsonObject, ApplicationEntity.Field.ios_encryption_info_hash, null)!=null) {
				this.ios_encryption_info_hash = (JSONObject) new JSONParser().parse(
						JsonUtils.getString(jsonObject, ApplicationEntity.Field.ios_encryption_info_hash, null));	
				if (this.ios_encryption_info_hash == null) {
					logger.debug("ios_encryption_info_hash : null");
				}
			}
		} catch (Exception e) {

			logger.error("ApplicationEntity e:" + e.getMessage());
		}
	}

	/**
	 * Compares the unboxed Long, so a null is_app_store_app would throw NullPointerException here.
	 */
	private boolean isAppstoreApp() {
		if (is_app_store_app == 0) {
			return (false);
		} else {
			return (true);
		}
	}

	/**
	 * Registration is judged per platform: iOS records need a bundle executable digest and every
	 * other device type needs a package digest. An empty string still counts as registered here.
	 */
	private boolean isRegisteredApp(String deviceType) {
		if (deviceType.equals("iOS")) {
			if (bundle_executable_digest == null) {
				logger.debug("bundle_executable_digest null");
				return (false);
			}
		} else {
			if (package_digest == null) {
				logger.debug("package_digest null");
				return (false);
			}
		}

		return (true);
	}

	/**
	 * Stored digests are hex while token digests are Base64, so the bytes are decoded and
	 * re-encoded; for example "0aff" gives bytes 0x0A 0xFF and Base64 "Cv8=". Odd-length or
	 * non-hex input makes decodeHex throw, which yields null.
	 */
	private String getBundleExecutableDigestAsBase64() {
		String hexString = bundle_executable_digest;

		try {
			if (hexString == null) {
				return (null);
			}
			char[] hexCharArray = hexString.toCharArray();
			String base64 = Base64.encodeBase64String(Hex.decodeHex(hexCharArray));
			return (base64);
		} catch (Exception e) {
			return (null);
		}
	}

	/**
	 * True only when neither the token nor the record is flagged as an app store build and the
	 * token digest equals the converted stored digest ignoring case. A null conversion never
	 * matches.
	 */
	private boolean isMatchedBundleExecutableDigest(EversafeCertInfo tokenEntity) {
		if ((tokenEntity.getIsAppStoreApp() == false) && (isAppstoreApp() == false)
				&& (tokenEntity.getBundleExecutableDigest() != null) && (tokenEntity.getBundleExecutableDigest()
						.equalsIgnoreCase(getBundleExecutableDigestAsBase64())) /* equal ignore case */
		) {
			return (true);
		} else {
			return (false);
		}
	}

	private String getPackageSha256Digest() {
		return (package_digest);
	}

	private String getPackageSha256DigestAsBase64() {
		String hexString = getPackageSha256Digest();
		try {
			if (hexString == null) {
				return (null);
			}

			char[] hexCharArray = hexString.toCharArray();
			String base64 = Base64.encodeBase64String(Hex.decodeHex(hexCharArray));
			return (base64);
		} catch (Exception e) {
			return (null);
		}
	}

	/**
	 * The token check comes first, so a token without a package digest is invalid; otherwise the
	 * token digest is compared case-insensitively with the Base64 form of the stored hex digest.
	 */
	private boolean isPackageInvalid(EversafeCertInfo tokenEntity) {
		
		if (tokenEntity.getPackageDigest() == null) {
			return (true);
		}
		
		// no registered digest to compare against
		if (getPackageSha256Digest() == null || getPackageSha256Digest().length() <= 0) {
			return (false);
		}
		
		// compare Case insensitive
		if (!tokenEntity.getPackageDigest().equalsIgnoreCase(getPackageSha256DigestAsBase64())) {
			return (true);
		}

		return (false);
	}

	/**
	 * Missing encryption info on either side counts as a match, so the check is enforced only when
	 * both token and record carry it.
	 */
	public boolean isIosEncryptionInfoMatched(EversafeCertInfo tokenEntity) {	
		if(tokenEntity.getIosEncryptionInfoHash()==null) {
			return (true);
		}
		if(this.ios_encryption_info_hash==null) {
			return (true);
		}
		
		try {			
			JSONArray jsonArray = null;
			String cpuType = null;
			String dbHash = null;		
	        boolean encInfoMatched = false;
			JSONObject encryptionHash = tokenEntity.getIosEncryptionInfoHash();
					 
	        // Only the first key the iterator yields is used; the token is expected to hold a
	        // single CPU type mapped to an array of candidate hashes.
	        for (Iterator<String> itr = encryptionHash.keySet().iterator(); itr.hasNext();) {
	            cpuType = itr.next();
	            logger.debug("cpuType : " + cpuType);
	            jsonArray = (JSONArray)encryptionHash.get(cpuType);
	            break; 
	        } // one obj
	        
	        if(cpuType ==null) {
	        	logger.info("tokenHash cpuType null");
	        	return (false);
	        }
	        if(jsonArray ==null) {
	        	logger.info("tokenHashArray null");
	        	return (false);
	        }
	        
	        // The record holds one hash per CPU type. For example, token {"arm64":["AB","cd"]}
	        // with record {"arm64":"CD"} matches at index 1, because both sides are lower-cased
	        // before comparing.
	        dbHash = JsonUtils.getString(this.ios_encryption_info_hash,cpuType, null);
	        if (dbHash==null) {
	        	logger.info("dbHash null");
	        	return (false);
	        }
	        
	        logger.debug("db cpuType: " + cpuType + ", encryption info hash : " + dbHash);
	        
			for (int idx = 0; idx < jsonArray.size(); idx++) {
				
				logger.debug("token i: " + String.valueOf(idx)  + " , hash: " + jsonArray.get(idx).toString());

				if ((jsonArray.get(idx).toString()).toLowerCase().equals(dbHash.toLowerCase())) {
					encInfoMatched = true;
					break;
				}
			}
	      
	        // On a mismatch every candidate hash is logged before returning false.
	        if (encInfoMatched == false) {
	        	logger.warn("encryption info hash not matched");
	        	logger.warn("db cpuType: " + cpuType + ", encryption info hash : " + dbHash);
				for (int idx = 0; idx < jsonArray.size(); idx++) {
					logger.warn("token hash: " + jsonArray.get(idx).toString());
				}
				return (false);
	        }
	        else {
	        	return (true);
	        }

		}catch(Exception e) {
			logger.error("isIosEncryptionInfoMatched e:" + e.getMessage());
			return (false);
		}
	}

	/**
	 * Order matters: the registration check runs first, then the app store exemption, which needs
	 * both token and record flagged, then the bundle digest, so a build flagged on both sides is
	 * never digest-checked. A null device type throws NullPointerException from equals.
	 */
	public boolean isAppForgery(EversafeCertInfo tokenEntity) {

		if (tokenEntity.getDeviceType().equals("iOS")) {
			if(this.isRegisteredApp("iOS") == false) {
				logger.debug("is not Registered ipa file");
				return (false); // 미등록된 app은 앱 변조 아님.
			}
			if (tokenEntity.getIsAppStoreApp() == true && this.isAppstoreApp() == true) {
				logger.debug("is AppStoreApp");
				return (false); // 앱 스토어 앱은 앱 변조 아님.
			}

			// Reached when at least one side is not flagged as app store.
			// isMatchedBundleExecutableDigest also requires both sides unflagged, so disagreeing
			// flags alone are reported as forgery.
			if (isMatchedBundleExecutableDigest(tokenEntity) == false) {
				logger.info("iOS appForgery");
				try {
					logger.info("iOS token isAppStoreApp : " + String.valueOf(tokenEntity.getIsAppStoreApp()));
					logger.info("iOS db isAppStoreApp : " + String.valueOf(this.isAppstoreApp()));
					logger.info("iOS token BundleExecutableDigest : " + tokenEntity.getBundleExecutableDigest());
					logger.info("iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64());
				} catch (Exception e) {
					logger.debug("iOS digest logger.debug e: " + e.getMessage());
				}
				return (true);
			}

			else {
				logger.debug("iOS app matched");
				try {
					logger.debug("iOS token isAppStoreApp : " + String.valueOf(tokenEntity.getIsAppStoreApp()));
					logger.debug("iOS db isAppStoreApp : " + String.valueOf(this.isAppstoreApp()));
					logger.debug("iOS token BundleExecutableDigest : " + tokenEntity.getBundleExecutableDigest());
					logger.debug("iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64());
				} catch (Exception e) {
					logger.debug("iOS digest logger.debug e: " + e.getMessage());
				}
			}
		} else if (tokenEntity.getDeviceType().equals("Android")) {
			if(this.isRegisteredApp("Android") == false) {
				logger.debug("is not Registered apk file");
				return (false); // 미등록된 app은 앱 변조 아님.
			}
			// Android forgery is decided solely by the package digest comparison; no app store or
			// encryption-info exemption applies.
			if (this.isPackageInvalid(tokenEntity) == true) {
				logger.info("Android appForgery");
				try {
					logger.info("Android token packageDigest : " + tokenEntity.getPackageDigest());
					logger.info("Android db packageDigest : " + getPackageSha256DigestAsBase64());
				} catch (Exception e) {
					logger.debug("Android digest logger.debug e: " + e.getMessage());
				}
				return (true);
			} else {
				logger.debug("Android app matched");
				try {
					logger.debug("Android token packageDigest : " + tokenEntity.getPackageDigest());
					logger.debug("Android db packageDigest : " + getPackageSha256DigestAsBase64());
				} catch (Exception e) {
					logger.debug("Android digest logger.debug e: " + e.getMessage());
				}
			}
		} else {
			logger.info("Unknown deviceType : " + tokenEntity.getDeviceType());
		}

		// Matched apps and unknown device types both end here as not forged.
		return (false);
	}

	/**
	 * policy must be non-null; its allowance flag decides whether an encryption-info mismatch by
	 * itself makes the app forged.
	 */
	public boolean isAppForgery(EversafeCertInfo tokenEntity, PolicyEntity policy) {
		boolean iosEncryptionInfoAllow = policy.isIosEncryptionInfoAllowed();
		return (isAppForgery(tokenEntity, iosEncryptionInfoAllow));
		
	}

	/**
	 * Follows the single-argument overload but adds two encryption-info steps ahead of the app
	 * store exemption on iOS.
	 */
	public boolean isAppForgery(EversafeCertInfo tokenEntity, boolean iosEncryptionInfoAllow) {

		if (tokenEntity.getDeviceType().equals("iOS")) {
			if(this.isRegisteredApp("iOS") == false) {
				logger.debug("is not Registered ipa file");
				return (false); // 미등록된 app은 앱 변조 아님.
			}
			// With the allowance set, a mismatch is not reported here and the remaining checks
			// still run.
			if (this.isIosEncryptionInfoMatched(tokenEntity) == false && iosEncryptionInfoAllow == false) {
				logger.info("iOS appForgery(encInfo)");
				return (true);
			}
			// When both sides carry encryption info and the token says app store, the record's own
			// app store flag is not consulted, unlike the next check.
			if (tokenEntity.getIosEncryptionInfoHash() != null && this.ios_encryption_info_hash != null && tokenEntity.getIsAppStoreApp()){
				logger.debug("encInfo exist & is AppStoreApp");
				return (false);
			}
			if (tokenEntity.getIsAppStoreApp() == true && this.isAppstoreApp() == true) {
				logger.debug("is AppStoreApp");
				return (false); // 앱 스토어 앱은 앱 변조 아님.
			}

			// As in the single-argument overload, disagreeing app store flags reach this point and
			// fail the digest match.
			if (isMatchedBundleExecutableDigest(tokenEntity) == false) {
				logger.info("iOS appForgery");
				try {
					logger.info("iOS token isAppStoreApp : " + String.valueOf(tokenEntity.getIsAppStoreApp()));
					logger.info("iOS db isAppStoreApp : " + String.valueOf(this.isAppstoreApp()));
					logger.info("iOS token BundleExecutableDigest : " + tokenEntity.getBundleExecutableDigest());
					logger.info("iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64());
				} catch (Exception e) {
					logger.debug("iOS digest logger.debug e: " + e.getMessage());
				}
				return (true);
			}

			else {
				logger.debug("iOS app matched");
				try {
					logger.debug("iOS token isAppStoreApp : " + String.valueOf(tokenEntity.getIsAppStoreApp()));
					logger.debug("iOS db isAppStoreApp : " + String.valueOf(this.isAppstoreApp()));
					logger.debug("iOS token BundleExecutableDigest : " + tokenEntity.getBundleExecutableDigest());
					logger.debug("iOS db BundleExecutableDigestAsBase64 : " + getBundleExecutableDigestAsBase64());
				} catch (Exception e) {
					logger.debug("iOS digest logger.debug e: " + e.getMessage());
				}
			}
		} else if (tokenEntity.getDeviceType().equals("Android")) {
			if(this.isRegisteredApp("Android") == false) {
				logger.debug("is not Registered apk file");
				return (false); // 미등록된 app은 앱 변조 아님.
			}
			// Identical to the Android branch of the single-argument overload; the encryption
			// allowance has no effect on Android.
			if (this.isPackageInvalid(tokenEntity) == true) {
				logger.info("Android appForgery");
				try {
					logger.info("Android token packageDigest : " + tokenEntity.getPackageDigest());
					logger.info("Android db packageDigest : " + getPackageSha256DigestAsBase64());
				} catch (Exception e) {
					logger.debug("Android digest logger.debug e: " + e.getMessage());
				}
				return (true);
			} else {
				logger.debug("Android app matched");
				try {
					logger.debug("Android token packageDigest : " + tokenEntity.getPackageDigest());
					logger.debug("Android db packageDigest : " + getPackageSha256DigestAsBase64());
				} catch (Exception e) {
					logger.debug("Android digest logger.debug e: " + e.getMessage());
				}
			}
		} else {
			logger.info("Unknown deviceType : " + tokenEntity.getDeviceType());
		}
		return (false);
	}

	
}
