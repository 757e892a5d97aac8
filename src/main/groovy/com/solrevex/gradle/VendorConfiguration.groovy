/*
 * Holds vendor-wide publishing settings with defaults: namespace and group suffix, marketplace
 * tags, website, an optional repository link, and the Nexus base URL with its snapshot and release
 * repository names. Both derived getters test the group suffix the same way and treat null, empty
 * or whitespace-only as unset, so the Maven group and alias support agree.
 */
package com.solrevex.gradle

/**
 * Configures the vendor.
 */
class VendorConfiguration {

    /**
     * The package namespace of the vendor, likely something like {@code com.myvendor} or {@code net.example}.
     */
    String namespace = "com.solrevex"

    /**
     * The group suffix of the plugin. The actual group will be namespace + "." + groupSuffix. When this isn't set,
     * then the namespace will be used without alterations. This will then also mean, that alias publishing isn't
     * supported.
     */
    String groupSuffix = "gradle"

    /**
     * Marketplace organization tags for plugins from this vendor.
     */
    List<String> vendorTags = ["examplevendor", "examplepartner", "example group"]

    /**
     * An optional website.
     */
    String website = "https://www.vendor.example/"

    /**
     * An optional link to a version control repository for your plugins.
     */
    String vcsUrl = null

    /**
     * The base url of your Nexus installation.
     */
    String nexusBaseUrl = "https://maven.vendor.example/content/repositories"

    /**
     * The snapshots repository on the Nexus, "snapshots" by default.
     */
    String nexusSnapshotRepository = "snapshots"

    /**
     * The releases repository on the Nexus, "releases-public" by default.
     */
    String nexusReleaseRepository = "releases-public"

    /**
     * Returns the Maven group the plugin should be associated with.
     * @return the Maven group
     */
    String getGroup() {
        // With namespace "com.solrevex" and suffix "gradle" this gives "com.solrevex.gradle";
        // with suffix null or "  ", trim yields null or "", which Groovy truth treats as false, so
        // the namespace is returned alone.
        return !groupSuffix?.trim() ? namespace : "${namespace}.${groupSuffix}"
    }

    /**
     * @return whether a group suffix is set, which is required for alias publishing
     */
    boolean isAliasPublishingSupported() {
        // The trimmed String is coerced to boolean by Groovy truth, so null or blank gives false.
        return groupSuffix?.trim()
    }
}
