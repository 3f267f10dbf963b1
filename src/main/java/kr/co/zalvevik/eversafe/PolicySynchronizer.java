package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.http.HttpEntity;
import zalvevik.external.org.apache.http.HttpResponse;
import zalvevik.external.org.apache.http.HttpStatus;
import zalvevik.external.org.apache.http.client.HttpClient;
import zalvevik.external.org.apache.http.client.methods.HttpGet;
import zalvevik.external.org.apache.http.client.methods.HttpPost;
import zalvevik.external.org.apache.http.entity.ContentType;
import zalvevik.external.org.apache.http.entity.StringEntity;
import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.json.simple.JSONArray;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.InputStream;

import kr.co.zalvevik.eversafe.commons.SmallBinaryFileUtils;
import kr.co.zalvevik.eversafe.policy.ApplicationEntity;
import kr.co.zalvevik.eversafe.policy.PolicyEntity;
import kr.co.zalvevik.eversafe.policy.PolicyIdentifier;
import kr.co.zalvevik.eversafe.policy.PolicyManager;
import kr.co.zalvevik.eversafe.policy.PolicyTaskEntity;
import kr.co.zalvevik.eversafe.policy.TaskEntity;
import kr.co.zalvevik.eversafe.sync.SyncAckMessage;
import kr.co.zalvevik.eversafe.sync.SyncRequestMessage;

/**
 * 정책 데이터에 대한 sync 및 관리를 담당한다.
 * 정책을 적용하는 대상이 되는 클래스는  PolicyManager 이다. PolicyLoader 에서 JSON 정책 파일로부터 PolicyManager 를 얻을 수 있다.
 * PolicySynchronizer 가 하는 일:
 * <ol>
 *     <li>sync>deploy : eversafe 서버로부터 정책 데이터를 받아서 지정된 파일에 저장한다. 가공 없이 binary 로 받은 파일을 저장만 한다.</li>
 *     <li>sync>apply : deploy 때 저장한 파일을 정책 파일 위치로 복사한다.</li>
 * </ol>
 *
 */
public class PolicySynchronizer {
	static final String TAG = PolicySynchronizer.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(PolicySynchronizer.class);

	/**
	 * Read from the jar manifest's Implementation-Version. It is null when that is absent, and
	 * then the version header is not sent.
	 */
	final String LIB_VERSION = getClass().getPackage().getImplementationVersion();

	private static volatile PolicySynchronizer instance = null; // 단일 인스턴스

	public static PolicySynchronizer instance(){
		if(instance == null){
			synchronized (PolicySynchronizer.class) {
				if (instance == null) {
					// The Config constructor reads URLs and paths from EversafeApplicationConfig.
					// Errors there are only logged, which leaves those fields null.
					instance = new PolicySynchronizer(new Config());
				}
			}
		}
		return instance;
	}
	/**
	 * Replaced as a whole by setPolicyManager. It is volatile so other threads see the new
	 * reference.
	 */
	volatile PolicyManager policyManager = new PolicyManager();	// 정책 파일로부터 로드한 '전체 정책(whole_policy)'. applications 모두 포함되어 있음
	/**
	 * Unlike policyManager, addLiteAppInfo adds apps to this instance in place. Only
	 * resetLitePolicyManger swaps it for another one.
	 */
	volatile PolicyManager litePolicyManager = new PolicyManager();	// 'App 정보(AppsInfo)' 파일로부터 읽어들인 항목만 가지고 있다.

	/**
	 * PolicySynchronizer 의 설정 클래스 (시스템 config)
	 */
	public Config config;

	/**
	 * Holds the raw fields of one parsed JSON document. Use a new loader for each document.
	 */
	public class PolicyLoader {

		JSONObject jsonObject = null;

		String
				organization_id; // 조직 아이디
		Long
				tag	// PK (management/sync 간에 공유하는 tag 값)
				;
		JSONArray // JSON 형식의 데이터. {key:val} 형식으로 키-밸류 쌍으로 객체가 들어간다.
				tasks
				, policies
				, policy_tasks
				, apps
				;

