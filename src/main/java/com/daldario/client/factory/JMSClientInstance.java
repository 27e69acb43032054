/*
 * Keeps one client's session with the name server and its brokers. start registers the client with
 * the name server, using the request call for cluster requesters and repliers and the client call
 * otherwise, and a single scheduled thread then runs every heartbeat. Routes asked for by
 * producers and consumers are cached in topicRouteTable and service brokers in serviceBrokerTable;
 * both are filled from the name server on a miss. Registering an id with a broker first registers
 * the client itself with that broker under one lock, then records the broker in a per-kind table,
 * which failed heartbeats and unregistering later prune. The facade tables only map ids to the
 * objects that registered them.
 */
package com.daldario.client.factory;

import com.daldario.client.admin.JMSManagerImpl;
import com.daldario.client.common.ClientRegisterType;
import com.daldario.client.common.ModeType;
import com.daldario.client.common.ServiceState;
import com.daldario.client.config.ClientConfig;
import com.daldario.client.config.ClientConfigContent;
import com.daldario.client.consumer.JMSConsumerInner;
import com.daldario.client.consumer.JMSConsumerPushInner;
import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.common.ConsumerAck;
import com.daldario.client.consumer.common.ConsumerRelationInfo;
import com.daldario.client.consumer.common.SubscribeType;
import com.daldario.client.consumer.common.SubscriptionData;
import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.message.MessageConst;
import com.daldario.client.message.TopicMapping;
import com.daldario.client.producer.JMSProducerInner;
import com.daldario.client.producer.TopicBrokerInfo;
import com.daldario.client.producer.TopicPublishInfo;
import com.daldario.client.remoting.common.IpUtils;
import com.daldario.client.remoting.common.NettyClientConfig;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.replay.JMSReplayImpl;
import com.daldario.client.request.JMSClientImpl;
import com.daldario.client.request.JMSServerImpl;
import com.daldario.client.request.PullRequestMessageService;
import com.daldario.client.request.common.BrokerInfo;
import com.daldario.client.request.common.ServiceBrokerInfo;
import com.daldario.client.request.inner.RequestConsumer;
import com.daldario.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One client as the servers see it: it registers with the name server, looks routes up and caches
 * them, registers the producers, consumers and request/reply parties with their brokers, and sends
 * the heartbeats. Every facade (producer, consumer, manager, requester, replier, replay) gets its
 * own instance from JMSClientManager.
 */
public class JMSClientInstance {
    private static final Logger log = LoggerFactory.getLogger(JMSClientInstance.class);
    /** Timeout of the register, unregister, route and heartbeat calls. */
    private static final long TIMEOUT_MILLIS = 3000;
    /**
     * How long registerRemoteWithLock waits for lockBrokerRegister before it gives up, logs a
     * warning and reports the registration as failed.
     */
    private static final long LOCK_TIMEOUT_MILLIS = 3000;

    private final ClientConfig clientConfig;
    private final int instanceIndex;
    private final String clientId;
    private final ClientRegisterType registerType;
    /**
     * Sent with every register and unregister call, and, as a string, the key under which
     * JMSClientManager holds this instance; both a failed start and shutdown remove that key.
     */
    private final long identifier;
    private final JMSClientBaseApi jmsClientBaseApi;
    private final JMSClientBrokerApi jmsClientBrokerApi;
    private final JMSClientManagerApi jmsClientManagerApi;

    /**
     * Facade tables keyed by id; the putIfAbsent in each register method makes a second facade
     * with an id already in use fail instead of replacing the first.
     */
    private final ConcurrentMap<String, JMSProducerInner> producerTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JMSConsumerInner> consumerTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JMSManagerImpl> adminTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JMSReplayImpl> replayTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JMSClientImpl> requestProducerTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, JMSServerImpl> requestConsumerTable = new ConcurrentHashMap<>();
    /**
     * Filled per consumer id by setConsumerRelationTable and dropped together with the consumer in
     * unregisterConsumer.
     */
    private final ConcurrentMap<String, ConsumerRelationInfo> consumerRelationTable = new ConcurrentHashMap<>();
    /** Routes by what they were asked for. */
    private final ConcurrentMap<TopicMapping, TopicPublishInfo> topicRouteTable = new ConcurrentHashMap<>();
    /** Brokers of request/reply services by service name; the null key is the request/response mode route. */
    private final ConcurrentMap<String, TopicBrokerInfo> serviceBrokerTable = new ConcurrentHashMap<>();
    /** The brokers each producer, consumer, requester and replier id is registered with. */
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> producerRegisterTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> consumerRegisterTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> clientRegisterTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> serverRegisterTable = new ConcurrentHashMap<>();
    /** Broker addresses this client registered with (1001), for heartbeats and unregistering. */
    private final Set<String> workingBrokerTable = ConcurrentHashMap.newKeySet();
    /**
     * Serializes every broker registration of this client, so the client-level registration with
     * an address and the id registration that follows it happen as one step, not interleaved with
     * another thread doing the same for that address.
     */
    private final Lock lockBrokerRegister = new ReentrantLock();
    /**
     * Lets startWorkScheduledTask schedule the all-broker heartbeat at most once, however many
     * facades call it.
     */
    private final AtomicBoolean workTaskStarted = new AtomicBoolean(false);
    /**
     * One thread runs every periodic task of this instance, so tasks run one after another and a
     * slow heartbeat delays the next; start and the three start...ScheduledTask methods add tasks
     * to it.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Goes CREATE_JUST to START_FAILED to RUNNING in start and RUNNING to SHUTDOWN_ALREADY in
     * shutdown; it is only read and written inside those two synchronized methods.
     */
    private ServiceState serviceState = ServiceState.CREATE_JUST;

