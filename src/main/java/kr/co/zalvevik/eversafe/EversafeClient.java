/*
 * Loads configuration and policies, keeps them current through file watchers, and answers two
 * kinds of token request: verify checks a client security token, and getEncryptionKey performs a
 * key exchange. Both request methods work in two phases. First, eversafeCertFactory parses the
 * token, and its version, registration code, application and policy are checked. Second, the
 * PolicyEntity rules are applied to the client status. Every decision is recorded in a TDR object,
 * whose reject flag steers the later steps and chooses what is logged through SecurityValidator.
 * When the organization id is "lite", only version 3 tokens are accepted, and initialize does not
 * set up ZkExecutor, SecurityValidator, EmergencyKeyHandler or ConnectionManager. The request
 * methods read the policy managers that initialize makes PolicySynchronizer load; shutdown cancels
 * the watchers and collaborators so that initialize can run again.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.http.HttpStatus;
import zalvevik.external.org.apache.log4j.Logger;

import java.io.File;

import kr.co.zalvevik.eversafe.cert.EversafeCertFactory;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.commons.CommonHelper;
import kr.co.zalvevik.eversafe.commons.FileModifiedWatcher;
import kr.co.zalvevik.eversafe.commons.FolderModifiedWatcher;
import kr.co.zalvevik.eversafe.commons.TimeOtpHelper;
import kr.co.zalvevik.eversafe.policy.ApplicationEntity;
import kr.co.zalvevik.eversafe.policy.PolicyEntity;
import kr.co.zalvevik.eversafe.policy.PolicyIndicator;
import kr.co.zalvevik.eversafe.policy.PolicyManager;

public class EversafeClient {
    /**
     * Prefix for every log line written by this class; getSimpleName gives "EversafeClient", so a
     * line reads like "EversafeClient: initialized".
     */
    final static String TAG = EversafeClient.class.getSimpleName() + ": ";
    final static Logger logger = Logger.getLogger(EversafeClient.class);
    /**
     * Key string passed to EversafeEncryption.decrypt each time a key carried inside a token is
     * unwrapped. The same constant serves the version 3 path and every version 2 path of
     * getEncryptionKey, so changing it affects all of them together.
     */
    final static String eversafeEncKey = "AQEBAgECAyA0MfU7YtBJKE3ikZRfI7NiorS91Ea7dtpgOv0UyZb2dQQQ2Vs3fsoQJeEPlc54v8NWvAUBAQ==";

    /**
     * Turns raw token strings into EversafeCertInfo objects. Because the client is a singleton,
     * this one factory serves every verify and getEncryptionKey call, and a null result from it is
     * treated as a missing or malformed token.
     */
    EversafeCertFactory eversafeCertFactory = new EversafeCertFactory();

    /**
     * Holds the name of the base-path setting. In this class it only labels the parameter in the
     * initialize log line; the value itself arrives as a method argument.
     */
    static class ContextParam {
        static final String eversafe_base = "eversafe_client.base";
    }
    /**
     * Fallback content and content type for verify's rejection response. They apply whenever the
     * policy manager lacks either its abnormal-token message or its content type.
     */
    public final static String filterDefaultContent = "Invalid security token content";
    public final static String filterDefaultContentType = "Invalid security token content-type";

    /**
     * The matching fallback pair for getEncryptionKey's rejection response, chosen under the same
     * rule as the verify pair.
     */
    public final static String encDefaultContent = "Invalid encryption token content";
    public final static String encDefaultContentType = "Invalid encryption token content-type";

    /**
     * Content put on a passing verify response; getEncKeySuccessContent plays the same role after
     * a successful key exchange. Callers can compare the content against these constants.
     */
    public final static String verifySuccessContent = "verify OK";
    public final static String getEncKeySuccessContent = "get encryption key OK";

    //file watcher
    private volatile FileModifiedWatcher fileModifiedWatcher;
    /**
     * Watches the apps-info folder. It is replaced both by initialize and by the config-file
     * callback, and each replacement cancels the previous watcher before dropping its reference.
     */
    private FolderModifiedWatcher appsFolderModifiedWatcher = null;

    /**
     * Only regular files whose extension, as returned by CommonHelper.getFileExtension, equals
     * this value are loaded as lite application info. The rule holds for the initial load, for
     * config-triggered reloads and for folder-watcher events alike.
     */
    private String appsInfoFileExtension = "info";

    /**
     * Becomes true only when initialize gets through its loading phase with no exception, and
     * shutdown clears it. While it is true, initialize returns at once without reloading anything.
     */
    private boolean isInitialized = false;

    /**
     * Lazily created shared instance. It is volatile so that the double-checked locking in
     * getInstance publishes a fully constructed object to other threads.
     */
    private static volatile EversafeClient instance = null;

    /**
     * Returns the one shared client and creates it on first use. The second null check inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static EversafeClient getInstance() {
        if(instance == null) {
            synchronized (EversafeClient.class) {
                if(instance == null)
                    instance = new EversafeClient();
            }
        }
        return instance;
    }

    /**
     * 클라이언트 초기화 :
     * 설정 및 policy 정보를 로드하고, 설정/policy/apps info 파일 변경 감시를 등록한다.
     */
    public void initialize(String eversafe_client_base) {
        // The outer try catches failures outside the loading phase, such as reading the config
        // paths or setting up the watchers, and only logs them. isInitialized then stays false, so
        // a later call can retry.
        try {
            final String eversafe_base = eversafe_client_base;
            boolean exceptionOccured = false;

            logger.info(TAG + "initializing...");
            logger.info(TAG+"parameter : " + ContextParam.eversafe_base+"="+eversafe_base);

            // Checked after the parameter is logged. A second call on an initialized client does
            // nothing, so switching to another base path needs shutdown first.
            if(isInitialized) {
                logger.warn(TAG + "already initialized");
                return;
            }

            // Failures in this block are logged and remembered rather than thrown. The file
            // watchers below are therefore still installed, so a later edit of the config file can
            // reload everything, but isInitialized stays false.
            try {
                // Configuration must be loaded first, because every branch after this line reads
                // the organization id and the ZooKeeper URL setting from it.
                EversafeApplicationConfig.instance().onConfigChanged(eversafe_base);

                // Lite mode is chosen when the organization id equals "lite" in any letter case,
                // for example "Lite" or "LITE". In that mode only the local policy is loaded.
                if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite")) {
                    // policy file -> policy parsing
                    PolicySynchronizer policySynchronizer = PolicySynchronizer.instance();
                    policySynchronizer.load();
                } else {
                    // policy file -> policy parsing
                    PolicySynchronizer policySynchronizer = PolicySynchronizer.instance();
                    // A URL setting of exactly "0" leaves ZkExecutor off. Any other value creates
                    // it before policySynchronizer.load() runs.
                    if(EversafeApplicationConfig.instance().getZookeeperServerUrl().equals("0")) {
                        logger.info(TAG+"zookeeper not used");
                    } else {
                        ZkExecutor.instance();
                    }
                    policySynchronizer.load();

                    // The instance() calls for SecurityValidator and ConnectionManager are made
                    // only for their side effect, and the returned objects are not kept here.
                    SecurityValidator.instance();

                    // emergency key 로드
                    EmergencyKeyHandler emergencyKeyHandler = EmergencyKeyHandler.instance();
                    // Emergency keys loaded here are the ones getEncryptionKey fetches by index
                    // for version 1 tokens under an emergency status.
                    emergencyKeyHandler.load();

                    ConnectionManager.instance();
                }
            } catch (Exception e) {
                logger.warn(TAG +"initialize exception: " + e.getMessage());
                exceptionOccured = true;
            }

            // Read even when loading failed, so the watchers are still set up for whatever paths
            // the configuration holds.
            String configFilePath = EversafeApplicationConfig.instance().getConfigFilePath();
            String policyFilePath = EversafeApplicationConfig.instance().getPolicyFilePath();

            // A watcher left from an earlier call is cancelled before its reference is replaced,
            // so it does not remain active without an owner.
            if(fileModifiedWatcher != null) {
                fileModifiedWatcher.cancel();
            }
            fileModifiedWatcher = new FileModifiedWatcher();
            // Each change to the config file reloads the whole configuration and brings the
            // collaborators in line with the mode the new settings select. The callback catches
            // every exception, so a bad edit is only logged instead of escaping into the watcher.
            fileModifiedWatcher.add(configFilePath, 10, new FileModifiedWatcher.OnModifiedCallbackHandler() {
                @Override
                public void onModified(File file) {
                    try {
                        logger.debug(TAG + "configFile : " + configFilePath + " onModified");
                        EversafeApplicationConfig.instance().onConfigChanged(eversafe_base);

                        // Switching to lite mode shuts down ConnectionManager, EmergencyKeyHandler
                        // and ZkExecutor, which lite mode does not use. After that only the policy
                        // synchronizer's config is refreshed.
                        if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite")) {
                            logger.debug(TAG + "eversafe organization_id : "
                                    + EversafeApplicationConfig.instance().getOrganizationId());

                            ConnectionManager.shutdown();
                            EmergencyKeyHandler.shutdown();
                            ZkExecutor.shutdown();

                            PolicySynchronizer.instance().config.onConfigChanged();
                        } else {
                            // In full mode each collaborator's config is refreshed in place.
                            // EmergencyKeyHandler is then shut down and created again, so its keys
                            // are loaded afresh under the new settings.
                            PolicySynchronizer.instance().config.onConfigChanged();
                            ConnectionManager.instance().config.onConfigChanged();
                            SecurityValidator.instance().config.onConfigChanged();

                            EmergencyKeyHandler.shutdown();
                            EmergencyKeyHandler emergencyKeyHandler = EmergencyKeyHandler.instance();
                            emergencyKeyHandler.load();

                            // ZkExecutor is always shut down first and created again only when the
                            // new URL setting is not "0". Setting the URL to "0" therefore stops
                            // it, and any other value brings up a fresh one.
                            ZkExecutor.shutdown();

                            if(EversafeApplicationConfig.instance().getZookeeperServerUrl().equals("0")) {
                                logger.info(TAG+"zookeeper not used");
                            } else {
                                ZkExecutor.instance();
                            }
                        }
                        // 설정 변경 시 apps info 폴더 재로딩 및 FolderModifiedWatcher 재설정
                        if(appsFolderModifiedWatcher != null) {
                            logger.info(TAG + "appsFolderModifiedWatcher cancel");
                            appsFolderModifiedWatcher.cancel();
                            appsFolderModifiedWatcher = null;
                        }

                        // A null path means no apps-info folder is configured; then nothing is
                        // loaded and no folder watcher is made.
                        if(EversafeApplicationConfig.instance().getAppsInfoPath() != null) {
                            File appsInfoFolder = new File(EversafeApplicationConfig.instance().getAppsInfoPath());
                            // The lite policy manager is reset before the files are added back one
                            // by one. Its contents after the loop therefore reflect the files
                            // present now, not those from an earlier load.
                            if(appsInfoFolder.exists()) {
                                PolicySynchronizer.instance().resetLitePolicyManger();
                                // File.listFiles returns null when the path is not a listable
                                // directory; the loop then throws and this catch logs it. The
                                // catch wraps the whole loop, so a failure on one file also skips
                                // the files after it.
                                File[] fileList = appsInfoFolder.listFiles();

                                try {
                                    for (File tmpFile : fileList) {
                                        if (tmpFile.isFile() &&
                                                CommonHelper.getFileExtension(tmpFile.getName()).equals(appsInfoFileExtension)) {
                                            logger.debug(TAG + "appsFile load : " + tmpFile.getName());
                                            PolicySynchronizer.instance().addLiteAppInfo(tmpFile);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error(TAG + "appsInfo file load exception : " + e.getMessage());
                                }
                            }

                            // Read again inside the callback, after the reload, so the new folder
                            // watcher follows the path from the new configuration.
                            final String appsInfoPath = EversafeApplicationConfig.instance().getAppsInfoPath();
                            appsFolderModifiedWatcher = new FolderModifiedWatcher();
                            // The folder watcher filters on the same extension. Its callback
                            // rebuilds the whole lite set for mode "d" and adds only the reported
                            // file for any other mode.
                            appsFolderModifiedWatcher.init(appsInfoPath, appsInfoFileExtension, 10,
                                    new FolderModifiedWatcher.OnModifiedCallbackHandler() {
                                        @Override
                                        public void onModified(File file, String mode, String appsInfoPath) {
                                            try {
                                                // For mode "d" the lite policy manager is reset and
                                                // every matching file is read again. The folder
                                                // comes from the callback's appsInfoPath argument,
                                                // which hides the outer local of the same name.
                                                if(mode.equals("d")) {
                                                    File appsInfoFolder = new File(appsInfoPath);
                                                    if(appsInfoFolder.exists()) {
                                                        PolicySynchronizer.instance().resetLitePolicyManger();
                                                        File[] fileList = appsInfoFolder.listFiles();

                                                        try {
                                                            for (File tmpFile : fileList) {
                                                                if (tmpFile.isFile() &&
                                                                        CommonHelper.getFileExtension(tmpFile.getName()).equals(appsInfoFileExtension)) {
                                                                    logger.debug(TAG + "appsFile load : " + tmpFile.getName());
                                                                    PolicySynchronizer.instance().addLiteAppInfo(tmpFile);
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            logger.error(TAG + "appsInfo file load exception : " + e.getMessage());
                                                        }
                                                    }
                                                } else {
                                                    // Any other mode adds the reported file to the lite
                                                    // policy manager without a reset, so applications
                                                    // already loaded stay in place.
                                                    logger.debug(TAG + "appsFile add : " + file.getName());
                                                    PolicySynchronizer.instance().addLiteAppInfo(file);
                                                }
                                            } catch(Exception e){
                                                // Errors from either mode are logged with the
                                                // reported file's name; the callback does not
                                                // rethrow them.
                                                logger.error(TAG+file.getName()+"load error : "+e.getMessage());
                                            }
                                        }
                                    });
                        }

                    } catch (Exception e) {
                        // Any failure during the config reload ends here. Steps already done
                        // before the exception stay done, and later steps in the callback are
                        // skipped.
                        logger.error(TAG + e.getMessage(), e);
                    }
                }
            });

            // The policy file is watched only in full mode with the URL setting "0". The decision
            // is made once here, so a later config change neither adds nor removes this watch.
            if( EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite") == false &&
                    EversafeApplicationConfig.instance().getZookeeperServerUrl().equals("0") == true) {
                fileModifiedWatcher.add(policyFilePath, 10, new FileModifiedWatcher.OnModifiedCallbackHandler() {
                    @Override
                    public void onModified(File file) {
                        try {
                            // Each change to the policy file reloads the whole policy through
                            // PolicySynchronizer; failures are only logged.
                            PolicySynchronizer.instance().load();
                        } catch (Exception e) {
                            logger.error(TAG + e.getMessage(), e);
                        }
                    }
                });
            }

            // Initial load of the apps-info folder. It follows the same steps as the config
            // callback: reset, add each matching file, then install a fresh folder watcher.
            if(EversafeApplicationConfig.instance().getAppsInfoPath() != null) {
                File appsInfoFolder = new File(EversafeApplicationConfig.instance().getAppsInfoPath());
                if(appsInfoFolder.exists()) {
                    PolicySynchronizer.instance().resetLitePolicyManger();
                    File[] fileList = appsInfoFolder.listFiles();

                    try {
                        for (File tmpFile : fileList) {
                            if (tmpFile.isFile() &&
                                    CommonHelper.getFileExtension(tmpFile.getName()).equals(appsInfoFileExtension)) {
                                logger.debug(TAG + "appsFile load : " + tmpFile.getName());
                                PolicySynchronizer.instance().addLiteAppInfo(tmpFile);
                            }
                        }
                    } catch (Exception e) {
                        logger.error(TAG + "appsInfo file load exception : " + e.getMessage());
                    }
                }

                final String appsInfoPath = EversafeApplicationConfig.instance().getAppsInfoPath();
                // Cancels a folder watcher left by an earlier initialize call before it is
                // replaced.
                if(appsFolderModifiedWatcher != null) {
                    appsFolderModifiedWatcher.cancel();
                }
                appsFolderModifiedWatcher = new FolderModifiedWatcher();
                appsFolderModifiedWatcher.init(appsInfoPath, appsInfoFileExtension, 10,
                        new FolderModifiedWatcher.OnModifiedCallbackHandler() {
                            @Override
                            public void onModified(File file, String mode, String appsInfoPath) {
                                try {
                                    // Same handling as the folder callback built inside the config
                                    // callback. A change to one of them usually belongs in the
                                    // other too, so both paths keep treating folder events alike.
                                    if(mode.equals("d")) {
                                        File appsInfoFolder = new File(appsInfoPath);
                                        if(appsInfoFolder.exists()) {
                                            PolicySynchronizer.instance().resetLitePolicyManger();
                                            File[] fileList = appsInfoFolder.listFiles();

                                            try {
                                                for (File tmpFile : fileList) {
                                                    if (tmpFile.isFile() &&
                                                            CommonHelper.getFileExtension(tmpFile.getName()).equals(appsInfoFileExtension)) {
                                                        logger.debug(TAG + "appsFile load : " + tmpFile.getName());
                                                        PolicySynchronizer.instance().addLiteAppInfo(tmpFile);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                logger.error(TAG + "appsInfo file load exception : " + e.getMessage());
                                            }
                                        }
                                    } else {
                                        logger.debug(TAG + "appsFile add : " + file.getName());
                                        PolicySynchronizer.instance().addLiteAppInfo(file);
                                    }
                                } catch(Exception e){
                                    logger.error(TAG+file.getName()+"load error : "+e.getMessage());
                                }
                            }
                        });
            }

            // Logged even when the loading phase failed; only the flag set below records whether
            // it succeeded.
            logger.info(TAG+"initialized");
            if(!exceptionOccured)
                isInitialized = true;
        } catch (Exception e) {
            logger.error(TAG + "initailze failed : " + e.getMessage(), e);
        }
    }

    /**
     * Stores the logger append string in the configuration first, so it is already set when
     * initialize loads the configuration. Any exception from either step is logged, not thrown.
     */
    public void initialize(String eversafe_client_base, String loggerFileAppendStr) {
        try {
            EversafeApplicationConfig.instance().setLoggerFileAppendStr(loggerFileAppendStr);

            initialize(eversafe_client_base);
        } catch (Exception e) {
            logger.error(TAG + e.getMessage(), e);
        }
    }

    /**
     * Stops the watchers and the collaborators that initialize may have started. ZkExecutor and
     * EmergencyKeyHandler are shut down whether or not the current mode started them.
     */
    public void shutdown() {
        try {
            // The first exception in this try skips the steps after it. The finally block still
            // releases the logger and clears isInitialized, so the next initialize call runs in
            // full.
            fileModifiedWatcher.cancel();
            ConnectionManager.shutdown();

            EmergencyKeyHandler.shutdown();
            ZkExecutor.shutdown();

            if(appsFolderModifiedWatcher != null) {
                logger.info(TAG + "appsFolderModifiedWatcher cancel");
                appsFolderModifiedWatcher.cancel();
                appsFolderModifiedWatcher = null;
            }
        } catch(Exception e) {
            logger.error(TAG+"shutdown exception : "+e.getMessage());
        } finally {
            LoggerInitializer.instance().release();
            isInitialized = false;
        }
    }

    /**
     * Reports whether the last initialize call finished its loading phase without an exception and
     * no shutdown has run since.
     */
    public boolean getInitialized() {
        return isInitialized;
    }

    /**
     * 암호화 토큰을 검증하고 policy 에 따라 암호화 키를 반환한다.
     * 성공 및 실패 결과는 response 안에 참/거짓 뿐만 아니라 메시지 문자열로도 담는다.
     */
    public EversafeResponse getEncryptionKey(String encDescriptor) {
        logger.debug(TAG + "getEncryptionKey entered");

        // Logging the raw descriptor is wrapped in its own try, so a logging failure cannot stop
        // the key exchange.
        try {
            if(encDescriptor != null) {
                logger.debug(TAG + "encryption Token : " + encDescriptor);
            }
        } catch(Exception e) {

        }

        // The full-mode policy manager is fetched up front, because the abnormal-token defaults
        // and the full-mode registration lookups both use it. Version 3 tokens are looked up in
        // the lite policy manager instead.
        PolicyManager policyManager = PolicySynchronizer.instance().getPolicyManager();
        PolicyIndicator policyIndicator = null;
        // 토큰 파싱
        EversafeCertInfo eversafeCertInfo = eversafeCertFactory.getEversafeCertInfo(encDescriptor);
        String key = null;

        // TDR처리
        TDR tdr = new TDR(null, eversafeCertInfo) ;
        // 비정상 토큰에 대한 응답 : policy 에 지정된 값이 있으면 사용, 없으면 기본값
        EversafeResponse eversafeResponse;
        // The response starts with result true and the abnormal-token content, which is what
        // callers see on most rejections; the branches then set result, key and content. The
        // policy's message and type are used only when both are non-null.
        if(policyManager.getAbnormalTokenMessasge() != null
                && policyManager.getAbnormalTokenContentType() != null) {
            eversafeResponse = new EversafeResponse(true, null, policyManager.getAbnormalTokenMessasge()
                    , policyManager.getAbnormalTokenContentType());
        } else {
            eversafeResponse = new EversafeResponse(true, null
                    , encDefaultContent, encDefaultContentType);
        }

        // Any exception while reading the organization id leaves this false, so the lite-only
        // rejection texts below are then not set.
        boolean isEversafeLite = false;
        try {
            if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite")) {
                isEversafeLite = true;
            }
        } catch(Exception e) {
        }

        // First phase: checks the token's form by version and finds its application and policy.
        // Every failure sets tdr.reject(true) and result false, and it keeps the default content
        // unless a lite text applies.
        try {
            // encDescriptor 가 없는 것이라면
            if (eversafeCertInfo == null) {
                logger.warn(TAG + "encDesc null");
                tdr.reject(true).reasonMessage("encDesc is null (or incorrect format!)");
                eversafeResponse.setResult(false);
                if(isEversafeLite == true) {
                    eversafeResponse.setContent("invalid token (null or incorrect format)");
                }
            } else if (eversafeCertInfo.getVersionCode() == 3) {
                // version 3 체크
                logger.debug(TAG + "eversafeCertInfo.getVersionCode() : " + String.valueOf(eversafeCertInfo.getVersionCode()));

                // Version 3 tokens are handled completely in this branch, against the lite policy
                // manager, in either mode. The second phase below skips them.
                String regCode = eversafeCertInfo.getRegistrationCode();
                byte[] encKey = eversafeCertInfo.getEncryptionKey();
                PolicyManager litePolicyManager = PolicySynchronizer.instance().getLitePolicyManager();

                // The checks run in this order: registration code, registered application, then
                // token key. The first failure decides both the reason and the lite message.
                if (regCode == null) {
                    // eversafe lite 에서는 registrationCode 는 필수
                    logger.error(TAG + "regCode null");
                    tdr.reject(true).reasonMessage("registrationCode is empty!");
                    eversafeResponse.setResult(false);
                    if(isEversafeLite == true) {
                        eversafeResponse.setContent("invalid token (registrationCode is empty)");
                    }
                } else if(litePolicyManager.getApplication(regCode) == null) {
                    // eversafe lite encDescriptor 의 registrationCode 를 통해서 application 조회가 안되는 경우
                    logger.error(TAG+"not found regApp");
                    tdr.reject(true).reasonMessage("not found registered-application.")
                            .setRegistrationCode(" registrationCode="+regCode);
                    eversafeResponse.setResult(false);
                    if(isEversafeLite == true) {
                        eversafeResponse.setContent("not found registered-application");
                    }
                } else if(encKey == null) {
                    // eversafe lite 에서는 암호화 key 는 필수
                    logger.error(TAG+"encKey null");
                    tdr.reject(true).reasonMessage("encKey is empty!");
                    eversafeResponse.setResult(false);
                    if(isEversafeLite == true) {
                        eversafeResponse.setContent("invalid token (encKey is empty)");
                    }
                } else {
                    // eversafe lite  client status는 기본적으로 BASIC
                    Status status = eversafeCertInfo.getStatus();

                    // Only BASIC status is accepted for version 3 key exchange; every other status
                    // goes to the status-invalid branch.
                    if (status != null && (status == Status.BASIC)) {
                        try {
                            // The token carries its key in encrypted form; it is unwrapped with
                            // eversafeEncKey and turned into a String using the platform default
                            // charset. Any exception is caught and handled like a null key.
                            byte[] keyArray = EversafeEncryption.decrypt(encKey, eversafeEncKey);
                            key = new String(keyArray);
                        } catch (Exception e) {
                            logger.error(TAG + "encKey decrypt exception : " + e.getMessage());
                            key = null;
                        }

                        if(key == null) {
                            // 복호화 에러
                            logger.error(TAG+"encKey decrypt error");
                            tdr.reject(true).reasonMessage("encKey decrypt error!");
                            eversafeResponse.setResult(false);
                            if(isEversafeLite == true) {
                                eversafeResponse.setContent("invalid token (encKey decrypt error)");
                            }
                        } else {
                            // reject(false) records success. The registration code goes only into
                            // the log record, not into the response.
                            tdr.reject(false).reasonMessage("key exchange success.")
                                    .setRegistrationCode(" registrationCode=" + regCode);
                            logger.debug(TAG + "key exchange success");
                            eversafeResponse.setResult(true);
                            eversafeResponse.setKey(key);
                            eversafeResponse.setContent(getEncKeySuccessContent);
                        }
                    } else {
                        logger.error(TAG + "status invalid : " + status.toString());
                        tdr.reject(true).reasonMessage("status invalid!");
                        eversafeResponse.setResult(false);
                        if(isEversafeLite == true) {
                            eversafeResponse.setContent("invalid token (status invalid)");
                        }
                    }
                }
            } else if(eversafeCertInfo.getVersionCode() != 3
                    && EversafeApplicationConfig.instance().getOrganizationId()
                    .toLowerCase().equals("lite")) {
                // eversafe lite 는 version 3 만 지원
                logger.error(TAG+"not support token version in lite mode : "+eversafeCertInfo.getVersionCode());
                // Lite mode accepts only version 3, so any other version is rejected here, before
                // any policy lookup.
                tdr.reject(true).reasonMessage("token invalid");
                eversafeResponse.setResult(false);
                if(isEversafeLite == true) {
                    eversafeResponse.setContent("invalid token(not support token version)");
                }
            } else {
                // Full mode, version 2: a token whose status is non-null and not SUCCESS must
                // carry its own encryption key, which the second phase decrypts. With SUCCESS or
                // null status, the key comes from SecurityValidator instead.
                if(eversafeCertInfo.getVersionCode() == 2) {
                    Status status = eversafeCertInfo.getStatus();

                    if(status != null && (status != Status.SUCCESS)) {
                        byte[] encKey = eversafeCertInfo.getEncryptionKey();

                        if(encKey == null) {
                            logger.error(TAG+"encKey null");
                            tdr.reject(true).reasonMessage("encKey empty!");
                            eversafeResponse.setResult(false);
                        }
                    }
                } else {
                    // Other versions must name an encryption key version; -1 means none was found
                    // in the token.
                    int encryptionKeyVersion = eversafeCertInfo.getEncryptionKeyVersion();
                    // 암호된 키에 대한 버전이 세팅되었는지 체크
                    if(encryptionKeyVersion == -1) {
                        logger.debug(TAG + "not found encInfo in desc");
                        tdr.reject(true).reasonMessage("not found encryption info");
                        eversafeResponse.setResult(false);
                    }
                }

                // Registration code, application and policy are looked up only when the version
                // checks above did not reject.
                if (tdr.reject() == false) {
                    String registrationCode = eversafeCertInfo.getRegistrationCode();
                    if(registrationCode == null) {
                        // registrationCode 파라미터가 없다면
                        logger.debug(TAG+"regCode null");
                        tdr.reject(true).reasonMessage("registrationCode is empty!");
                        eversafeResponse.setResult(false);
                    } else if(policyManager.getApplication(registrationCode) == null) {
                        // encDescriptor 를 통해서 application 조회가 안되는 경우
                        logger.debug(TAG+"not found regApp");
                        tdr.reject(true).reasonMessage("not found registered-application.")
                                .setRegistrationCode(" registrationCode="+registrationCode);
                        eversafeResponse.setResult(false);

                    } else {
                        // 받아온 encDesc와 registration code를 통하여 registered-application 정보를 획득했다면
                        policyIndicator = policyManager.getPolicyIndicator(registrationCode);
                        // A registered application without a policy indicator is rejected as well.
                        // A non-null indicator still has its type checked in the second phase.
                        if (policyIndicator == null) {
                            logger.debug(TAG + "not found Policy");
                            tdr.reject(true).reasonMessage("not found POLICY.")
                                    .setRegistrationCode(" registrationCode=" + registrationCode);
                            eversafeResponse.setResult(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception anywhere in the first phase turns into a rejection whose reason is the
            // exception message, and the response keeps its default content.
            logger.warn(TAG +"find policy exception: " + e.getMessage());
            tdr.reject(true).reasonMessage(e.getMessage());
            eversafeResponse.setResult(false);
        }

        // Second phase, for tokens other than version 3 that passed the first phase. A null token
        // was already rejected above, so eversafeCertInfo is non-null here.
        if (tdr.reject() == false && eversafeCertInfo.getVersionCode() != 3) {
            // Only a PolicyEntity can be applied. A null indicator or any other PolicyIndicator
            // type ends in the "policy error" rejection at the bottom.
            if(policyIndicator instanceof PolicyEntity) {
                // policyEntity
                logger.debug(TAG + "apply PolicyEntity");
                String registrationCode = eversafeCertInfo.getRegistrationCode();
                Status status = eversafeCertInfo.getStatus();
                PolicyEntity policy = (PolicyEntity) policyIndicator;
                // The policy's encryption content type is set on every path through this branch,
                // rejections included.
                eversafeResponse.setContentType(policy.getEncryptionMsgContentType());

                // A null status fails this test and goes to the normal branch below, where
                // SecurityValidator produces the key.
                if (status != null && (status != Status.SUCCESS)) {
                    // client status 정상 외의 대응에 대한 처리
                    int emKeyIndex = 0;
                    // Only version 1 tokens supply an emergency key index. Version 2 keeps 0 and
                    // uses the key carried in the token instead.
                    if (eversafeCertInfo.getVersionCode() == 1){
                        emKeyIndex = eversafeCertInfo.getEncryptionKeyIndex();
                    }

                    // Forced emergency key: with status EMERGENCY and the policy flag set, a key
                    // is issued without any health check. Example: a version 1 token with
                    // EMERGENCY and index 3 gets EmergencyKeyHandler key 3, while index 0 is
                    // rejected as an invalid key index.
                    if(status == Status.EMERGENCY && policy.isEmergencyKeyForceUse()) {
                        // Emergency Key Policy
                        logger.debug(TAG + "force emkey");

                        if (eversafeCertInfo.getVersionCode() == 2) {
                            // authen Mode Client Key Exchange
                            byte[] encKey = eversafeCertInfo.getEncryptionKey();
                            try {
                                byte[] keyArray = EversafeEncryption.decrypt(encKey, eversafeEncKey);
                                key = new String(keyArray);
                            } catch(Exception e) {
                                logger.error(TAG+"encKey decrypt exception : "+e.getMessage());
                                key = null;
                            }

                            if(key == null) {
                                // 복호화 에러
                                logger.error(TAG+"encKey decrypt error");
                                tdr.reject(true).reasonMessage("encKey decrypt error!");
                                eversafeResponse.setResult(false);
                            } else {
                                // Success is recorded with the client status and a health value of
                                // false; no health check runs on this path.
                                tdr.reject(false, status, false)
                                        .reasonMessage("key exchange success, but client status is '" + status.name() + "'.")
                                        .setRegistrationCode(" registrationCoe=" + registrationCode);
                                logger.debug(TAG + "key exchange success");
                                eversafeResponse.setResult(true);
                                eversafeResponse.setKey(key);
                                eversafeResponse.setContent(getEncKeySuccessContent);
                            }
                        } else if(emKeyIndex > 0) {
                            // A null key from EmergencyKeyHandler rejects the request, and the
                            // response keeps its default content.
                            key = EmergencyKeyHandler.instance().getEmergencyKey(emKeyIndex);
                            if (key == null) {
                                tdr.reject(true).reasonMessage("get Emergency Key error");
                                eversafeResponse.setResult(false);
                            } else {
                                tdr.reject(false, status, false)
                                        .reasonMessage("CAUTION, pass but client status is '" + status.name() + "'.")
                                        .setRegistrationCode(" registrationCoe=" + registrationCode);
                                eversafeResponse.setResult(true);
                                eversafeResponse.setKey(key);
                                eversafeResponse.setContent(getEncKeySuccessContent);
                            }
                        } else {
                            tdr.reject(true).reasonMessage("invalid key index");
                            eversafeResponse.setResult(false);
                        }
                    } else {
                        // Not Healthy Policy
                        try {
                            // BASIC status skips the health check and counts as healthy; any other
                            // status asks SecurityValidator.healthCheck().
                            boolean healthy = true;

                            if (status == Status.BASIC) {
                                healthy = true;
                            } else {
                                logger.debug(TAG + "hth check");
                                healthy = SecurityValidator.instance().healthCheck();
                            }

                            // isEncryptionPassWhen(status, healthy) is the policy's verdict. On a
                            // pass the key is found as in the forced-emergency branch, but the TDR
                            // records the real health value.
                            if(policy.isEncryptionPassWhen(status, healthy)) {
                                // health chk 기준
                                if(status != Status.BASIC) {
                                    logger.debug(TAG + "hth pass");
                                }

                                if(eversafeCertInfo.getVersionCode() == 2) {
                                    // authen Mode Client Key Exchange
                                    byte[] encKey = eversafeCertInfo.getEncryptionKey();
                                    try {
                                        byte[] keyArray = EversafeEncryption.decrypt(encKey, eversafeEncKey);
                                        key = new String(keyArray);
                                    } catch (Exception e) {
                                        logger.error(TAG + "encKey decrypt exception : " + e.getMessage());
                                        key = null;
                                    }

                                    if(key == null) {
                                        // 복호화 에러
                                        logger.error(TAG+"encKey decrypt error");
                                        tdr.reject(true).reasonMessage("encKey decrypt error!");
                                        eversafeResponse.setResult(false);
                                    } else {
                                        tdr.reject(false, status, healthy)
                                                .reasonMessage("key exchange success, but client status is '" + status.name() + "'.")
                                                .setRegistrationCode(" registrationCoe=" + registrationCode);
                                        logger.debug(TAG + "key exchange success");
                                        eversafeResponse.setResult(true);
                                        eversafeResponse.setKey(key);
                                        eversafeResponse.setContent(getEncKeySuccessContent);
                                    }
                                } else if(emKeyIndex > 0) {
                                    key = EmergencyKeyHandler.instance().getEmergencyKey(emKeyIndex);
                                    if(key == null) {
                                        tdr.reject(true).reasonMessage("get Emergency Key error");
                                        eversafeResponse.setResult(false);
                                    } else {
                                        tdr.reject(false, status, healthy)
                                                .reasonMessage("CAUTION, pass but client status is '" + status.name() + "'.")
                                                .setRegistrationCode(" registrationCoe=" + registrationCode);
                                        eversafeResponse.setResult(true);
                                        eversafeResponse.setKey(key);
                                        eversafeResponse.setContent(getEncKeySuccessContent);
                                    }
                                } else {
                                    tdr.reject(true).reasonMessage("invalid key index");
                                    eversafeResponse.setResult(false);
                                }
                            } else {
                                // TIMEOVER 토큰이고 sessionId 가 있으면 키 교환 허용
                                if(eversafeCertInfo.getVersionCode() == 2
                                        && status == Status.TIMEOVER
                                        ) {
                                    // The policy refused, but a version 2 TIMEOVER token carrying
                                    // a sessionId still has its own key decrypted. Example:
                                    // TIMEOVER, policy refuses, sessionId present and the key
                                    // decrypts, so the result is true. Without a sessionId it is
                                    // rejected with the policy's content for TIMEOVER.
                                    if(eversafeCertInfo.getOptionalEntity("sessionId").getString() != null) {
                                        logger.debug(TAG+" TIMEOVER "+"sessionId exist");
                                        // authen Mode Client Key Exchange
                                        byte[] encKey = eversafeCertInfo.getEncryptionKey();
                                        try {
                                            byte[] keyArray = EversafeEncryption.decrypt(encKey, eversafeEncKey);
                                            key = new String(keyArray);
                                        } catch (Exception e) {
                                            logger.error(TAG + "encKey decrypt exception : " + e.getMessage());
                                            key = null;
                                        }

                                        if(key == null) {
                                            // 복호화 에러
                                            logger.error(TAG+"encKey decrypt error");
                                            tdr.reject(true).reasonMessage("encKey decrypt error!");
                                            eversafeResponse.setResult(false);
                                        } else {
                                            tdr.reject(false, status, healthy)
                                                    .reasonMessage("key exchange success, but client status is '" + status.name() + "'.")
                                                    .setRegistrationCode(" registrationCoe=" + registrationCode);
                                            logger.debug(TAG + "key exchange success");
                                            eversafeResponse.setResult(true);
                                            eversafeResponse.setKey(key);
                                            eversafeResponse.setContent(getEncKeySuccessContent);
                                        }
                                    } else {
                                        // HTH policy reject
                                        logger.debug(TAG + "hth policy reject");
                                        tdr.reject(true, status, healthy)
                                                .reasonMessage("client status is '"
                                                        + status.name() +
                                                        "'.").setRegistrationCode(" registrationCode=" + registrationCode);
                                        eversafeResponse.setResult(false);
                                        eversafeResponse.setContent(policy.getEncryptionMsgContent(status));
                                    }
                                } else {
                                    // HTH policy reject
                                    logger.debug(TAG + "hth policy reject");
                                    // Any other refused status is rejected with the policy's
                                    // encryption content for that status.
                                    tdr.reject(true, status, healthy)
                                            .reasonMessage("client status is '"
                                                    + status.name() +
                                                    "'.").setRegistrationCode(" registrationCode=" + registrationCode);
                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getEncryptionMsgContent(status));
                                }
                            }
                        } catch (Exception e) {
                            // An exception in this branch, for example from healthCheck or the
                            // policy, rejects with health false and the policy's content for the
                            // status.
                            logger.warn(TAG + "hth exception: " + e.getMessage());
                            tdr.reject(true, status, false).reasonMessage(e.getMessage());
                            eversafeResponse.setResult(false);
                            eversafeResponse.setContent(policy.getEncryptionMsgContent(status));
                        }
                    }
                } else {
                    // client status 정상(success)인 경우의 처리
                    try {
                        logger.debug(TAG + "k exchg check");
                        // Normal status: SecurityValidator produces the key from the token, and a
                        // null key means failure. The reason is then read from SecurityValidator's
                        // last encryption-key response code, so that read must follow this call.
                        key = SecurityValidator.instance().encryptionKey(eversafeCertInfo);
                        if (key != null) {
                            // 성공했다면
                            logger.debug(TAG + "k exchg pass");
                            tdr.reject(false).reasonMessage("key exchange success.")
                                    .setRegistrationCode(" registrationCode=" + registrationCode);

                            eversafeResponse.setResult(true);
                            eversafeResponse.setKey(key);
                            eversafeResponse.setContent(getEncKeySuccessContent);
                        } else {
                            // 실패했다면 SecurityValidator 의 response code 로 처리
                            logger.debug(TAG + "k exchg reject");
                            int encKeyResponseCode = SecurityValidator.instance().getEncKeyResponseCode();
                            // Codes 502, 503 and 504, strictly between 501 and 505, count as an
                            // emergency answer and are rejected with the status content; any other
                            // code is a verification failure. Example: 503 takes the emergency
                            // branch, while 401 takes the verification-failed branch.
                            if(encKeyResponseCode > 501 && encKeyResponseCode < 505) {
                                // eversafe emergency server
                                tdr.reject(true, status, false).reasonMessage("key exchange failed: emergency server")
                                        .setRegistrationCode(" registrationCode=" + registrationCode);
                                eversafeResponse.setResult(false);
                                eversafeResponse.setContent(policy.getEncryptionMsgContent(status));
                            } else {
                                tdr.reject(true, status, true).reasonMessage("key exchange failed: verification failed")
                                        .setRegistrationCode(" registrationCode=" + registrationCode);
                                eversafeResponse.setResult(false);
                                // If the policy has no verify-failed content, the abnormal-token
                                // content set at the start stays in the response.
                                if(policy.getEncryptionMsgContentWhenVerifyFailed() != null) {
                                    eversafeResponse.setContent(policy.getEncryptionMsgContentWhenVerifyFailed());
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.warn(TAG +"k exchg exception: " + e.getMessage());
                        tdr.reject(true, status, false).reasonMessage(e.getMessage());
                        eversafeResponse.setResult(false);
                        eversafeResponse.setContent(policy.getEncryptionMsgContent(status));
                    }

                }
            } else {
                // policy 정보가 없는 경우
                logger.debug(TAG + "policy error");
                // Reached when the policy indicator is null or is not a PolicyEntity.
                tdr.reject(true).reasonMessage("policy error");
                eversafeResponse.setResult(false);
            }
        }

        // Remote logging happens only in full mode. Every rejection is sent with the flag true,
        // while a pass is sent only when its recorded status is TIMEOVER.
        if(tdr.reject() == true) {
            logger.warn(TAG+tdr.toString());

            if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite") == false) {
                if(SecurityValidator.instance().encryptionLog(eversafeCertInfo, encDescriptor, tdr.getLogMessage(), true) == false) {
                    logger.error(TAG+"reject encryptionLog fail ");
                }
            }
        } else {
            if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite") == false) {
                if(tdr.rejectStatus() != null
                        && tdr.rejectStatus() == Status.TIMEOVER) {
                    if (SecurityValidator.instance().encryptionLog(eversafeCertInfo, encDescriptor, tdr.getLogMessage(), false) == false) {
                        logger.error(TAG + "timeover encryptionLog fail ");
                    }
                }
            }
        }

        // Unlike verify, the result is not recomputed from the TDR at the end; it stays as the
        // branches set it.
        return eversafeResponse;
    }

    /**
     * Base64-encodes a binary descriptor and hands it to the String overload. A null or empty
     * array becomes a null string, which that overload rejects as a missing token; an encoding
     * exception is logged and also results in null.
     */
    public EversafeResponse getEncryptionKey(byte[] encDescriptor) {
        String encDesc = null;

        try {
            if (encDescriptor != null && encDescriptor.length > 0) {
                encDesc = Base64.encodeBase64String(encDescriptor);
            }
        } catch(Exception e) {
            logger.error(TAG+"encDescriptor encode exception: "+e.getMessage());
        }

        return getEncryptionKey(encDesc);
    }

    /**
     * Delegates to EversafeEncryption, so callers of this class need no other import for the
     * cipher.
     */
    public byte[] encrypt(byte[] plain, String key) {
        return EversafeEncryption.encrypt(plain, key);
    }

    /**
     * Delegates to EversafeEncryption.decrypt with the given key string.
     */
    public byte[] decrypt(byte[] cipher, String key) {
        return EversafeEncryption.decrypt(cipher, key);
    }


    /**
     * 클라이언트 보안 토큰 확인 :
     * 토큰의 변조 여부 및 client status 를 policy 에 따라 검증하고 결과를 반환한다.
     */
    public EversafeResponse verify(String certInfo) {
        logger.debug(TAG + "verify entered");

        try {
            if(certInfo != null) {
                logger.debug(TAG + "security Token : " + certInfo);
            }
        } catch(Exception e) {

        }

        // Same setup as getEncryptionKey, but the abnormal-token response falls back to the filter
        // defaults instead of the encryption defaults.
        PolicyManager policyManager = PolicySynchronizer.instance().getPolicyManager();
        PolicyIndicator policyIndicator = null;
        // 토큰 파싱
        EversafeCertInfo eversafeCertInfo = eversafeCertFactory.getEversafeCertInfo(certInfo);
        // Stays null within this method; it is passed as the source IP to SecurityValidator.verify
        // and extensionLog.
        String source_ip = null;
        // Cleared only when getZookeeperServerUrl() is not "0" and ZkExecutor reports its policy
        // as not loaded. That lets the token pass without the policy phase and makes the pass
        // logged remotely.
        boolean loadZookeeperPolicy = true;
        // TDR 처리
        TDR tdr = new TDR(null, eversafeCertInfo) ;
        // 비정상 토큰에 대한 기본 응답 메시지 설정
        EversafeResponse eversafeResponse;
        if(policyManager.getAbnormalTokenMessasge() != null
                && policyManager.getAbnormalTokenContentType() != null) {
            // policy 에 지정한 값이 있을 때는 그 값을 사용한다.
            eversafeResponse = new EversafeResponse(true, null, policyManager.getAbnormalTokenMessasge()
                    , policyManager.getAbnormalTokenContentType());
        } else {
            // 지정한 값이 없을 때는 기본값을 사용한다.
            eversafeResponse = new EversafeResponse(true, null
                    , filterDefaultContent, filterDefaultContentType);
        }

        // eversafe lite 인경우 true 가 되는
        // eversafe lite 가 아닌 경우 false
        boolean isEversafeLite = false;
        try {
            if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite")) {
                isEversafeLite = true;
            }
        } catch(Exception e) {
        }


        // First phase: null token, version 3 handling, lite version restriction, then registration
        // and policy lookup for full mode.
        try {
            if (eversafeCertInfo == null) {
                logger.warn(TAG+"certInfo null");
                tdr.reject(true).reasonMessage("certInfo is null (or incorrect format!)");
                eversafeResponse.setResult(false);
                if(isEversafeLite == true) {
                    eversafeResponse.setContent("invalid token (null or incorrect format)");
                }
            } else if (eversafeCertInfo.getVersionCode() == 3) {
                // eversafe lite  version 3 based OTP check
                // otp only
                logger.debug(TAG + "eversafeCertInfo.getVersionCode() : " + String.valueOf(eversafeCertInfo.getVersionCode()));

                // Version 3 needs a registration code and an OTP, then a valid OTP, BASIC status,
                // a registered lite application and a clean forgery check, in that order. The
                // first failure decides the reason.
                String regCode = eversafeCertInfo.getRegistrationCode();
                String otp = eversafeCertInfo.getOtp();

                if (regCode == null) {
                    // eversafe lite registrationCode is required
                    logger.error(TAG + "regCode null");
                    tdr.reject(true).reasonMessage("registrationCode is empty!");
                    eversafeResponse.setResult(false);
                    if(isEversafeLite == true) {
                        eversafeResponse.setContent("invalid token (registrationCode is empty)");
                    }
                } else if(otp == null) {
                    // eversafe lite OTP is required
                    logger.error(TAG+"otp null");
                    tdr.reject(true).reasonMessage("otp is empty!");
                    eversafeResponse.setResult(false);
                    if(isEversafeLite == true) {
                        eversafeResponse.setContent("invalid token (otp is empty)");
                    }
                } else {
                    // check OTP
                    boolean otpResult = true;
                    // A non-zero OTP time in the token is checked with TimeOtpHelper.verify
                    // against that time. With 0, verifyWithMargin is called with only the OTP.
                    if(eversafeCertInfo.getOtpTime() != 0) {
                        otpResult = TimeOtpHelper.verify(otp, eversafeCertInfo.getOtpTime());
                    } else {
                        otpResult = TimeOtpHelper.verifyWithMargin(otp);
                    }

                    if (otpResult == false) {
                        logger.error(TAG+"otp invalid");
                        tdr.reject(true).reasonMessage("otp invalid");
                        eversafeResponse.setResult(false);
                        if(isEversafeLite == true) {
                            eversafeResponse.setContent("invalid token (otp invalid)");
                        }
                    } else {
                        // eversafe lite  client status BASIC
                        Status status = eversafeCertInfo.getStatus();

                        if (status != null && (status == Status.BASIC)) {
                            PolicyManager litePolicyManager = PolicySynchronizer.instance().getLitePolicyManager();
                            ApplicationEntity application = litePolicyManager.getApplication(regCode);
                            if(application == null) {
                                // 지정한 registrationCode 로 적용할 정책이 없는 경우
                                logger.error(TAG+"not found registered-application.");
                                tdr.reject(true).reasonMessage("not found registered-application.")
                                        .setRegistrationCode(" registrationCode="+regCode);
                                eversafeResponse.setResult(false);
                                if(isEversafeLite == true) {
                                    eversafeResponse.setContent("not found registered-application");
                                }
                            } else {
                                // isAppForgery(eversafeCertInfo, false) is the lite form of the
                                // check. A positive answer is always rejected here; no policy can
                                // let it pass.
                                if (application.isAppForgery(eversafeCertInfo, false)) {
                                    // Hash 체크 실패인경우
                                    logger.error(TAG + "detect appForgery");
                                    tdr.reject(true, status, true, true).reasonMessage("appForgery detected.")
                                            .setRegistrationCode(" registrationCode=" + regCode);
                                    eversafeResponse.setResult(false);
                                    if(isEversafeLite == true) {
                                        eversafeResponse.setContent("appForgery detected");
                                    }
                                } else {
                                    // Hash 체크도 문제 없는 경우 OK
                                    tdr.reject(false).reasonMessage("verification is success.")
                                            .setRegistrationCode(" registrationCode="+regCode);
                                    eversafeResponse.setResult(true);
                                    eversafeResponse.setContent(verifySuccessContent);
                                }
                            }
                        } else {
                            logger.error(TAG+"status invalid");
                            tdr.reject(true).reasonMessage("status invalid");
                            eversafeResponse.setResult(false);
                            if(isEversafeLite == true) {
                                eversafeResponse.setContent("invalid token(status invalid)");
                            }
                        }  // end of else-if(status == Status.BASIC)
                    } // end of else-if(otpResult == false)
                } // end of lite specific process
            } else if(eversafeCertInfo.getVersionCode() != 3
                    && EversafeApplicationConfig.instance().getOrganizationId()
                    .toLowerCase().equals("lite")) {
                // eversafe lite 는 version 3 만 지원
                logger.error(TAG+"not support token version in lite mode : "+eversafeCertInfo.getVersionCode());
                tdr.reject(true).reasonMessage("token invalid");
                eversafeResponse.setResult(false);
                if(isEversafeLite == true) {
                    eversafeResponse.setContent("invalid token(not support token version)");
                }
            } else {
                // Full mode, version 1 or 2: the registration code is required before any other
                // check.
                String registrationCode = eversafeCertInfo.getRegistrationCode();
                if (registrationCode == null) {
                    // registrationCode 파라미터가 없다면
                    logger.debug(TAG + "regCode null");
                    tdr.reject(true).reasonMessage("registrationCode is empty!");
                    eversafeResponse.setResult(false);
                } else if(!EversafeApplicationConfig.instance().getZookeeperServerUrl().equals("0")
                        && ZkExecutor.instance().getLoadZookeeperPolicy() == false) {
                    // zookeeper policy 가 로드되지 않았으면 통과
                    logger.warn(TAG+"eversafe zookeeper policy is not loaded");
                    // When the URL setting is not "0" but ZkExecutor reports its policy not
                    // loaded, any token with a registration code passes with a caution reason.
                    // This test comes before the application lookup, so the code is not checked
                    // against the registry.
                    tdr.reject(false).reasonMessage("CAUTION, eversafe zookeeper policy is not loaded");
                    loadZookeeperPolicy = false;
                    eversafeResponse.setResult(true);
                    eversafeResponse.setContent(verifySuccessContent);
                } else if (policyManager.getApplication(registrationCode) == null) {
                    // registrationCode 를 통해서 application 조회가 안되는 경우
                    logger.debug(TAG + "not found regApp");
                    tdr.reject(true).reasonMessage("not found registered-application.")
                            .setRegistrationCode(" registrationCode=" + registrationCode);
                    eversafeResponse.setResult(false);
                } else {
                    // registration code를 통하여 registered-application 정보를 획득했다면
                    policyIndicator = policyManager.getPolicyIndicator(registrationCode);
                    // An application without a policy indicator is rejected; a non-null indicator
                    // has its type checked below.
                    if (policyIndicator == null) {
                        logger.debug(TAG + "not found Policy");
                        tdr.reject(true).reasonMessage("not found POLICY.")
                                .setRegistrationCode(" registrationCode=" + registrationCode);
                        eversafeResponse.setResult(false);
                    }
                }
            }
        } catch (Exception e){
            // An exception anywhere in the first phase becomes a rejection whose reason is the
            // exception message.
            logger.warn(TAG + "find policy exception: " + e.getMessage());
            tdr.reject(true).reasonMessage(e.getMessage());
            eversafeResponse.setResult(false);
        }

        // Second phase, only for tokens other than version 3 that passed the lookups while the
        // policy source was loaded.
        if(tdr.reject() == false && loadZookeeperPolicy == true && eversafeCertInfo.getVersionCode() != 3) {
            if(policyIndicator instanceof PolicyEntity) {
                // policyEntity
                logger.debug(TAG + "apply PolicyEntity");
                String registrationCode = eversafeCertInfo.getRegistrationCode();
                Status status = eversafeCertInfo.getStatus();
                PolicyEntity policy = (PolicyEntity) policyIndicator;

                // The policy's filter content type is set before any status handling, so it also
                // applies to rejections.
                eversafeResponse.setContentType(policy.getContentType());

                // Abnormal status means any non-null value other than SUCCESS and BASIC, for
                // example EMERGENCY, TIMEOVER or INVALID. A null status takes the normal branch.
                if (status != null && (status != Status.SUCCESS && status != Status.BASIC)) {
                    // client-status 정상이 아닐 때의 처리
                    try {
                        // Appforgery 가 가장 우선 처리 되어야 겠다.
                        int tokenVersion = eversafeCertInfo.getVersionCode();
                        // App forgery is checked first, and only for version 2 tokens with
                        // EMERGENCY or TIMEOVER. If the policy passes on failure, reject(false,
                        // true) keeps going but marks the TDR as forgery, which changes the reason
                        // texts below; otherwise the token is rejected at once.
                        if(tokenVersion == 2
                                && (status == Status.EMERGENCY || status == Status.TIMEOVER)) {
                            // emergency, timeover 일 때 조회 한다.
                            ApplicationEntity application = policyManager.getApplication(registrationCode);
                            if(application.isAppForgery(eversafeCertInfo, policy)) {
                                if(policy.isPassWhenFailure(true) == true) {
                                    logger.debug(TAG + "appForgery but pass");
                                    tdr.reject(false, true)
                                            .reasonMessage("CAUTION, appForgery but pass.")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                } else {
                                    logger.debug(TAG + "detect appForgery");
                                    tdr.reject(true, status, true, true)
                                            .reasonMessage("appForgery detected.")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getContent(status, true, true));
                                }
                            }
                        }

                        // healthChecked tells the general step below whether healthy already holds
                        // a result. If it does not, SecurityValidator.healthCheck() is called
                        // there.
                        boolean healthy = false;
                        boolean healthChecked = false;

                        if(tdr.reject() == false) {
                            /*
                            timeOver token 처리:
                            healthy 상태의 timeOver 허용이 아니고 high-timeOver-level 도 아니면
                            sessionId 로 서버 검증, 그 외에는 status/hth 비교
                            */

                            if (tokenVersion == 2
                                    && status == Status.TIMEOVER
                                    && !policy.isTimeOverTokenAllowedWhenHealthy()
                                    && !policy.isHighTimeOverTokenLevel()) {
                                // Reached only for version 2 TIMEOVER when the policy allows
                                // neither timeover-when-healthy nor the high timeover level. With
                                // a sessionId the token is verified through SecurityValidator;
                                // without one, the policy's failure rule decides.
                                logger.debug("TimeOver Token verify");

                                if(eversafeCertInfo.getOptionalEntity("sessionId").getString() != null) {
                                    try {
                                        int verifyResponseCode = SecurityValidator.instance().verify(eversafeCertInfo, source_ip);
                                        logger.debug(TAG + String.valueOf(status) + " verifyResponseCode: " + String.valueOf(verifyResponseCode));

                                        // A 200 answer passes at once and marks the result
                                        // healthy, so the general policy step below is skipped.
                                        if (verifyResponseCode == HttpStatus.SC_OK) {
                                            // 정상 검증이면 통과
                                            logger.debug("TimeOver vrf ok");
                                            healthChecked = true;
                                            healthy = true;
                                            tdr.reject(false, status, healthy).setRegistrationCode(" registrationCoe=" + registrationCode);

                                            if (tdr.isAppForgery()) {
                                                tdr.reasonMessage("CAUTION, pass, verification ok"
                                                        + ", appForgery, client status is '" + status.name()
                                                        + "'.");
                                            } else {
                                                tdr.reasonMessage("CAUTION, pass, verification ok"
                                                        + ", client status is '" + status.name()
                                                        + "'.");
                                            }

                                            eversafeResponse.setResult(true);
                                            eversafeResponse.setContent(verifySuccessContent);

                                        } else if(verifyResponseCode > 501 && verifyResponseCode < 505) {
                                            // eversafe emergency server
                                            logger.debug(TAG + "TimeOver vrf v 5 series");
                                            // Codes 502 to 504 mark health as checked and false.
                                            // The general step below then decides with
                                            // isPassWhen(status, false) and no separate health
                                            // check; for example, 503 leads to rejection when the
                                            // policy refuses TIMEOVER while unhealthy.
                                            healthChecked = true;
                                            healthy = false;
                                        } else {
                                            // eversafe server verify fail
                                            healthChecked = true;
                                            healthy = true;
                                            if (policy.isPassWhenFailure(healthy)) {
                                                logger.debug(TAG + "TimeOver vrf fail, but pass by policy");
                                                // for appForgery
                                                tdr.reject(false, status, healthy).setRegistrationCode(" registrationCoe=" + registrationCode);

                                                if (tdr.isAppForgery()) {
                                                    tdr.reasonMessage("CAUTION, pass, verification failed"
                                                            + ", appForgery, client status is '" + status.name()
                                                            + "'.");
                                                } else {
                                                    tdr.reasonMessage("CAUTION, pass, verification failed"
                                                            + ", client status is '" + status.name()
                                                            + "'.");
                                                }

                                                eversafeResponse.setResult(true);
                                                eversafeResponse.setContent(verifySuccessContent);
                                            } else {
                                                logger.debug(TAG + "TimeOver vrf fail, reject");
                                                if (tdr.isAppForgery()) {
                                                    tdr.reasonMessage("TimeOver verification failed"
                                                            + ", appForgery");
                                                } else {
                                                    tdr.reasonMessage("TimeOver verification failed");
                                                }

                                                tdr.reject(true, status, healthy, true).setRegistrationCode(" registrationCode=" + registrationCode);
                                                eversafeResponse.setResult(false);
                                                eversafeResponse.setContent(policy.getContent(status, healthy, true));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // error so healthCheck
                                        logger.debug(TAG + "v exception: " + e.getMessage());
                                        // An exception counts as a failed health check, so the
                                        // general step decides with healthy false.
                                        healthChecked = true;
                                        healthy = false;
                                    }
                                } else {
                                    // no session
                                    healthChecked = false;

                                    // Without a sessionId, a policy that passes on failure does
                                    // not finish the handling. healthChecked stays false, so the
                                    // general step still runs a health check and applies
                                    // isPassWhen; a refusing policy rejects here with health true.
                                    if (policy.isPassWhenFailure(true)) {
                                        logger.debug(TAG + "TimeOver sId null, but pass by policy");
                                    } else {
                                        logger.debug(TAG + "TimeOver sId null, reject");
                                        if (tdr.isAppForgery()) {
                                            tdr.reasonMessage("TimeOver verification failed(sid null)"
                                                    + ", appForgery");
                                        } else {
                                            tdr.reasonMessage("TimeOver verification failed(sid null)");
                                        }

                                        tdr.reject(true, status, true, true).setRegistrationCode(" registrationCode=" + registrationCode);
                                        eversafeResponse.setResult(false);
                                        eversafeResponse.setContent(policy.getContent(status, true, true));
                                    }
                                }
                            } // end of if TimeOver Token Process

                            // Skips the general step when the timeover branch already passed as
                            // healthy or rejected. Every other case, including tokens that never
                            // entered the timeover branch, goes on to the status and health
                            // policy.
                            if((healthChecked == true && healthy == true) || tdr.reject() == true) {
                                // passed in timeOver token  process
                            } else {
                                // TimeOverToken 검증 not process or failed.
                                // healthy check -> 기존 로직

                                if( healthChecked == false ) {
                                    logger.debug(TAG + "health check");
                                    // Health is fetched only if the timeover branch did not
                                    // already set it.
                                    healthy = SecurityValidator.instance().healthCheck();
                                }

                                // isPassWhen(status, healthy) is the policy's verdict. Example:
                                // EMERGENCY with healthCheck() true and a policy passing EMERGENCY
                                // when healthy gives result true with a caution reason; on
                                // rejection the content comes from getContent(status, healthy,
                                // false).
                                if (policy.isPassWhen(status, healthy)) {
                                    // for appForgery
                                    logger.debug(TAG + "sts:" + String.valueOf(status) + " hth:" + String.valueOf(healthy) + ", pass");
                                    tdr.reject(false, status, healthy).setRegistrationCode(" registrationCoe=" + registrationCode);

                                    if (tdr.isAppForgery()) {
                                        tdr.reasonMessage("CAUTION, pass, appForgery, client status is '" + status.name() + "'.");
                                    } else {
                                        tdr.reasonMessage("CAUTION, pass, client status is '" + status.name() + "'.");
                                    }

                                    eversafeResponse.setResult(true);
                                    eversafeResponse.setContent(verifySuccessContent);
                                } else {
                                    logger.debug(TAG + "sts:" + String.valueOf(status) + ", hth:" + String.valueOf(healthy) + ", reject");

                                    // The rejection reason mentions forgery when the TDR was
                                    // marked earlier in this call.
                                    if (tdr.isAppForgery()) {
                                        tdr.reject(true, status, healthy, false).reasonMessage("client status is '" + status.name() + "' and appForgery.")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    } else {
                                        tdr.reject(true, status, healthy).reasonMessage("client status is '" + status.name() + "'.")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    }

                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getContent(status, healthy,false));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception in the abnormal-status branch rejects with health false and
                        // the two-argument getContent for the status.
                        logger.warn(TAG + "hth exception: " + e.getMessage());
                        tdr.reject(true, status, false).reasonMessage(e.getMessage());
                        eversafeResponse.setResult(false);
                        eversafeResponse.setContent(policy.getContent(status, false));
                    }
                } else {
                    // client status 정상
                    try {
                        // Normal status (SUCCESS, BASIC or null): forgery is checked only for
                        // version 2 BASIC tokens, then the token is verified through
                        // SecurityValidator.
                        int tokenVersion = eversafeCertInfo.getVersionCode();
                        if (tokenVersion == 2
                                && status == Status.BASIC) {
                            // version 2 BASIC 토큰일 때만 appForgery 검사
                            ApplicationEntity application = policyManager.getApplication(registrationCode);
                            if (application.isAppForgery(eversafeCertInfo, policy)) {
                                // Forgery under a pass-on-failure policy goes on to verification
                                // with the forgery mark. Otherwise it is rejected here and
                                // verification is skipped.
                                if (policy.isPassWhenFailure(true)) {
                                    // appForgery 상황에 대한 policy 대응처리
                                    logger.debug(TAG + "appForgery but pass");
                                    tdr.reject(false, true).reasonMessage("CAUTION, appForgery but pass.")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                } else {
                                    logger.debug(TAG + "detect appForgery");
                                    tdr.reject(true, status, true, true).reasonMessage("appForgery detected.")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getContent(status, true, true));
                                }
                            }
                        }

                        if(tdr.reject() == false) {
                            // eversafe-server verify, 토큰자체는 정상일 때
                            logger.debug(TAG + "v check");
                            // verify returns an HTTP-style status code: 200 passes, 502 to 504
                            // count as an emergency answer, and any other code is a verification
                            // failure.
                            int verifyResponseCode = SecurityValidator.instance().verify(eversafeCertInfo, source_ip);
                            if (verifyResponseCode == HttpStatus.SC_OK) {
                                // eversafe-server verify 를 통과 했다면
                                logger.debug(TAG + "v ok pass");
                                if (tdr.isAppForgery()) {
                                    tdr.reject(false).reasonMessage("verification is success. but appForegery")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                } else {
                                    tdr.reject(false).reasonMessage("verification is success.")
                                            .setRegistrationCode(" registrationCode=" + registrationCode);
                                }

                                eversafeResponse.setResult(true);
                                eversafeResponse.setContent(verifySuccessContent);
                            } else if(verifyResponseCode > 501 && verifyResponseCode < 505) {
                                // verify 결과값이 emergncy 라면
                                logger.debug(TAG + "v : " + String.valueOf(verifyResponseCode));
                                // Emergency answers use isPassWhenFailure(false), the unhealthy
                                // case. Ordinary verification failures below use
                                // isPassWhenFailure(true).
                                if (policy.isPassWhenFailure(false)) {
                                    // 장애상황에 대한 policy 대응처리
                                    logger.debug(TAG + "v : " + String.valueOf(verifyResponseCode) + " pass");
                                    if (tdr.isAppForgery()) {
                                        tdr.reject(false).reasonMessage("CAUTION<EMERGENCY>, please check EVERSAFE-SERVER!"
                                                + " and appForgery.");
                                    } else {
                                        tdr.reject(false).reasonMessage("CAUTION<EMERGENCY>, please check EVERSAFE-SERVER!");
                                    }

                                    eversafeResponse.setResult(true);
                                    eversafeResponse.setContent(verifySuccessContent);
                                } else {
                                    logger.debug(TAG + "v : " + String.valueOf(verifyResponseCode) + " reject");
                                    if (tdr.isAppForgery()) {
                                        tdr.reject(true, status, false, false).reasonMessage("<EMERGENCY>, please check EVERSAFE-SERVER!"
                                                + " and appForgery.");
                                    } else {
                                        tdr.reject(true, status, false).reasonMessage("<EMERGENCY>, please check EVERSAFE-SERVER!");
                                    }

                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getContent(status, false));
                                }
                            }
                            else {
                                // verify 자체 실패일 때
                                if (policy.isPassWhenFailure(true)) {
                                    // for appforgery
                                    logger.debug(TAG + "v fail but pass");
                                    if (tdr.isAppForgery()) {
                                        tdr.reject(false).reasonMessage("CAUTION, pass but verification failed."
                                                        + " and appForgery")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    } else {
                                        tdr.reject(false).reasonMessage("CAUTION, pass but verification failed.")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    }

                                    eversafeResponse.setResult(true);
                                    eversafeResponse.setContent(verifySuccessContent);
                                } else {
                                    // for appForgery
                                    logger.debug(TAG + "v fail reject");
                                    if (tdr.isAppForgery()) {
                                        tdr.reject(true, status, true, false)
                                                .reasonMessage("verification failed. and appForgery")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    } else {
                                        tdr.reject(true, status, true).reasonMessage("verification failed.")
                                                .setRegistrationCode(" registrationCode=" + registrationCode);
                                    }

                                    eversafeResponse.setResult(false);
                                    eversafeResponse.setContent(policy.getContent(status, true));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // exception 발생했을때 policy 대응부분
                        logger.warn(TAG + "v exception: " + e.getMessage());
                        // An exception during verification is treated like an emergency answer:
                        // isPassWhenFailure(false) decides between pass and reject.
                        if (policy.isPassWhenFailure(false)) {
                            // 장애상황에 대한 policy 대응처리 (emergency 와 동일로직수행)
                            tdr.reject(false).reasonMessage("CAUTION<EMERGENCY>, please check EVERSAFE-SERVER!");
                            eversafeResponse.setResult(true);
                            eversafeResponse.setContent(verifySuccessContent);
                        } else {
                            tdr.reject(true, status, false).reasonMessage("<EMERGENCY>, please check EVERSAFE-SERVER!");
                            eversafeResponse.setResult(false);
                            eversafeResponse.setContent(policy.getContent(status, false));
                        }
                    }
                }
            } else {
                // Reached when the policy indicator is null or is not a PolicyEntity.
                logger.debug(TAG + "policy error");
                tdr.reject(true).reasonMessage("policy error");
                eversafeResponse.setResult(false);
            }
        }

        // Remote logging has its own try, so a logging failure is only logged and never changes
        // the result decided below.
        try {
            if(tdr.reject() == true){
                logger.warn(TAG+tdr.toString());

                // Full mode only: every rejection is sent through extensionLog with the flag true.
                if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite") == false) {
                    // 송신
                    if (SecurityValidator.instance().extensionLog(eversafeCertInfo, certInfo, tdr.getLogMessage(), true, source_ip) == false) {
                        logger.error(TAG + "reject extensionLog fail ");
                    }
                }
            } else{
                logger.debug(TAG + tdr.toString());

                if(EversafeApplicationConfig.instance().getOrganizationId().toLowerCase().equals("lite") == false) {
                    // Passes are sent only when the policy source was not loaded, or when the
                    // recorded status is TIMEOVER or INVALID; other passes are not logged
                    // remotely.
                    if(loadZookeeperPolicy == false ) {
                        if (SecurityValidator.instance().extensionLog(eversafeCertInfo, certInfo, tdr.getLogMessage(), false, source_ip) == false) {
                            logger.error(TAG + "token extensionLog fail ");
                        }
                    } else if(tdr.rejectStatus() != null
                            && (tdr.rejectStatus() == Status.TIMEOVER || tdr.rejectStatus() == Status.INVALID)) {
                        if (SecurityValidator.instance().extensionLog(eversafeCertInfo, certInfo, tdr.getLogMessage(), false, source_ip) == false) {
                            logger.error(TAG + "token extensionLog fail ");
                        }
                    }
                }
            }
        } catch(Exception e) {
            logger.warn(TAG +" extensionLog  exception : "+e.getMessage());
        }

        // The final result comes from the TDR and overrides whatever the branches set. The content
        // the branches chose is kept.
        if(tdr.reject()){
            eversafeResponse.setResult(false);
        } else{
            eversafeResponse.setResult(true);
        }

        return eversafeResponse;
    }

    /**
     * Base64-encodes the binary token and hands it to the String overload. A null or empty array,
     * or an encoding exception, becomes a null string that is rejected as a missing token.
     */
    public EversafeResponse verify(byte[] certInfo) {
        String cert = null;

        try {
            if (certInfo != null && certInfo.length > 0) {
                cert = Base64.encodeBase64String(certInfo);
            }
        } catch (Exception e) {
            logger.error(TAG + "certInfo encode exception: " + e.getMessage());
        }

        return verify(cert);
    }
}