		class Field {
			final static String organization_id = "organization_id"
					, tag = "tag"
					, tasks = "tasks", policies = "policies", policy_tasks = "policy_tasks", apps = "apps"
					, abnormal_token_message = "abnormal_token_message"
					, abnormal_token_content_type = "abnormal_token_content_type"
					;
		}

		/**
		 * 정상 Token 이 아닐때 전달할 message
		 */
		String abnormal_token_message = null; // 정상 Token 이 아닐때 전달할 message

		/**
		 * abnormal_token_message 전달할 message 의 Content-Type (ex : application/json, text/plain 등)
		 */
		String abnormal_token_content_type = null; // message 의 Content-Type

		/**
		 * file 로부터 read 하여 json 을 로딩한다.(NOT in any validation nor built! [policy_info.status not checking])
		 *
		 * @param policyFilePath 정책 파일 경로
		 * @return 파일이 있어 로드했으면 true, 경로가 null 이거나 파일이 없으면 false
		 * @throws Exception
		 */
		public boolean load(String policyFilePath) throws Exception {
			if (policyFilePath == null) {
				logger.warn(TAG + "policyFilePath is null (unspecified!)");
				return false;
			}
			File policyFile = new File(policyFilePath);
			if (!policyFile.exists())
				return false;

			logger.info(TAG + "file found '" + policyFilePath + "'");
			// policyFile 로부터 Json 을 read 해 온다.
			load(SmallBinaryFileUtils.readAllBytes(policyFile));

			return true;
		}

		/**
		 * The root must be a JSON object and each listed key must have the expected type, or a
		 * ClassCastException is thrown. Missing keys leave the field null. json-simple parses
		 * integers as Long, so tag must be an integral number.
		 */
		public PolicyLoader load(byte[] data) throws Exception {

			// byte[] 를 UTF-8 문자열로 변환하여 Json 을 파싱한다.
			jsonObject = (JSONObject) new JSONParser().parse(new String(data, "UTF-8"));

			organization_id = (String) jsonObject.get(Field.organization_id);
			tag = (Long) jsonObject.get(Field.tag);
			tasks = (JSONArray) jsonObject.get(Field.tasks);
			policies = (JSONArray) jsonObject.get(Field.policies);
			policy_tasks = (JSONArray) jsonObject.get(Field.policy_tasks);
			apps = (JSONArray) jsonObject.get(Field.apps);

			// optional value. abnormal_token_message
			if(jsonObject.containsKey(Field.abnormal_token_message)) {
				// A non-string, JSON null or blank value becomes null instead of failing the load.
				try {
					abnormal_token_message = (String) jsonObject.get(Field.abnormal_token_message);
					if(abnormal_token_message.trim().length() == 0)
						abnormal_token_message = null;
				} catch (Exception e){
					abnormal_token_message = null;
				}
			} else {
				abnormal_token_message = null;
			}

			// optional value. abnormal_token_content_type
			if(jsonObject.containsKey(Field.abnormal_token_content_type)) {
				try {
					abnormal_token_content_type = (String) jsonObject.get(Field.abnormal_token_content_type);
					if(abnormal_token_content_type.trim().length() == 0)
						abnormal_token_content_type = null;
				} catch (Exception e){
					abnormal_token_content_type = null;
				}
			} else {
				abnormal_token_content_type = null;
			}

			return this;
		}

		/**
		 * JSON 정책파일(json)로 부터 정책 데이터를 로드한다.
		 *
		 * @param file json 정책파일
		 * @return 파일을 로드한 경우 true, 파일이 없으면 false 리턴. 예외 오류는 Exception throw
		 * @throws Exception
		 */
		public boolean load(File file) throws Exception {
			if (!file.exists()) {
				logger.warn(TAG + "file not found : "+file.getName());
				return false;
			}

			// policyFile 로부터 Json 을 read 해 온다.
			load(SmallBinaryFileUtils.readAllBytes(file));

			return true;
		}

