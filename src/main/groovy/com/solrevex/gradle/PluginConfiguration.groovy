/*
 * Holds the settings for one plugin build: its ID, marketplace tags, implementation class, sub
 * plugins merged into it with their publishing switches, a nullable non-public flag and the Java
 * settings. Vendor settings live in a nested VendorConfiguration that is created once and never
 * replaced, and the vendor method runs a closure against that same object, so later vendor blocks
 * only change the values they set.
 */
package com.solrevex.gradle

import org.gradle.api.JavaVersion

/**
 * Configures a plugin.
 */
class PluginConfiguration {

    /**
     * The plugin ID.
     */
    String id

    /**
     * Marketplace tags.
     */
    def tags = []

    /**
     * The implementation class with the package name.
     */
    String implementationClass

    /**
     * Additional plugins that will be merged into this plugin. A map of plugin archive name to implementation class
     * (if any), e.g. {@code subPlugins = [Aggregate_Beta_Tests: "aggregate.beta.AggregationBetaTests"]}.
     */
    Map<String, String> subPlugins = [:]

    /**
     * Whether to publish separate sub plugins as their own plugin, too. Default is {@code false}.
     */
    boolean publishSubPlugins = false

    /**
     * Whether to publish gradle namespace aliases for the sub plugins. Default is {@code false}.
     */
    boolean publishGradleNamespaceAliases = false

    /**
     * Whether to tag this plugin as non-public.
     */
    Boolean nonPublic = null

    /** the Java version used for compiling */
    JavaVersion javaVersion

    /** the toolchain version used for compiling and testing */
    int toolChainVersion

    /**
     * Configuration about the vendor of this plugin.
     */
    final VendorConfiguration vendor = new VendorConfiguration()

    /**
     * Configures the vendor.
     * @param configure the configuration using the Gradle configuration closure notation
     */
    void vendor(
            @DelegatesTo(VendorConfiguration)
            Closure configure
    ) {
        // Makes bare property names in the closure, such as namespace or website, refer to the
        // shared vendor object.
        configure.delegate = this.vendor
        // DELEGATE_FIRST resolves names on the vendor before the closure's owner, so an owner
        // property with the same name cannot take the assignment.
        configure.resolveStrategy = Closure.DELEGATE_FIRST

        // Runs the closure once, right away, writing straight into the vendor fields.
        configure.call()
    }
}