    public JMSClientInstance(ClientConfig clientConfig, int instanceIndex, String clientId, ClientConfigContent configContent,
                             ClientRegisterType registerType, long identifier) {
        this.clientConfig = clientConfig;
        this.instanceIndex = instanceIndex;
        this.clientId = clientId;
        this.registerType = registerType;
        this.identifier = identifier;
        // Only the SSL settings are copied from the client config into the transport config; every
        // other transport setting keeps its default.
        NettyClientConfig nettyClientConfig = new NettyClientConfig();
        nettyClientConfig.setSslFlag(clientConfig.getSslFlag());
        nettyClientConfig.setSslCertFileName(clientConfig.getSslCertFileName());
        nettyClientConfig.setSslCAFileName(clientConfig.getSslCAFileName());
        nettyClientConfig.setSslCertPwd(clientConfig.getSslCertPwd());
        this.jmsClientBaseApi = new JMSClientBaseApi(nettyClientConfig, clientConfig);
        // The broker and manager APIs both wrap the one base API, which start starts and shutdown
        // (or a failed start) shuts down.
        this.jmsClientBrokerApi = new JMSClientBrokerApi(this.jmsClientBaseApi);
        this.jmsClientManagerApi = new JMSClientManagerApi(this.jmsClientBaseApi);
        // The thread name carries the instance index, so threads of several instances can be told
        // apart in logs and thread dumps.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryImpl("JMSClientInstanceScheduledThread_" + instanceIndex + "_"));
    }