		/**
		 * 로드된 json 을 기반으로 엔티티 인스턴스를 생성하고, 새 PolicyManager 에 등록하여 반환한다.
		 *
		 * @return 새로 생성한 PolicyManager
		 */
		public PolicyManager getPolicyManager() {
			// Requires a prior load, because jsonObject is dereferenced for logging. Tasks and
			// policies are registered before policy_tasks so the links can find them. A link
			// naming an unknown policy or task is skipped.
			PolicyManager policyManager = new PolicyManager();

			logger.info(TAG + "get Policy");
			logger.debug(TAG + jsonObject.toJSONString());

			if (tasks != null && tasks.size() > 0) {
				for (Object x : tasks) {
					policyManager.registerTask(new TaskEntity(((JSONObject) x)));
				}
			}

			if (policies != null)
				for (Object x : policies) {
					policyManager.registerPolicy(new PolicyEntity(((JSONObject) x)));
				}

			if (policy_tasks != null)
				for (Object x : policy_tasks) {
					PolicyTaskEntity entity = new PolicyTaskEntity(((JSONObject) x));
					PolicyEntity policy = policyManager.getPolicy(entity.policy_id);
					TaskEntity task = policyManager.getTask(entity.task_id);
					if (policy != null && task != null) {
						policy.addTask(task);
					}
				}

			if(apps != null && apps.size() > 0){
				for (Object x : apps) {
					policyManager.registerApplication(new ApplicationEntity(((JSONObject) x)));
				}
			} else {
				logger.warn(TAG + "apps is empty!");
			}

			// Registered only when both the message and the content type are present. Either one
			// alone is dropped.
			if(abnormal_token_message != null && abnormal_token_content_type != null) {
				policyManager.registerAbnormalTokenMessage(abnormal_token_message, abnormal_token_content_type);
			} else {
				logger.warn(TAG + "abnormal_token_message empty!");
			}

			return policyManager;
		}

		/**
		 * Adds to the given manager and returns that same object.
		 */
		public PolicyManager addAppsToPolicyManager(PolicyManager policyManager){
			logger.info(TAG + "add AppsInfo");
			logger.debug(TAG + jsonObject.toJSONString());

			if (apps != null && apps.size() > 0) {
				for (Object x : apps) {
					policyManager.registerApplication(new ApplicationEntity(((JSONObject) x)));
				}
			} else {
				logger.warn(TAG + "apps is empty!");
			}
			return policyManager;
		}

		/**
		 * 현재 jsonObject에 로드된 organization_id와 tag와 동일한 지 비교한다.
		 *
		 * @param policyIdentifier 비교 대상
		 * @return 동일하면 true
		 */
		public boolean equalsTo(PolicyIdentifier policyIdentifier){
			if(policyIdentifier.equals(this.organization_id, this.tag)){
				return true;
			}else{
				return false;
			}
		}
	}

	public static class Config {
		static class Const {
			/**
			 * 정책 download 를 위한 요청 resource. [GET] {eversafe.sync.url}{resource/policy}[/{organization-id}]
			 */
			public final static String RESOURCE_POLICY = "resource/policy";

			/**
			 * sync 가 끝났음을 Eversafe 서버에게 알려주는 resource. [POST] {eversafe.sync.url}{sync/policy/ack}
			 */
			public final static String SYNC_POLICY_ACK = "sync/policy/ack";

		}

		/**
		 * EXT(Client 라이브러리) 버전을 헤더로 세팅
		 */
		final String ext_version = "X-EXT-Version";

		/**
		 * 신규 정책 데이터 다운로드 URL, sync ack URL, 정책 파일 경로, 최신 정책 파일 경로.
		 */
		String
				downloadUrl = null
				, syncAckUrl = null
				, policyFilePath = null
				, latestPolicyFilePath = null;

		/**
		 * Starts as "UNKNOWN" with tag 0 and is updated in place by onConfigChanged and load.
		 */
		final PolicyIdentifier policyIdentifier
				= new PolicyIdentifier(
				"UNKNOWN"
				, 0L
		);

		public Config() {
			onConfigChanged();
		}

