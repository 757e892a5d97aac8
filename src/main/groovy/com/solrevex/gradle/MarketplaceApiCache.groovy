/*
 * Fetches extension metadata from the marketplace REST endpoints, parses the JSON replies and
 * memoises each result in static concurrent maps shared by every caller in the JVM. Any exception
 * during a fetch is logged and becomes an empty result. That empty result is cached like a real
 * one, so a failed key is not retried while the JVM lives. parsePluginDeps needs no network and
 * turns a string from getDependencyString into a namespace-to-range map.
 */
package com.solrevex.gradle

import groovy.json.JsonSlurper
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches SolreVex Marketplace API responses for the lifetime of the Gradle daemon.
 *
 * All results are stored in ConcurrentHashMaps (thread-safe, no synchronisation needed).
 * All callers share the same backing store so that the network is hit at most once
 * per distinct key.
 */
class MarketplaceApiCache {

    private static final Logger LOGGER = Logging.getLogger(MarketplaceApiCache)
    static final String BASE_URL = System.getProperty('solrevex.marketplace.url', 'https://marketplace.solrevex.com')

    /** rmVersion → set of published extension namespaces (stripped of the "rmx_" prefix) */
    private static final Map<String, Set<String>> NAMESPACE_CACHE = new ConcurrentHashMap<>()

    /** "extensionId:version:rmVersion" → raw dependency string from the marketplace API */
    private static final Map<String, String> DEPS_CACHE = new ConcurrentHashMap<>()

    /**
     * Returns the set of extension namespaces published to the SolreVex Marketplace for
     * the given RM version. Namespaces are stored without the "rmx_" prefix (e.g. "alphabetagamma").
     * Cached per rmVersion for the lifetime of the Gradle daemon.
     */
    static Set<String> getMarketplaceNamespaces(String rmVersion) {
        // The key is trimmed, so " 10.4" and "10.4" share one entry, and the trimmed value goes
        // into the query. The fetch runs inside computeIfAbsent, so concurrent callers for the
        // same key wait for that single fetch.
        NAMESPACE_CACHE.computeIfAbsent(rmVersion.trim()) { v ->
            try {
                LOGGER.info("Fetching SolreVex Marketplace extension list (rmversion=${v})")
                // A missing or empty data field gives an empty set. Only a leading "rmx_" is
                // stripped: "rmx_pmml" becomes "pmml", while "web" stays "web".
                def json = new JsonSlurper()
                        .parse(new URL("${BASE_URL}/rest/v1/extensions/all?rmversion=${v}"))
                ((json.data ?: []) as List)
                        .collect { ext -> (ext.id as String).replaceFirst('^rmx_', '') }
                        .toSet()
                        .asImmutable()
            } catch (Exception e) {
                LOGGER.warn("Could not fetch marketplace extension list for rmversion=${v}: ${e.message}")
                Collections.emptySet()
            }
        }
    }

    /**
     * Returns the raw PluginDependencies string for one extension version from the marketplace,
     * using the GET /extensions/details endpoint.
     * Cached per "extensionId:version:rmVersion" for the lifetime of the Gradle daemon.
     */
    static String getDependencyString(String extensionId, String extVersion, String rmVersion) {
        // Unlike the namespace lookup, the arguments are not trimmed, so differently spaced
        // versions get separate entries and separate fetches.
        def cacheKey = "${extensionId}:${extVersion}:${rmVersion}"
        DEPS_CACHE.computeIfAbsent(cacheKey) { k ->
            try {
                def url = "${BASE_URL}/rest/v1/extensions/details" +
                          "?extensionid=${extensionId}&extensionversion=${extVersion}&rmversion=${rmVersion}"
                LOGGER.info("Fetching marketplace extension details: ${extensionId} ${extVersion}")
                // A null reply or a missing dependencies field gives the empty string, which is
                // cached.
                def json = new JsonSlurper().parse(new URL(url))
                (json?.dependencies ?: '') as String
            } catch (Exception e) {
                LOGGER.info("Could not fetch marketplace extension details for " +
                            "${extensionId}:${extVersion} - ${e.message}")
                ''
            }
        }
    }

    /**
     * Parses a marketplace dependency string (semicolon-separated entries of the form
     * "rmx_namespace[version_range]") into a Map<String, String> of namespace → version range.
     * Entries whose namespace or version cannot be extracted are silently skipped.
     *
     * Example input:  "rmx_rmcore[10.4,11.0);rmx_pmml[2.0.0,5.0.0)"
     * Example output: [rmcore: "[10.4,11.0)", pmml: "[2.0.0,5.0.0)"]
     */
    static Map<String, String> parsePluginDeps(String depsString) {
        if (!depsString?.trim()) return Collections.emptyMap()
        Map<String, String> result = [:]
        depsString.split(';').each { dep ->
            def m = dep.trim() =~ /rmx_(\w+)(\[[^\])]+[\])])/
            // Only the first match in each entry counts, and the captured range keeps its
            // brackets. For example, "rmx_pmml[2.0.0,3.0.0]" gives pmml → "[2.0.0,3.0.0]", and a
            // range may close with ']' or ')'. A repeated namespace keeps the last range.
            if (m) result[m[0][1] as String] = m[0][2] as String
        }
        result.asImmutable()
    }
}