    /**
     * Starts the transport and registers this client with the name server, then keeps it alive with
     * heartbeats. A requester or replier given a broker address directly has no name server.
     */
    public synchronized void start() throws JMSClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Set before any work, so an exception from the transport start or a failed
                // registration leaves the instance in START_FAILED, and every later start throws
                // instead of retrying.
                this.serviceState = ServiceState.START_FAILED;
                this.jmsClientBaseApi.start();
                // With no name server address nothing is registered and no manager heartbeat is
                // scheduled; the instance goes straight to RUNNING.
                if (!Validators.isEmpty(clientConfig.getNamesrvAddr())) {
                    boolean registered;
                    try {
                        // The request registration sends no username or password; every other
                        // register type sends the configured credentials.
                        registered = isRequestCluster()
                                ? jmsClientManagerApi.registerRequestForManager(clientConfig.getNamesrvAddr(), clientId, TIMEOUT_MILLIS, identifier, registerType)
                                : jmsClientManagerApi.registerClientForManager(clientConfig.getNamesrvAddr(), clientId, TIMEOUT_MILLIS, identifier,
                                clientConfig.getUsername(), clientConfig.getPassword(), registerType);
                    } catch (Exception e) {
                        // An exception is treated like a false answer, so both end in the same
                        // cleanup and throw below.
                        registered = false;
                        log.error("client [{}] register to manager [{}] failed: {}", clientId, clientConfig.getNamesrvAddr(), e.getMessage());
                    }
                    if (!registered) {
                        // Undoes the start: the transport is closed and JMSClientManager no longer
                        // holds this instance under its identifier; the state stays START_FAILED.
                        this.jmsClientBaseApi.shutdown();
                        JMSClientManager.getInstance().removeClientFactory(String.valueOf(identifier));
                        throw new JMSClientException("client [" + clientId + "] register to manager [" + clientConfig.getNamesrvAddr() + "] failed", null);
                    }
                    // Cluster requesters and repliers get their name-server heartbeat from
                    // startRequestClusterWorkScheduledTask instead, whose answers also refresh the
                    // service brokers.
                    if (!isRequestCluster()) {
                        // The first heartbeat runs one full interval after start, then at that
                        // fixed rate; runs never overlap, since the executor has one thread.
                        this.scheduledExecutorService.scheduleAtFixedRate(this::sendHeartbeatToManager,
                                clientConfig.getHeartbeatManagerInterval(), clientConfig.getHeartbeatManagerInterval(), TimeUnit.MILLISECONDS);
                    }
                }
                log.info("the client instance [{}] start OK", clientId);
                this.serviceState = ServiceState.RUNNING;
                break;
            // A failed instance cannot be started again; this throws on every later call.
            case START_FAILED:
                throw new JMSClientException("The client instance [" + clientId + "] started before and failed", null);
            // RUNNING or SHUTDOWN_ALREADY: a repeated start does nothing, and a shut-down instance
            // is not brought back.
            default:
                break;
        }
    }

    /**
     * Unregisters from the brokers and the name server and closes the transport.
     */
    public synchronized void shutdown() {
        // Only a running instance is torn down; shutdown before start, after a failed start or a
        // second time returns at once.
        if (this.serviceState != ServiceState.RUNNING) {
            return;
        }
        this.serviceState = ServiceState.SHUTDOWN_ALREADY;
        // Stopping the scheduler first means no new heartbeat run starts while the brokers are
        // being unregistered; a run already in progress is not interrupted.
        this.scheduledExecutorService.shutdown();
        // Each broker the client itself registered with is told to drop it; failures are only
        // logged so the rest of the teardown still runs.
        for (String addr : workingBrokerTable) {
            try {
                jmsClientBrokerApi.unRegisterClientForWorking(addr, clientId, TIMEOUT_MILLIS, identifier);
            } catch (Exception e) {
                log.warn("client [{}] unregister from broker [{}] failed: {}", clientId, addr, e.getMessage());
            }
        }
        // Mirrors start: the same register-type check picks the request or the client unregister
        // call, and a failure is only logged.
        if (!Validators.isEmpty(clientConfig.getNamesrvAddr())) {
            try {
                if (isRequestCluster()) {
                    jmsClientManagerApi.unregisterRequestForManager(clientConfig.getNamesrvAddr(), clientId, TIMEOUT_MILLIS, identifier, registerType);
                } else {
                    jmsClientManagerApi.unRegisterClientForManager(clientConfig.getNamesrvAddr(), clientId, TIMEOUT_MILLIS, identifier, registerType);
                }
            } catch (Exception e) {
                log.warn("client [{}] unregister from manager failed: {}", clientId, e.getMessage());
            }
        }
        // The transport closes only after every unregister call that needs it has been made.
        this.jmsClientBaseApi.shutdown();
        JMSClientManager.getInstance().removeClientFactory(String.valueOf(identifier));
        log.info("the client instance [{}] shutdown OK", clientId);
    }

    /**
     * True for the two cluster register types, which use the request calls to register, heartbeat
     * and unregister with the name server.
     */
    private boolean isRequestCluster() {
        return ClientRegisterType.REQUEST_CLUSTER == registerType || ClientRegisterType.REPLY_CLUSTER == registerType;
    }

    /**
     * Heartbeats to every broker this client registered with, at the configured interval. Started
     * once, by the first facade that asks.
     */
    public void startWorkScheduledTask() {
        // compareAndSet lets only the first caller schedule the task; every later call returns at
        // once.
        if (workTaskStarted.compareAndSet(false, true)) {
            this.scheduledExecutorService.scheduleAtFixedRate(this::sendHeartbeatToAllBroker,
                    clientConfig.getHeartbeatInterval(), clientConfig.getHeartbeatInterval(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Heartbeats to the one broker a requester or replier was given directly.
     */
    public void startRequestWorkScheduledTask(String brokerAddr) {
        // This has no once-only guard, so each call schedules one more heartbeat task for the
        // given address.
        this.scheduledExecutorService.scheduleAtFixedRate(() -> sendHeartbeatToBroker(brokerAddr),
                clientConfig.getHeartbeatInterval(), clientConfig.getHeartbeatInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Heartbeats of a requester or replier in cluster mode to the name server, whose answers keep
     * the service routes current, and to the brokers.
     */
    public void startRequestClusterWorkScheduledTask(String id) {
        // Both calls are caught inside the task, because a periodic task that throws is never run
        // again.
        this.scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                // The answer names a service and its brokers; only the first broker is kept, under
                // the service name or under the empty key when no name comes back, the same key
                // findServiceBroker uses for the request/response route.
                ServiceBrokerInfo info = jmsClientManagerApi.sendRequetstHearbeatForManager(
                        clientConfig.getNamesrvAddr(), clientId, registerType, TIMEOUT_MILLIS);
                // An empty broker list leaves the cached entry as it was, so lookups keep the last
                // known broker.
                if (!info.getBrokerInfos().isEmpty()) {
                    serviceBrokerTable.put(info.getSrvName() == null ? "" : info.getSrvName(), toTopicBrokerInfo(info.getBrokerInfos().get(0)));
                }
            } catch (Exception e) {
                log.warn("[{}] heartbeat to manager failed: {}", id, e.getMessage());
            }
        }, clientConfig.getHeartbeatManagerInterval(), clientConfig.getHeartbeatManagerInterval(), TimeUnit.MILLISECONDS);
        // Broker heartbeats are started here as well, still once for the whole instance.
        startWorkScheduledTask();
    }

    private void sendHeartbeatToManager() {
        // Caught so an exception cannot cancel the periodic task, since a scheduled task that
        // throws is not run again.
        try {
            TopicPublishInfo info = jmsClientManagerApi.sendHearbeatForManager(clientConfig.getNamesrvAddr(), clientId, TIMEOUT_MILLIS);
            // When isNodeChanged is nonzero, every cached route key is fetched again from the name
            // server and every push consumer rebalances over the new routes; at zero the caches
            // are left alone.
            if (info.getIsNodeChanged() != 0) {
                // Iterating a ConcurrentHashMap key set while updateTopicRouteInfoFromNameServer
                // puts into the same map is allowed; the iteration is weakly consistent and does
                // not throw.
                for (TopicMapping topicMapping : topicRouteTable.keySet()) {
                    updateTopicRouteInfoFromNameServer(topicMapping);
                }
                rebalanceImmediately();
            }
        } catch (Exception e) {
            log.warn("client [{}] heartbeat to manager [{}] failed: {}", clientId, clientConfig.getNamesrvAddr(), e.getMessage());
        }
    }

    private void sendHeartbeatToAllBroker() {
        // The set is concurrent, so a failed heartbeat that removes its address during this loop
        // does not break the iteration.
        for (String addr : workingBrokerTable) {
            sendHeartbeatToBroker(addr);
        }
    }

    /**
     * A broker that does not answer loses its registrations here, so the next use registers anew.
     */
    private void sendHeartbeatToBroker(String addr) {
        try {
            jmsClientBrokerApi.sendHearbeatForWorking(addr, clientId, TIMEOUT_MILLIS);
        } catch (Exception e) {
            log.warn("client [{}] heartbeat to broker [{}] failed: {}", clientId, addr, e.getMessage());
            // Dropping the address makes registerRemoteWithLock register the client with that
            // broker again before the next id registration there.
            workingBrokerTable.remove(addr);
            // Every id of all four kinds loses that broker, matched by address rather than by
            // route entry, so entries for different topics on the same broker all go; each id
            // keeps its set, possibly empty.
            for (Map<String, Set<TopicBrokerInfo>> table : List.of(producerRegisterTable, consumerRegisterTable, clientRegisterTable, serverRegisterTable)) {
                table.values().forEach(brokers -> brokers.removeIf(b -> addr.equals(getAddr(b))));
            }
        }
    }

    /**
     * For every push consumer, spreads its subscription over the brokers of the current route.
     */
    public void rebalanceImmediately() {
        // Only push consumers rebalance; any other consumer in the table is skipped.
        for (JMSConsumerInner consumer : consumerTable.values()) {
            if (consumer instanceof JMSConsumerPushInner) {
                ((JMSConsumerPushInner) consumer).doRebalance();
            }
        }
    }

    /*----------------------------------------- routes -----------------------------------------*/

    /**
     * The cached route, or the name server's answer when none is cached or the cached one is
     * empty. A failed lookup gives an empty route.
     */
    public TopicPublishInfo tryToFindTopicPublishInfo(TopicMapping topicMapping) {
        TopicPublishInfo topicPublishInfo = topicRouteTable.get(topicMapping);
        // A cached answer whose ok() is false counts as missing, so it is asked for again on every
        // call until the name server returns one that is ok.
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            topicPublishInfo = updateTopicRouteInfoFromNameServer(topicMapping);
        }
        return topicPublishInfo;
    }

    private TopicPublishInfo updateTopicRouteInfoFromNameServer(TopicMapping topicMapping) {
        try {
            TopicPublishInfo topicPublishInfo = jmsClientManagerApi.getTopicRouteInfoFromNameServer(clientConfig.getNamesrvAddr(), clientId,
                    topicMapping, clientConfig.getUserProxy(), TIMEOUT_MILLIS);
            // Whatever the name server answers is cached, even a route that is not ok;
            // tryToFindTopicPublishInfo then asks again next time.
            topicRouteTable.put(topicMapping, topicPublishInfo);
            return topicPublishInfo;
        } catch (Exception e) {
            log.warn("client [{}] get route of [{}] failed: {}", clientId, topicMapping.getTopicOrQueue(), e.getMessage());
            // A failed lookup caches nothing and leaves any older entry in place; the caller gets
            // a new TopicPublishInfo instead of an exception.
            return new TopicPublishInfo();
        }
    }

    public Set<TopicBrokerInfo> getTopicBrokerInfo(SubscriptionData subscriptionData, String domain, ModeType modeType, int putGet,
                                                   String consumerId, String groupName, SubscribeType subscribeType) {
        TopicMapping topicMapping = TopicMapping.getConsumerTopicMapping(domain, modeType, subscriptionData.getTopicOrQueue(), putGet,
                consumerId, groupName, subscribeType);
        // A new set is built on each call, so changes made by the caller do not reach the route's
        // own collection; equal entries collapse into one.
        return new HashSet<>(tryToFindTopicPublishInfo(topicMapping).getTopicBrokerInfos());
    }

    /**
     * The address of a route entry to send to, or null when the entry holds none.
     */
    public String findBrokerAddressInPublish(TopicBrokerInfo brokerInfo) {
        return brokerInfo != null && brokerInfo.ok() ? getAddr(brokerInfo) : null;
    }

    public TopicBrokerInfo findBrokerAddrByTopic(ArrayList<TopicBrokerInfo> brokerInfos) {
        // The first entry is taken with no spreading across brokers; an empty list gives null.
        return brokerInfos.isEmpty() ? null : brokerInfos.get(0);
    }

    public String getAddr(TopicBrokerInfo brokerInfo) {
        return IpUtils.getAddr(brokerInfo);
    }

    /**
     * The queue a route entry serves, or else its topic.
     */
    public static String getTopicOrQueue(TopicBrokerInfo brokerInfo) {
        // A route entry with no queue name is a topic entry, so its topic name is used; consumer
        // registration and unregistration send this name to the broker.
        return Validators.isEmpty(brokerInfo.getQueueName()) ? brokerInfo.getTopicName() : brokerInfo.getQueueName();
    }

    /**
     * The broker serving a replier's service, asked of the name server.
     */
    public TopicBrokerInfo findBrokerForService(String svcname) {
        return findServiceBroker(svcname, false);
    }

    /**
     * The broker for the first service a request names.
     */
    public TopicBrokerInfo tryToFindServiceBrokerInfo(List<String> svcnames) {
        // Only the first name is looked up; any further services in the list have no effect on
        // which broker is used.
        return svcnames == null || svcnames.isEmpty() ? null : findServiceBroker(svcnames.get(0), false);
    }

    /**
     * The broker of a requester in request/response mode, which names no service.
     */
    public TopicBrokerInfo tryToFindRouteBrokerInfo() {
        // The null service maps to the empty key in serviceBrokerTable, the same key heartbeat
        // answers without a service name are stored under.
        return findServiceBroker(null, false);
    }

    public TopicBrokerInfo tryToUpdateRouteBrokerInfo() {
        // update set to true skips the cache and always asks the name server; if it answers with
        // no broker, the cached entry stays but null is returned.
        return findServiceBroker(null, true);
    }

    public void unregisterService(String svcname) {
        // Null and empty names share one key, matching findServiceBroker and the cluster
        // heartbeat.
        serviceBrokerTable.remove(svcname == null ? "" : svcname);
    }

    private TopicBrokerInfo findServiceBroker(String svcname, boolean update) {
        String key = svcname == null ? "" : svcname;
        TopicBrokerInfo brokerInfo = update ? null : serviceBrokerTable.get(key);
        if (brokerInfo == null) {
            try {
                Set<BrokerInfo> brokerInfos = jmsClientManagerApi.getRequestBrokerInfoFromNameServer(svcname, clientId,
                        clientConfig.getNamesrvAddr(), clientConfig.getDomain(), registerType, TIMEOUT_MILLIS);
                // Only the first broker from the set's iterator is kept, so which one depends on
                // that set's iteration order.
                if (!brokerInfos.isEmpty()) {
                    brokerInfo = toTopicBrokerInfo(brokerInfos.iterator().next());
                    serviceBrokerTable.put(key, brokerInfo);
                }
            } catch (Exception e) {
                // Failures are logged and give null; the cache is not changed, and the next call
                // asks the name server again.
                log.warn("client [{}] get broker of service [{}] failed: {}", clientId, svcname, e.getMessage());
            }
        }
        return brokerInfo;
    }

    private TopicBrokerInfo toTopicBrokerInfo(BrokerInfo info) {
        // Only the address parts are copied from the answer; the domain comes from this client's
        // own config.
        TopicBrokerInfo brokerInfo = new TopicBrokerInfo();
        brokerInfo.setIpaddr(info.getIpaddr());
        brokerInfo.setIpaddr6(info.getIpaddr6());
        brokerInfo.setPort(info.getPort());
        brokerInfo.setDomain(clientConfig.getDomain());
        return brokerInfo;
    }

    /*------------------------------------ broker registration ------------------------------------*/

    /** One call that registers or unregisters an id with a broker, at its address. */
    private interface BrokerCall {
        /**
         * Returns whether the broker accepted; an exception counts as a failure in
         * registerRemoteWithLock and is logged and skipped in unRegisterAllBroker.
         */
        boolean call(String addr, TopicBrokerInfo brokerInfo) throws Exception;
    }

    private static boolean isRegister(ConcurrentMap<String, Set<TopicBrokerInfo>> table, TopicBrokerInfo brokerInfo, String id) {
        Set<TopicBrokerInfo> brokers = table.get(id);
        // True only when the id's set holds an entry equal to brokerInfo; an id never registered
        // has no set and gives false.
        return brokers != null && brokers.contains(brokerInfo);
    }

    /**
     * Registers id with a broker once, under one lock for all registrations of this client; the
     * client itself registers with that broker first (1001).
     */
    private boolean registerRemoteWithLock(ConcurrentMap<String, Set<TopicBrokerInfo>> table, TopicBrokerInfo brokerInfo, String id,
                                           BrokerCall brokerRegister) {
        String addr = getAddr(brokerInfo);
        try {
            // tryLock with a timeout, so a caller blocked behind another registration gives up
            // with false after LOCK_TIMEOUT_MILLIS instead of waiting without end.
            if (this.lockBrokerRegister.tryLock(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                try {
                    // Checked again under the lock, since another thread may have registered the
                    // same id with this broker while this one waited.
                    if (isRegister(table, brokerInfo, id)) {
                        return true;
                    }
                    // The client-level registration is made once per address and shared by every
                    // id registered there; if the broker refuses it nothing is recorded and false
                    // is returned.
                    if (!workingBrokerTable.contains(addr)) {
                        if (!jmsClientBrokerApi.registerClientForWorking(addr, clientId, TIMEOUT_MILLIS, identifier,
                                clientConfig.getUsername(), clientConfig.getPassword())) {
                            return false;
                        }
                        workingBrokerTable.add(addr);
                    }
                    // The id is recorded only after the broker accepts, so a refused call leaves
                    // no entry and the next attempt calls again; a refusal falls through to the
                    // final false.
                    if (brokerRegister.call(addr, brokerInfo)) {
                        table.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(brokerInfo);
                        return true;
                    }
                } finally {
                    // Released on every way out of the locked block, including the early returns
                    // and exceptions.
                    this.lockBrokerRegister.unlock();
                }
            } else {
                log.warn("[{}] register to broker [{}]: lock not got in {}ms", id, addr, LOCK_TIMEOUT_MILLIS);
            }
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting for the lock, ends in false.
            log.error("[{}] register to broker [{}] failed: {}", id, addr, e.getMessage());
        }
        return false;
    }

    /** Unregisters id from every broker it registered with. */
    private void unRegisterAllBroker(ConcurrentMap<String, Set<TopicBrokerInfo>> table, String id, BrokerCall brokerUnRegister) {
        // The id's entry is removed before any broker is called, so even when a call fails the id
        // is no longer recorded as registered anywhere.
        Set<TopicBrokerInfo> brokers = table.remove(id);
        if (brokers != null) {
            for (TopicBrokerInfo brokerInfo : brokers) {
                try {
                    // The boolean answer is not checked; a failure is only logged so the remaining
                    // brokers are still tried.
                    brokerUnRegister.call(getAddr(brokerInfo), brokerInfo);
                } catch (Exception e) {
                    log.warn("[{}] unregister from broker [{}] failed: {}", id, getAddr(brokerInfo), e.getMessage());
                }
            }
        }
    }

    /**
     * Only the local record changes; no call is made to the broker.
     */
    private static void removeRegister(ConcurrentMap<String, Set<TopicBrokerInfo>> table, String id, TopicBrokerInfo brokerInfo) {
        Set<TopicBrokerInfo> brokers = table.get(id);
        if (brokers != null) {
            brokers.remove(brokerInfo);
        }
    }

    public boolean checkProducerIsRegister(TopicBrokerInfo brokerInfo, String producerId) {
        return isRegister(producerRegisterTable, brokerInfo, producerId);
    }

    public boolean registerProducerRemoteWithLock(TopicBrokerInfo brokerInfo, String producerId, String domain, ModeType modeType, String topicOrQueue) {
        // Each kind of registration differs only in this broker call; the shared locking, client
        // registration and recording live in registerRemoteWithLock.
        return registerRemoteWithLock(producerRegisterTable, brokerInfo, producerId, (addr, b) -> jmsClientBrokerApi.registerProducer(addr, clientId,
                domain, modeType, topicOrQueue, producerId, identifier, TIMEOUT_MILLIS, clientConfig.getClientType()));
    }

    /**
     * Forgets the producer's registration with a broker that no longer knows it, so the next send
     * registers again.
     */
    public void removeAndUnRegisterBroker(String producerId, TopicBrokerInfo brokerInfo) {
        removeRegister(producerRegisterTable, producerId, brokerInfo);
    }

    public void unRegisterProducerAllBroker(String producerId) {
        unRegisterAllBroker(producerRegisterTable, producerId,
                (addr, b) -> jmsClientBrokerApi.unRegisterProducer(addr, clientId, producerId, identifier, TIMEOUT_MILLIS));
    }

    public boolean checkConsumerIsRegister(TopicBrokerInfo brokerInfo, String consumerId) {
        return isRegister(consumerRegisterTable, brokerInfo, consumerId);
    }

    public boolean registerConsumerRemoteWithLock(String groupName, TopicBrokerInfo brokerInfo, String consumerId, ModeType modeType,
                                                  String domain, String topicOrQueue, SubscribeType subscribeType, int ruleFlag) {
        return registerRemoteWithLock(consumerRegisterTable, brokerInfo, consumerId, (addr, b) -> jmsClientBrokerApi.registerConsumer(addr, clientId,
                groupName, topicOrQueue, consumerId, domain, TIMEOUT_MILLIS, identifier, modeType, subscribeType, clientConfig.getClientType(), ruleFlag));
    }

    public boolean consumerRegisterToBroker(TopicBrokerInfo brokerInfo, JMSConsumerInner consumer) {
        // The unlocked check comes first, so an already registered consumer never waits for the
        // lock; the route entry's queue or topic name is what the broker gets.
        return checkConsumerIsRegister(brokerInfo, consumer.getConsumerId())
                || registerConsumerRemoteWithLock(consumer.getConsumerGroupName(), brokerInfo, consumer.getConsumerId(), consumer.getModeType(),
                consumer.getDomain(), getTopicOrQueue(brokerInfo), consumer.getSubscribeType(), consumer.getRuleFlage());
    }

    public void removeConsumerRegisterBrokerTableBroker(String consumerId, TopicBrokerInfo brokerInfo) {
        removeRegister(consumerRegisterTable, consumerId, brokerInfo);
    }

    public void unRegisterConsumerAllBroker(JMSConsumerInner consumer) {
        // getTopicOrQueue runs per recorded entry, so each broker is unregistered with the topic
        // or queue that entry was registered for.
        unRegisterAllBroker(consumerRegisterTable, consumer.getConsumerId(), (addr, b) -> jmsClientBrokerApi.unRegisterConsumer(addr,
                clientId, consumer.getConsumerGroupName(), getTopicOrQueue(b), consumer.getConsumerId(), consumer.getDomain(),
                TIMEOUT_MILLIS, identifier, consumer.getModeType(), consumer.getRuleFlage()));
    }

    public boolean checkClientIsRegister(TopicBrokerInfo brokerInfo, String producerId) {
        return isRegister(clientRegisterTable, brokerInfo, producerId);
    }

    public boolean registerClientRemoteWithLock(TopicBrokerInfo brokerInfo, String producerId) {
        return registerRemoteWithLock(clientRegisterTable, brokerInfo, producerId, (addr, b) -> jmsClientBrokerApi.registerClienter(addr, clientId,
                clientConfig.getDomain(), producerId, identifier, TIMEOUT_MILLIS, clientConfig.getClientType()));
    }

    public void removeClientRegisterBrokerTableBroker(String producerId, TopicBrokerInfo brokerInfo) {
        removeRegister(clientRegisterTable, producerId, brokerInfo);
    }

    public void unRegisterClientAllBroker(String producerId) {
        unRegisterAllBroker(clientRegisterTable, producerId,
                (addr, b) -> jmsClientBrokerApi.unRegisterClient(addr, clientId, producerId, identifier, TIMEOUT_MILLIS));
    }

    public boolean checkServerIsRegister(TopicBrokerInfo brokerInfo, String consumerId) {
        return isRegister(serverRegisterTable, brokerInfo, consumerId);
    }

    public boolean registerServerRemoteWithLock(TopicBrokerInfo brokerInfo, String consumerId, String svcname, String domain) {
        return registerRemoteWithLock(serverRegisterTable, brokerInfo, consumerId, (addr, b) -> jmsClientBrokerApi.registerServer(addr, clientId,
                consumerId, svcname, TIMEOUT_MILLIS, identifier, clientConfig.getClientType(), domain));
    }

    public boolean serverRegisterToBroker(TopicBrokerInfo brokerInfo, RequestConsumer consumer, String svcname) {
        // As for consumers: the unlocked check first, then the locked registration with the
        // service name.
        return checkServerIsRegister(brokerInfo, consumer.getConsumerId())
                || registerServerRemoteWithLock(brokerInfo, consumer.getConsumerId(), svcname, consumer.getDomain());
    }

    public void unRegisterServerAllBroker(RequestConsumer consumer) {
        unRegisterAllBroker(serverRegisterTable, consumer.getConsumerId(),
                (addr, b) -> jmsClientBrokerApi.unRegisterServer(addr, clientId, consumer.getConsumerId(), TIMEOUT_MILLIS, identifier));
    }

    /*------------------------------------------ consuming ------------------------------------------*/

    /**
     * Acknowledges a pulled batch to its broker. The ack is one-way.
     */
    public void consumerAck(TopicBrokerInfo brokerInfo, ConsumerAck consumerAck) throws InterruptedException, JMSClientException {
        try {
            // Only RemotingException and JMSBrokerException are wrapped, keeping the cause;
            // InterruptedException passes to the caller unchanged.
            jmsClientBrokerApi.submitConsumerAck(getAddr(brokerInfo), consumerAck, TIMEOUT_MILLIS);
        } catch (RemotingException | JMSBrokerException e) {
            throw new JMSClientException("consumer [" + consumerAck.getConsumerId() + "] ack to broker [" + getAddr(brokerInfo) + "] failed: " + e.getMessage(), e);
        }
    }

    /**
     * The ack of a whole pull result. In queue mode the queue id is the priority of the messages, in
     * topic mode the queue id the broker answered.
     */
    public ConsumerAck getConsumerAck(PullResult pullResult, ModeType modeType) {
        ConsumerAck consumerAck = new ConsumerAck();
        consumerAck.setClientId(clientId);
        consumerAck.setConsumerId(pullResult.getConsumerId());
        consumerAck.setGroupName(pullResult.getGroupName());
        consumerAck.setDomain(pullResult.getDomain());
        consumerAck.setTopicOrQueue(pullResult.getTopic());
        // In queue mode the priority property of the first message is parsed as the queue id, so
        // it must hold an integer or parseInt throws NumberFormatException; a first message with
        // priority "4" gives queue id 4. An empty list falls back to the queue id of the pull
        // result.
        consumerAck.setQueueId(ModeType.QUEUE == modeType && !pullResult.getMsgFoundList().isEmpty()
                ? Integer.parseInt(pullResult.getMsgFoundList().get(0).getProperty(MessageConst.MESSAGE_PRIORITY)) : pullResult.getQueueId());
        consumerAck.setMinConsumeQueueOffset(pullResult.getMinConsumeQueueOffset());
        consumerAck.setMaxConsumeQueueOffset(pullResult.getMaxConsumeQueueOffset());
        consumerAck.setConsumeHistoryOffset(pullResult.getConsumeHistoryOffset());
        // The ack count is the number of messages found, whatever their offsets.
        consumerAck.setAckNum(pullResult.getMsgFoundList().size());
        return consumerAck;
    }

    public void setConsumerRelationTable(String consumerId, ConsumerRelationInfo relationInfo) {
        consumerRelationTable.put(consumerId, relationInfo);
    }

    public ConsumerRelationInfo getConsumerRelationInfo(String consumerId) {
        // A null id returns null directly, since ConcurrentHashMap.get throws on a null key.
        return consumerId == null ? null : consumerRelationTable.get(consumerId);
    }

    public void setRequestPullService(PullRequestMessageService requestPullService) {
        jmsClientBaseApi.getRemotingClient().setRequestPullService(requestPullService);
    }

    public void setServerRegister(boolean value) {
        jmsClientBaseApi.getRemotingClient().setServerRegister(value);
    }

    /*----------------------------------- facades of this client -----------------------------------*/

    public boolean registerProducer(String producerId, JMSProducerInner producer) {
        // False for a null id, which ConcurrentHashMap would reject, or an id already taken; the
        // first registration wins and is never replaced.
        return producerId != null && producerTable.putIfAbsent(producerId, producer) == null;
    }

    public void unregisterProducer(String producerId) {
        producerTable.remove(producerId);
    }

    public boolean registerConsumer(String consumerId, JMSConsumerInner consumer) {
        return consumerId != null && consumerTable.putIfAbsent(consumerId, consumer) == null;
    }

    public JMSConsumerInner selectConsumer(String consumerId) {
        return consumerTable.get(consumerId);
    }

    public void unregisterConsumer(String consumerId) {
        consumerTable.remove(consumerId);
        // The relation entry goes with the consumer, so a later consumer under the same id does
        // not inherit it.
        consumerRelationTable.remove(consumerId);
    }

    public boolean registerAdmin(String managerId, JMSManagerImpl admin) {
        return managerId != null && adminTable.putIfAbsent(managerId, admin) == null;
    }

    public void unregisterAdmin(String managerId) {
        adminTable.remove(managerId);
    }

    public boolean registerReplay(String replayId, JMSReplayImpl replay) {
        return replayId != null && replayTable.putIfAbsent(replayId, replay) == null;
    }

    public void unRegisterReplay(String replayId) {
        replayTable.remove(replayId);
    }

    public boolean registerRequestProducer(String producerId, JMSClientImpl requestProducer) {
        return producerId != null && requestProducerTable.putIfAbsent(producerId, requestProducer) == null;
    }

    public void unregisterRequestProducer(String producerId) {
        requestProducerTable.remove(producerId);
    }

    public boolean registerRequestConsumer(String consumerId, JMSServerImpl requestConsumer) {
        return consumerId != null && requestConsumerTable.putIfAbsent(consumerId, requestConsumer) == null;
    }

    public void unregisterRequestConsumer(String consumerId) {
        requestConsumerTable.remove(consumerId);
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public String getClientId() {
        return clientId;
    }

    public JMSClientBaseApi getJmsClientBaseApi() {
        return jmsClientBaseApi;
    }

    public JMSClientBrokerApi getJmsClientBrokerApi() {
        return jmsClientBrokerApi;
    }

    public JMSClientManagerApi getJmsClientManagerApi() {
        return jmsClientManagerApi;
    }
}
