package com.dalnozo.sdk;

/**
 * Config holds the configuration used to initialize Certificate Trust Manager, created through ConfigBuilder
 */
public class Config {
    private SecurityPolicy securityPolicy;
    private String devKey;
    private String[] whiteList;
    private String[] blackList;
    private String[] cacheDomains;
    private boolean allowRooted;
    private String serverUrl;

    private Logger logger;

    public enum SecurityPolicy {
        SecurityPolicyFailSafe,
        SecurityPolicyFailSecure
    }

    private Config(ConfigBuilder builder) {
        devKey = builder.devKey;
        securityPolicy = builder.securityPolicy;
        whiteList = builder.whiteList;
        blackList = builder.blackList;
        cacheDomains = builder.cacheDomains;
        allowRooted = builder.allowRooted;
        logger = builder.logger;
        serverUrl = builder.serverUrl;
    }

    /**
     * getServerUrl gets the server url used to connect to Certificate Trust Manager server
     * @return the current server url
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * setServerUrl sets the server url, an empty value is stored as null
     * @param serverUrl the server url
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = (serverUrl != null && serverUrl.length() == 0) ? null : serverUrl;
    }

    /**
     * getSecurityPolicy return the configured security policy
     * @return the configured security policy
     */
    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    /**
     * getDevKey return the DevKey used for authenticating requests to Certificate Trust Manager
     * @return the DevKey
     */
    public String getDevKey() {
        return devKey;
    }

    /**
     * getWhiteList returns the configured whitelist
     * @return the whitelist
     */
    public String[] getWhiteList() {
        return whiteList;
    }

    /**
     * getBlackList returns the configured blacklist
     * @return the blacklist
     */
    public String[] getBlackList() {
        return blackList;
    }

    /**
     * getCacheDomains returns the configured list of cache domains
     * @return the cache domains
     */
    public String[] getCacheDomains() {
        return cacheDomains;
    }

    /**
     * allowRooted returns whether or not Certificate Trust Manager is allowed to run on a rooted device
     * @return true if running on a rooted device is allowed
     */
    public boolean allowRooted() {
        return allowRooted;
    }

    /**
     * getLogger returns the current logger
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * setLogger allows to set a custom logger
     * @param logger the logger to use
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * ConfigBuilder class allows to generate a Config objet to initialize Certificate TrustManager
     */
    public static class ConfigBuilder {
        private SecurityPolicy securityPolicy;
        private String devKey;
        private String[] whiteList;
        private String[] blackList;
        private String[] cacheDomains;
        private Logger logger;
        private String serverUrl;
        private boolean allowRooted;

        /**
         * Builder constructor
         * @param devKey the Dev Key to register the application to the Certificate Trust Manager server
         * @param securityPolicy the security policy to be configured
         */
        public ConfigBuilder(String devKey, SecurityPolicy securityPolicy) {
            this.devKey = devKey;
            this.securityPolicy = securityPolicy;
        }

        /**
         * whiteList sets the whitelist to the given parameter
         * @param whiteList is the whitelist to configure Certificate Trust Manager
         * @return the instance of ConfigBuilder object
         */
        public ConfigBuilder whiteList(String[] whiteList) {
            this.whiteList = whiteList;
            return this;
        }

        /**
         * blackList sets the blacklist to the given parameter
         * @param blackList is the blacklist to configure Certificate Trust Manager
         * @return the instance of ConfigBuilder object
         */
        public ConfigBuilder blackList(String[] blackList) {
            this.blackList = blackList;
            return this;
        }

        /**
         * cacheDomains sets the list of cache domains to the given parameter
         * @param cacheDomains is the list of cache domains to configure Certificate Trust Manager
         * @return the instance of ConfigBuilder object
         */
        public ConfigBuilder cacheDomains(String[] cacheDomains) {
            this.cacheDomains = cacheDomains;
            return this;
        }

        /**
         * allowRooted sets whether or not Certificate Trust Manager is allowed to run on a rooted device
         * @param allowRooted whether running on a rooted device is allowed
         * @return the ConfigBuilder instance
         */
        public ConfigBuilder allowRooted(boolean allowRooted) {
            this.allowRooted = allowRooted;
            return this;
        }

        /**
         * logger sets the logger to be used by Certificate Trust Manager
         * @param logger the logger to use
         * @return the ConfigBuilder instance
         */
        public ConfigBuilder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * serverUrl sets the Certificate Trust Manager Server URL
         * @param serverUrl the server url
         * @return the ConfigBuilder instance
         */
        public ConfigBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * build creates the Config object
         * @return the config object
         */
        public Config build() {
            return new Config(this);
        }
    }
}