		public void onConfigChanged() {

			try {
				logger.debug(TAG + "policy : onConfigChanged");
				// The sync URL is joined without a separator, so it must end in '/'. For example,
				// "{sync}/" gives "{sync}/resource/policy".
				downloadUrl = EversafeApplicationConfig.instance().getEversafeSyncUrl() + Const.RESOURCE_POLICY;
				syncAckUrl = EversafeApplicationConfig.instance().getEversafeSyncUrl() + Const.SYNC_POLICY_ACK;
				policyFilePath = EversafeApplicationConfig.instance().getPolicyFilePath();
				latestPolicyFilePath = EversafeApplicationConfig.instance().getLatestPolicyFilePath();

				String organization_id = EversafeApplicationConfig.instance().getOrganizationId();

				logger.debug(TAG + "policy : organization_id : " + organization_id);

				// A new organization resets the tag to 0, so the tag from the previous one is not
				// kept.
				if(!policyIdentifier.equals(organization_id)){					// organization_id 가 다르면 새로 set
					policyIdentifier.setValue(organization_id);
					policyIdentifier.setTag(0L);
				}

			} catch (Exception e){
				logger.error(TAG + e.getMessage(), e);
			}

		}
	}

	protected PolicySynchronizer(Config config) {
		this.config = config;
	}

	/**
	 * 현재 적용 중인 전체 정책(PolicyManager) 객체를 반환한다.
	 *
	 * @return 전체 정책 객체
	 */
	public PolicyManager getPolicyManager() {
		return policyManager;
	}

	/**
	 * 현재 적용할 전체 정책(PolicyManager) 객체를 설정한다.
	 *
	 * @param policyManager 전체 정책 객체
	 */
	protected void setPolicyManager(PolicyManager policyManager) {
		this.policyManager = policyManager;
	}


	/**
	 * litePolicyManger(App 정책만 관리)를 반환한다.
	 *
	 * @return App 정책(AppsInfo)
	 */
	public PolicyManager getLitePolicyManager() { return litePolicyManager; }

	/**
	 * litePolicyManger(App 정책만 관리)를 설정한다.
	 *
	 * @param policyManager App 정책
	 */
	public void setLitePolicyManager(PolicyManager policyManager) { this.litePolicyManager = policyManager; }


	/**
	 * config 로 부터 전체 정책 (whole) json 을 로드한다.
	 * 생성한 PolicyManager 는 `policyManager` 에 반영. 파일이 없는 경우는 그냥 리턴하고 exception 발생하지 않음.
	 *
	 * @throws Exception
	 */
	public void load() throws Exception {
		PolicyLoader policyLoader = new PolicyLoader();
		logger.debug(TAG + "loading... ");
		// A missing file returns quietly. A file for another organization is logged and the
		// current policy is kept. Parse errors propagate.
		if (policyLoader.load(config.policyFilePath))
			if (config.policyIdentifier.equals(policyLoader.organization_id)) {
				config.policyIdentifier.setTag(policyLoader.tag);
				setPolicyManager(policyLoader.getPolicyManager());
				logger.info(TAG + "loading completed. (applied)");
			} else
				logger.error(TAG + "loading canceled. organization_id mismatched!");
	}

	/**
	 * byte array 로 부터  전체 정책 json 을 읽어서 정책을 반영한다.
	 *
	 * @param data read 한 전체 정책 json binary
	 * @throws Exception
	 */
	public void load(byte[] data) throws Exception {

		logger.info(TAG + "loading... data");

		// Parse errors propagate to the caller. Nothing is applied unless the organization
		// matches.
		PolicyLoader policyLoader = new PolicyLoader().load(data);

		if (config.policyIdentifier.equals(policyLoader.organization_id)) {
			config.policyIdentifier.setTag(policyLoader.tag);
			setPolicyManager(policyLoader.getPolicyManager());
			logger.info(TAG + "loading completed. (applied)");
		} else
			logger.error(TAG + "loading canceled. organization_id mismatched!");
	}

	/**
	 * 별도의 파일에서 정책 데이터를 읽은 후 apps 항목을 LitePolicyManager에 추가한다.
	 * @param file App 정보 json 파일
	 * @throws Exception
	 */
	public void addLiteAppInfo(File file) throws Exception {
		logger.info(TAG + "loading... appInfo file: "+file.getName());

		PolicyLoader policyLoader = new PolicyLoader();

		// A missing file is logged as a failure and the lite manager stays unchanged.
		if (policyLoader.load(file)) {
			setLitePolicyManager(policyLoader.addAppsToPolicyManager(litePolicyManager));
			logger.info(TAG + "adding completed. (applied)");
		} else
			logger.error(TAG + "adding failed : "+file.getName());


	}

