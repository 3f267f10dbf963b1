/*
 * Watches one znode and reports its data to a listener. The constructor starts an asynchronous
 * exists call that leaves a watch on the session's default watcher. Each event on the node comes
 * back through process, which repeats that call, and processResult then reads the data and passes
 * it on only when it differs from the last copy sent. Session expiry instead restarts the whole
 * executor, and prevData is the only state kept between callbacks.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.apache.zookeeper.AsyncCallback;
import zalvevik.external.org.apache.zookeeper.KeeperException;
import zalvevik.external.org.apache.zookeeper.KeeperException.Code;
import zalvevik.external.org.apache.zookeeper.WatchedEvent;
import zalvevik.external.org.apache.zookeeper.Watcher;
import zalvevik.external.org.apache.zookeeper.ZooKeeper;
import zalvevik.external.org.apache.zookeeper.data.Stat;

import java.util.Arrays;

public class ZkDataMonitor implements Watcher, AsyncCallback.StatCallback {

    final static String                 TAG      =   ZkDataMonitor.class.getSimpleName() + ": ";
    final static Logger                 logger   =   Logger.getLogger(ZkDataMonitor.class);

    ZooKeeper                           zk;
    String                              znode;
    Watcher                             chainedWatcher;

    DataMonitorListener                 listener;
    byte                                prevData[];

    
    public interface DataMonitorListener {
        
        void exists(byte data[]);

        void create();
    }

    public ZkDataMonitor(ZooKeeper zk, String znode, Watcher chainedWatcher, DataMonitorListener listener) {
        
        this.zk = zk;
        this.znode = znode;
        this.chainedWatcher = chainedWatcher;
        this.listener = listener;

        // Passing true puts the watch on the session's default watcher, not on this object, so
        // events reach process only if that watcher forwards them, as ZkExecutor does; the result
        // arrives later in processResult.
        zk.exists(znode, true, this, null);
    }

    
    /**
     * Process
     */
    @Override
    public void process(WatchedEvent event) {
        
        try {
            String path = event.getPath();
            
            // None-type events carry connection state, not node changes; states other than
            // SyncConnected and Expired, such as Disconnected, lead only to the chained watcher
            // being told.
            if (event.getType() == Event.EventType.None) {
    
                switch (event.getState()) {
                    case SyncConnected:
                        
                        logger.debug(TAG + "process SyncConnected");
                        
                        break;
                    case Expired:
                        
                        logger.debug(TAG + "process Expired");
                        
                        // shutdown is static and, when it succeeds, clears the singleton, so the
                        // instance() call on the next line builds a fresh executor with a new
                        // Config and a new session.
                        ZkExecutor.instance().shutdown(); //shutdown
                        ZkExecutor.instance().config.onConfigChanged(); //Config 설정 변경에 따른 이벤트 
                        
                        break;
                }
            
            } else if (path != null && path.equals(znode)) {    //zk node변경 처리
                
                // ZooKeeper watches fire once, so the exists call is repeated after each node
                // event, both to keep watching and to fetch the new state.
                zk.exists(znode, true, this, null);
            }
            
            if (chainedWatcher != null) {
                chainedWatcher.process(event);
            }
            
        } catch (Exception e) { 
            logger.error(TAG + "process exception :" + e.getMessage());
        }
    }

    /**
     * processResult
     */
    @Override
    public void processResult(int rc, String path, Object ctx, Stat stat) {
        
        try {
            boolean exists;
            
            switch (rc) {
                case Code.Ok:
                    logger.debug(TAG + "Result Ok");
                    exists = true;
                    break;
                    
                case Code.NoNode:
                    logger.debug(TAG + "Result NoNode");
                    exists = false;
                    break;
                    
                // An expired or unauthorised session ends here without another exists call; any
                // other error code, such as a lost connection, retries that call in the default
                // branch.
                case Code.SessionExpired:
                    logger.debug(TAG + "Result SessionExpired");
                    return;
                    
                case Code.NoAuth:
                    logger.debug(TAG + "Result NoAuth");
                    return;
                    
                default:
                    logger.debug(TAG + "Result default");
                    zk.exists(znode, true, this, null);
                    return;
            }
            
            byte b[] = null;
            
            if (exists) {       //data - process in ZkExecutor.exist
                logger.debug(TAG + "Result node exists");
                
                try {
                    // A KeeperException leaves b null and carries on, so the listener may then be
                    // told the data is null.
                    b = zk.getData(znode, false, null);
                } catch (KeeperException e) {
                    logger.debug(TAG + "getData KeeperException: " + e.getMessage());
                } catch (InterruptedException e) {
                    logger.debug(TAG + "getData InterruptedException: " + e.getMessage());
                    return;
                }
                
            } else {    //node create - process in ZkExecutor.create

                logger.debug(TAG + "Result node not exists");
                
                listener.create();
            }
            
            // Notifies only on change: previous {1,2} and new {1,2} give no call, while new {1,3}
            // does; null after non-null data also calls exists(null).
            if ((b == null && b != prevData) || (b != null && !Arrays.equals(prevData, b))) {
                
                listener.exists(b);
                
                prevData = b;
            }
            
        } catch (Exception e) {
            logger.error(TAG + "processResult exception :" + e.getMessage());
        }
    }
}
