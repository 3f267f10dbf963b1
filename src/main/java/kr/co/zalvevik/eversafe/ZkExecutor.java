/*
 * Keeps one process-wide ZooKeeper session that watches the organisation's policy apply node and
 * feeds its data to PolicySynchronizer. instance() lazily builds the executor, whose constructor
 * reads Config, opens the session with itself as default watcher and starts a ZkDataMonitor on the
 * node. Watch events pass through process to the monitor, which calls back exists with new data or
 * create when the node is missing. shutdown closes the session and clears the static state so the
 * next instance() call reconnects; the session, the monitor and the loadPolicy flag are static and
 * shared by whichever instance is current.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.apache.zookeeper.CreateMode;
import zalvevik.external.org.apache.zookeeper.WatchedEvent;
import zalvevik.external.org.apache.zookeeper.Watcher;
import zalvevik.external.org.apache.zookeeper.ZooDefs;
import zalvevik.external.org.apache.zookeeper.ZooKeeper;
import zalvevik.external.org.apache.zookeeper.data.Stat;

import java.util.Properties;

import kr.co.zalvevik.eversafe.policy.PolicyIdentifier;

public class ZkExecutor implements Watcher, ZkDataMonitor.DataMonitorListener {

    final static String             TAG                 = ZkExecutor.class.getSimpleName() + ": ";
    final static Logger             logger              = Logger.getLogger(ZkExecutor.class);

    private static ZkDataMonitor    dm                  = null;
    private static ZooKeeper        zk                  = null;
    /**
     * volatile makes the double-checked locking in instance() hand other threads a fully built
     * executor.
     */
    private static volatile ZkExecutor instance         = null;
    /**
     * Set by the first successful policy load since the last shutdown, and read through
     * getLoadZookeeperPolicy.
     */
    private static boolean          loadPolicy          = false;
    public Config                   config;

    
    /**
     * instance
     */
    public static ZkExecutor instance() {

        if (instance == null) {
            synchronized (ZkExecutor.class) {
                if (instance == null) {
                    instance = new ZkExecutor(new Config());
                }
            }
        }

        return instance;
    }

    /**
     * shutdown
     */
    public static void shutdown() {
        
        if (instance == null) {
            return;
        }
        synchronized (ZkExecutor.class) {
            logger.debug(TAG + "ZkExecutor : shutdown");

            try {
                if (zk != null) {
                    zk.close();
                    Thread.sleep(500);
                    
                    zk = null;
                    dm = null;
                }
                
                loadPolicy = false;
                // Clearing the singleton is what makes the next instance() call create a new
                // executor and session; if close throws, this line is skipped and the old instance
                // stays.
                instance = null;
                
            } catch (Exception e) {
                logger.error(TAG + "shutdown exception: " + e.getMessage());
            }
        }
    }

    
    /**
     * <b>description:</b> 정책 연동 Config 설정<br>
     */
    public static class Config {

        static class Const {

            static final String ZOOKEEPER_PARENT_NODE   =   "/eversafe/policy/";
            static final String ZOOKEEPER_APPLY_NODE    =   "/apply";
        }

        static class Field {

            static final String connect_timeout = "eversafe.connection.connectTimeout";
        }

        /**
         * Milliseconds, passed to ZooKeeper as the session timeout; 5000 is used when the
         * eversafe.connection.connectTimeout property is absent.
         */
        volatile int    connectTimeout  = 5000;
        String          zookeeperServerUrl  = null;
        String          zookeeperOrgIdNode  = null;
        String          policyFilePath      = null;

        final PolicyIdentifier policyIdentifier = new PolicyIdentifier("UNKNOWN", 0L);

        /**
         * 설정값 초기화
         */
        public Config() {

            onConfigChanged();
        }

        /**
         * Config 설정 변경에 따른 이벤트
         */
        public void onConfigChanged() {

            try {
                logger.debug(TAG + "ZkExecutor : onConfigChanged");

                Properties properties = EversafeApplicationConfig.instance().getProperties();
                // If the property is not an integer, parseInt throws and the catch skips every
                // later assignment, so the server URL, node path and policy file path keep their
                // previous values, which are null on the first call.
                connectTimeout = Integer.parseInt(properties.getProperty(Field.connect_timeout, String.valueOf(connectTimeout)));
                
                zookeeperServerUrl = EversafeApplicationConfig.instance().getZookeeperServerUrl();
                // For organisation ID "ORG1" this gives "/eversafe/policy/ORG1/apply", the node
                // the monitor watches and create() builds.
                zookeeperOrgIdNode = Const.ZOOKEEPER_PARENT_NODE + EversafeApplicationConfig.instance().getOrganizationId() + Const.ZOOKEEPER_APPLY_NODE;  // /eversafe/policy/기관ID/apply
                policyFilePath = EversafeApplicationConfig.instance().getPolicyFilePath();
                
                String organization_id = EversafeApplicationConfig.instance().getOrganizationId();
                
                // Whenever the identifier does not equal the current organisation ID, its value is
                // replaced and its tag set back to 0.
                if (!policyIdentifier.equals(organization_id)) {    //PolicyIdentifier 값이 기관ID와 다른 경우 업데이트
                    policyIdentifier.setValue(organization_id);
                    policyIdentifier.setTag(0L);
                }
                
            } catch (Exception e) {
                logger.error(TAG + e.getMessage(), e);
            }
        }
    }

    
    /**
     * 생성자
     */
    protected ZkExecutor(Config config) {
        
        this.config = config;

        String hostPort = config.zookeeperServerUrl;
        String znode    = config.zookeeperOrgIdNode;    /// eversafe/policy/기관ID/apply
        int timeout     = config.connectTimeout;

        //Connect to Zookeeper Server
        try {
            logger.debug(TAG + "ZkExecutor hostport: " + hostPort + ", timeout: " + timeout);

            // The constructor returns before the connection is made; connection and node events
            // reach process later.
            zk = new ZooKeeper(hostPort, timeout, this);
            
        } catch (Exception e) {
            logger.error(TAG + "new ZooKeeper exception " + e.getMessage());
        }

        //Set Path Monitor
        try {
            logger.debug(TAG + "ZkDataMonitor znode: " + znode);

            // A null chained watcher makes the monitor the end of the event chain; its constructor
            // makes the first exists call, so zk must already be set here.
            dm = new ZkDataMonitor(zk, znode, null, this);
           
        } catch (Exception e) {
            logger.error(TAG + "new ZkDataMonitor exception " + e.getMessage());
        }

        logger.info(TAG + "ZkExecutor started");
    }

    
    /**
     * Process - ZkDataMonitor.process() 로 전달
     */
    @Override
    public void process(WatchedEvent event) {

        // the first connection event can arrive before the constructor has set dm
        if (dm != null) {
            dm.process(event);
        }
    }

    
    /**
     * 정책업데이트에 따른 이벤트 - Zookeeper Node data 존재 유무 확인
     */
    @Override
    public void exists(byte[] data) {

        // zookeeper data exist
        if (data != null) {
            // Null data, which the monitor reports after the node disappears or a read fails,
            // loads nothing.
            logger.debug(TAG + "exist: data");

            // update policy
            try {
                // A load error is only logged: loadPolicy keeps its old value, and the monitor has
                // still recorded this data as seen, so the same bytes are not offered again until
                // they change.
                PolicySynchronizer.instance().load(data);

                if(!loadPolicy){
                    loadPolicy = true;
                    logger.debug(TAG + "zookeeper load policy");
                }
                
            } catch (Exception e) {
                logger.error(TAG + "load policy data exception : " + e.getMessage());
            }
        }
    }

    /**
     * Zookeeper Node 생성
     */
    @Override
    public void create() {
        
        try {
            logger.debug(TAG + "create: node");

            String  node = null; 
            Stat    stat = null;
            String  data = "";
            
            // /eversafe
            node = "/eversafe";
            // Levels are created one at a time from the root down because ZooKeeper refuses to
            // create a node whose parent is missing; all four are persistent, with empty data and
            // an open ACL.
            stat = zk.exists(node, false);
            if (stat == null) {
                // If another client creates the node between the exists check and this call, the
                // exception jumps to the catch and the deeper levels are skipped.
                String create = zk.create(node, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                if (create == null) {
                    logger.error(TAG + "error create node : " + node);
                } else {
                    logger.debug(TAG + "create node: " + create);  
                }
            } else {
                logger.debug(TAG + node + ": already exists");
            }
            
            // /eversafe/policy
            node = "/eversafe/policy";
            stat = zk.exists(node, false);
            if (stat == null) {
                String create = zk.create(node, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                if (create == null) {
                    logger.error(TAG + "error create node : " + node);
                } else {
                    logger.debug(TAG + "create node: " + create);  
                }
            } else {
                logger.debug(TAG + node + ": already exists");
            }
            
            // /eversafe/policy/기관ID
            node = "/eversafe/policy/" + EversafeApplicationConfig.instance().getOrganizationId();
            stat = zk.exists(node, false);
            if (stat == null) {
                String create = zk.create(node, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                if (create == null) {
                    logger.error(TAG + "error create node : " + node);
                } else {
                    logger.debug(TAG + "create node: " + create);  
                }
            } else {
                logger.debug(TAG + node + ": already exists");
            }
            
            // /eversafe/policy/기관ID/apply
            node = "/eversafe/policy/" + EversafeApplicationConfig.instance().getOrganizationId() + "/apply";
            stat = zk.exists(node, false);
            if (stat == null) {
                // Once the apply node exists, the watch left by the monitor's exists call fires,
                // and the monitor reads the node's data and hands it to exists if it differs from
                // the last copy.
                String create = zk.create(node, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                if (create == null) {
                    logger.error(TAG + "error create node : " + node);
                } else {
                    logger.debug(TAG + "create node: " + create);  
                }
            } else {
                logger.debug(TAG + node + ": already exists");
            }
            
        } catch (Exception e) { 
            logger.error(TAG + "node create exception:" + e.getMessage());
        }
    }
    
    /**
     * getLoadZookeeperPolicy
     */
    public boolean getLoadZookeeperPolicy(){
        
        // True once any policy data has loaded since the session was last started.
        return loadPolicy;
    }
}