	/**
	 * LitePolicyManager를 초기화한다.
	 * @throws Exception
	 */
	public void resetLitePolicyManger() throws Exception {
		// A fresh instance is swapped in rather than clearing the old one, so readers holding the
		// old reference are not affected.
		PolicyManager litePolicyManager = new PolicyManager();

		logger.info(TAG + "reset... litePolicyManager");

		setLitePolicyManager(litePolicyManager);

		logger.info(TAG + "resetting completed.");
	}

	/**
	 * 정책 파일을 파일로 저장한다.
	 *
	 * @param data     정책 데이터
	 * @param filepath 파일에 저장하기 위한 파일 경로
	 * @throws Exception
	 */
	public void save(byte[] data, String filepath) throws Exception {
		SmallBinaryFileUtils.write(new File(filepath), data);
	}

	/**
	 * 정책 파일을 파일로 저장한다.
	 *
	 * @param instream 정책 데이터 입력 stream
	 * @param filepath 파일에 저장하기 위한 파일 경로
	 * @throws Exception
	 */
	public void save(InputStream instream, String filepath) throws Exception {
		// The stream is closed in every case. Errors from close are ignored.
		try {
			byte[] data = SmallBinaryFileUtils.readAllBytes(instream);
			save(data, filepath);
		} finally {
			try {
				instream.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Event 가 들어올 때 핸들링한다. Event 의 command 가 정의된 type 에 맞지 않으면 무시한다.
	 *
	 * @param event 수신한 sync 요청
	 */
	public void onEventReceived(SyncRequestMessage event) {
		logger.info(TAG + "event received. EVENT=" + event.build().toString());

		// organization_id match
		String organization_id = event.organization_id;
		// Events for another organization get no ack.
		if (!config.policyIdentifier.equals(organization_id)) {
			logger.warn(TAG + "organization_id mismatched! ignored.");
			return;
		}

		switch (event.command) {
			case deploy:
				doDeploy(event);
				break;
			case apply:
				doApply(event);
				break;
			default:
				logger.warn(TAG + "unspecified! ignored.");
		}
	}

	/**
	 * SyncRequestMessage.command = deploy 일 때
	 * 서버로부터 정책 데이터를 수신하고, 전달받은 데이터를 파일로 저장한다. 적용은 아직 안된 상태이다.
	 * 적용되려면 sync=apply 되어야 한다.
	 */
	protected void doDeploy(SyncRequestMessage syncRequestMessage) {

		String latestPolicyFilePath = config.latestPolicyFilePath;

		HttpClient httpClient = null;
		HttpGet httpGet = null;			// download
		HttpResponse httpResponse = null;

		SyncAckMessage syncAckMessage = new SyncAckMessage(syncRequestMessage);

		try {
			logger.info(TAG + "synchronize... " + latestPolicyFilePath);
			httpClient = ConnectionManager.instance().getHttpClient();
			// The download URL is downloadUrl + "/" + organization, for example
			// "{sync}/resource/policy/ORG1".
			httpGet = new HttpGet(config.downloadUrl + "/" + syncRequestMessage.organization_id);
			//eversafe 적용 버전 설정
			if (LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpGet.addHeader(config.ext_version, LIB_VERSION);
			}
			httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				logger.info(TAG + "synchronize is OK!");
				// 정책동기화 응답 정상인 경우
				HttpEntity resEntity = httpResponse.getEntity();
				byte[] data = SmallBinaryFileUtils.readAllBytes(resEntity.getContent());
				// 다운로드 ok, 파싱 ok 한 경우에만 파일 데이터 저장. 파싱 실패 시 저장하지 않고 실패 ack 를 보낸다.
				PolicyLoader policyLoader = new PolicyLoader().load(data);
				// Only the latest file is written. The active policy file and the in-memory policy
				// stay as they are until apply.
				save(data, latestPolicyFilePath);	// 다운로드 성공한 새로운 데이터를 최신 데이터 위치(latestPolicyFilePath)에 저장한다.
				syncAckMessage.success().tag(policyLoader.tag);
			} else {
				// 다운로드 실패 시 (이때는 아무 행동도 안하고 AckMessage 전송한다.)
				String failedMessage = "synchronize is NOT OK! reason=" + httpResponse.getStatusLine().getStatusCode();
				logger.warn(TAG + failedMessage);
				// The HTTP status code is part of the failure reason sent to the server.
				syncAckMessage.fail(failedMessage);
			}
		} catch (Exception e) {
			// 다운로드 예외 시.
			logger.warn(TAG + e.getMessage());
			ConnectionManager.instance().abort(httpGet);
			syncAckMessage.fail("error occurred! " + e.getMessage());
		} finally {
			// Runs on every path: the response is released and an ack is sent after success, HTTP
			// failure or an exception.
			ConnectionManager.instance().release(httpResponse);

			sendSyncAck(syncAckMessage);
		}

	}

	/**
	 * SyncRequestMessage.command = apply 일 때
	 * deploy 로 저장된 정책 파일을 정책 파일 위치로 복사하고, 파싱이 되는지 확인한다.
	 * <p>
	 * 적용 후 실패 여부에 상관없이 SyncAck 전송한다.
	 */
	protected void doApply(SyncRequestMessage syncRequestMessage) {

		SyncAckMessage syncAckMessage = new SyncAckMessage(syncRequestMessage);

		try {
			/* deploy 파일 체크 : file copy.(latestPolicyFilePath --> policyFilePath) */
			File fromPolicyFile = new File(config.latestPolicyFilePath);
			File toPolicyFile = new File(config.policyFilePath);

			// 다운로드 된 최신 정책을 정책 적용 위치에 복사한다.
			SmallBinaryFileUtils.copy(fromPolicyFile, toPolicyFile);

			byte[] data = SmallBinaryFileUtils.readAllBytes(toPolicyFile);	// 정책 파일 읽기.
			PolicyLoader policyLoader = new PolicyLoader().load(data);	// 읽은 정책 파일 파싱해서 객체 만들어 보기.
			// The tag in the ack comes from the copied file.
			syncAckMessage.success().tag(policyLoader.tag);	// 완료 처리
			logger.info(TAG + "applied to file '" + toPolicyFile.getAbsolutePath() + "'");
		} catch (Exception e) {
			logger.warn(TAG + e.getMessage());
			syncAckMessage.fail("error occurred! " + e.getMessage());
		} finally {
			// 적용완료 AckMessage 전송
			sendSyncAck(syncAckMessage);
		}
	}

	/**
	 * 성공/실패와 관계없이 정책동기화 응답 보낸다.
	 *
	 * @param syncAckMessage 전송할 응답 메시지
	 */
	protected void sendSyncAck(SyncAckMessage syncAckMessage) {
		// 성공/실패와 관계없이 정책동기화 응답 보낸다.
		HttpClient httpClient = null;
		HttpPost httpPost = null;       // syncAck
		HttpResponse httpResponse = null;

		// Failures here are only logged, and the ack is not sent again.
		try {
			logger.info(TAG + "syncAck... ");
			httpClient = ConnectionManager.instance().getHttpClient();
			httpPost = new HttpPost(config.syncAckUrl);
			if (LIB_VERSION != null) {
				logger.debug(TAG + "EXT-Version:" + LIB_VERSION);
				httpPost.addHeader(config.ext_version, LIB_VERSION);
			}
			httpPost.setEntity(new StringEntity(syncAckMessage.build().toJSONString(), ContentType.APPLICATION_JSON));
			httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				logger.info(TAG + "syncAck is OK!");
				// 정책동기화 응답 정상 처리된 경우

			} else {
				logger.warn(TAG + "syncAck is NOT OK! reason=" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			logger.warn(TAG + e.getMessage());
			ConnectionManager.instance().abort(httpPost);
		} finally {
			ConnectionManager.instance().release(httpResponse);
		}
	}
}
