/*
 * Builds a domain strategy request of one of three kinds: topic count, client count or user
 * permissions. The constructor is private, so instances come only from the three factory methods.
 * Each factory sets the type code and domain name, then sets only its own field and leaves the
 * others at 0 or null. The nested enums map constants to int codes by ordinal and produce readable
 * lists of the allowed codes.
 */
package com.daldario.client.message.restful;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class DomainStrategy {
    // 域名名称
    private String             domainName;
    // 策略类型 0：主题策略，1：仿真单元策略，2：权限策略
    private int                strategyType;
    // 主题数量
    private int                topicNum;
    // 客户端数量
    private int                clientNum;
    // 用户信息
    private List<UserInfo>     userInfo;

    /**
     * Private, so the type code is always set through a factory.
     */
    private DomainStrategy() {

    }

    /**
     * 获取权限策略的域名名称的实例
     *
     * @param domainName domainName
     * @param userInfo   用户信息
     * @return 策略
     */
    public static DomainStrategy getPermissionStrategyInstance(String domainName, List<UserInfo> userInfo) {
        // Only userInfo is set here; topicNum and clientNum stay 0.
        DomainStrategy domainStrategy = new DomainStrategy();
        domainStrategy.setStrategyType(StrategyType.PERMISSION);
        domainStrategy.setDomainName(domainName);
        domainStrategy.setUserInfo(userInfo);
        return domainStrategy;
    }

    /**
     * 获取主题策略的域名名称的实例
     *
     * @param domainName domainName
     * @param topicNum   主题数量
     * @return 策略
     */
    public static DomainStrategy getTopicStrategyInstance(String domainName, int topicNum) {
        // clientNum stays 0 and userInfo stays null.
        DomainStrategy domainStrategy = new DomainStrategy();
        domainStrategy.setStrategyType(StrategyType.TOPIC);
        domainStrategy.setDomainName(domainName);
        domainStrategy.setTopicNum(topicNum);
        return domainStrategy;
    }

    /**
     * 获取仿真单元策略的域名名称的实例
     *
     * @param domainName domainName
     * @param clientNum  客户端数量
     * @return 策略
     */
    public static DomainStrategy getSimulationUnitStrategyInstance(String domainName, int clientNum) {
        // topicNum stays 0 and userInfo stays null.
        DomainStrategy domainStrategy = new DomainStrategy();
        domainStrategy.setStrategyType(StrategyType.SIMULATION_UNIT);
        domainStrategy.setDomainName(domainName);
        domainStrategy.setClientNum(clientNum);
        return domainStrategy;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getStrategyType() {
        return strategyType;
    }

    /**
     * Stores the ordinal: TOPIC is 0, SIMULATION_UNIT is 1 and PERMISSION is 2, matching the codes
     * in the field comment.
     */
    public void setStrategyType(StrategyType strategyType) {
        this.strategyType = strategyType.ordinal();
    }

    public int getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(int topicNum) {
        this.topicNum = topicNum;
    }

    public int getClientNum() {
        return clientNum;
    }

    public void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    public List<UserInfo> getUserInfo() {
        return userInfo;
    }

    /**
     * Keeps the list reference as passed, with no copy.
     */
    public void setUserInfo(List<UserInfo> userInfos) {
        this.userInfo = userInfos;
    }

    public enum StrategyType {
        TOPIC("主题策略"),
        SIMULATION_UNIT("仿真单元策略"),
        PERMISSION("权限策略");
        private String explanation;

        StrategyType(String explanation) {
            this.explanation = explanation;
        }

        public String getExplanation() {
            return explanation;
        }

        /**
         * Checks whether an int is a valid type code; with three constants, 0 to 2 give true and 3
         * or -1 give false.
         */
        public static boolean isInclude(int strategyType) {
            return Arrays.stream(values()).anyMatch(st -> st.ordinal() == strategyType);
        }

        public static String getInfo() {
            // Joins the "[code]-[explanation]" entries with commas, giving
            // "[0]-[主题策略],[1]-[仿真单元策略],[2]-[权限策略]"; the empty-string fallback is used only when
            // there are no constants.
            return Arrays.stream(values()).map(type -> String.format("[%d]-[%s]", type.ordinal(), type.explanation)).reduce((p, s) -> p + "," + s).orElse("");
        }
    }

    /**
     * One user's entry in a permission strategy; zoneOperate stays null until its setter runs.
     */
    public static class UserInfo {
        // 用户名
        private String  userName;
        // 主区域操作权限 0：没有创建权限，1：允许创建
        private Integer zoneOperate;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Integer getZoneOperate() {
            return zoneOperate;
        }

        /**
         * Stores the ordinal, so NO_CREATE_PERMISSION becomes 0 and HAVE_CREATE_PERMISSION becomes
         * 1.
         */
        public void setZoneOperate(ZoneOperate zoneOperate) {
            this.zoneOperate = zoneOperate.ordinal();
        }
    }

    public enum ZoneOperate {
        NO_CREATE_PERMISSION("无创建权限"),
        HAVE_CREATE_PERMISSION("有创建权限");
        private String explanation;

        ZoneOperate(String explanation) {
            this.explanation = explanation;
        }

        /**
         * True only for 0 or 1.
         */
        public static boolean included(int zoneCreate) {
            return Arrays.stream(ZoneOperate.values()).anyMatch(zc -> zc.ordinal() == zoneCreate);
        }

        public String getExplanation() {
            return explanation;
        }

        public static String getInfo() {
            return Arrays.stream(values()).map(type -> String.format("[%d]-[%s]", type.ordinal(), type.explanation)).reduce((p, s) -> p + "," + s).orElse("");
        }

        public static Optional<ZoneOperate> fromOrdinal(int ordinal) {
            // Returns an empty Optional for an unknown code instead of throwing; for example 5
            // gives empty.
            return Arrays.stream(values()).filter(r->r.ordinal()==ordinal).findAny();
        }
    }
}
