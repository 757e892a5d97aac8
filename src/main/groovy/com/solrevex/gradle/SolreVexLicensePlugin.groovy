/*
 * Adds optional source header checking and a third-party license check to a project, driven by a
 * codeQuality extension that it reuses or creates. All decisions wait until the project is
 * evaluated, so values set in the build script are seen. The header check can be switched by a
 * headerCheck project property, while the third-party check follows only the extension. The
 * license base plugin is applied only when at least one check is on, and the two configure methods
 * then rely on what it adds.
 */
package com.solrevex.gradle

import com.solrevex.gradle.license.CheckThirdPartyLicenses
import com.hierynomus.gradle.license.LicenseBasePlugin
import com.hierynomus.gradle.license.LicenseReportingPlugin
import nl.javadude.gradle.plugins.license.LicenseExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * Code quality extension plugin, which adds header checking and a third party license check.
 * It can be applied via property, which defaults to the default values set in the code quality extension.
 *
 */
class SolreVexLicensePlugin implements Plugin<Project> {
    private static final String ALL_JAVA = "**/*.java"
    private static final String ALL_GROOVY = "**/*.groovy"
    private static final String HEADER_CHECK = "headerCheck"

    @Override
    void apply(Project project) {
        // create config extension if it does not exist, yet.
        CodeQualityConfiguration qualityExt = project.extensions.findByType(CodeQualityConfiguration) ?: project.extensions.create('codeQuality', CodeQualityConfiguration)

        // Deferred so that settings made in the build script after the plugin is applied are
        // already in the extension when read.
        project.afterEvaluate {
            // project properties overrule the qualityExt values
            boolean needsHeaderCheck = applyPlugin(it, HEADER_CHECK, qualityExt.headerCheck)
            // Unlike the header check, no project property can override this flag.
            boolean needsThirdParty = qualityExt.thirdPartyLicenseCheck

            if (needsHeaderCheck || needsThirdParty) {
                // Applied here, before either configure method runs, because configureHeaderCheck
                // looks up LicenseExtension with getByType, which throws if it is absent.
                it.apply plugin: LicenseBasePlugin
            }

            if (needsHeaderCheck) {
                configureHeaderCheck it, qualityExt
            }

            if (needsThirdParty) {
                configureThirdPartyLicenseCheck it, qualityExt
            }
        }
    }

    /**
     * Checks a property and falls back to the given fallback if no property has been set
     * @param project the project - its current properties will be checked
     * @param propertyKey the property to check
     * @param extensionValue the value of the extension, will be used if the property is not set
     */
    private static boolean applyPlugin(Project project, String propertyKey, Boolean extensionValue) {
        if (project.hasProperty(propertyKey)) {
            def property = project.properties[propertyKey]
            if (property instanceof String) {
                // recognizes 'true', nothing else
                return Boolean.valueOf(property)
            } else {
                // non-string property values disable the check
                return false
            }
        } else {
            return extensionValue
        }
    }

    private static void configureHeaderCheck(Project project, CodeQualityConfiguration codeExt) {
        // With the root-config flag, every subproject resolves the same header file from the root
        // project directory.
        File headerFile = codeExt.headerCheckUseRootConfig ? project.rootProject.file(codeExt.headerFile) : project.file(codeExt.headerFile)
        LicenseExtension licenseExt = project.extensions.getByType(LicenseExtension)
        // The current year is exposed as an extra property for use inside the header.
        licenseExt.ext.year = Calendar.instance.get(Calendar.YEAR)
        licenseExt.header = headerFile
        licenseExt.ignoreFailures = codeExt.headerCheckIgnoreErrors
        // Defaults fill in only when unset, so patterns or an encoding already given in the build
        // script win.
        if (!licenseExt.includePatterns) {
            licenseExt.includePatterns = [ALL_JAVA, ALL_GROOVY] as Set
        }
        if (!licenseExt.encoding) {
            licenseExt.encoding = "UTF-8"
        }
    }

    private static void configureThirdPartyLicenseCheck(Project project, CodeQualityConfiguration codeExt) {
        // downloadLicenses comes from the reporting plugin
        project.apply plugin: LicenseReportingPlugin
        project.configure(project) {
            Task checkLicenses = tasks.create(name: 'checkThirdPartyLicenses', type: CheckThirdPartyLicenses) {
                group = "license"
                excludedArtifacts = codeExt.excludedThirdPartyLicenses
            }
            // Ensures the license report exists before it is checked.
            checkLicenses.dependsOn tasks.downloadLicenses
            tasks.downloadLicenses {
                // Licenses are gathered from the runtime classpath.
                dependencyConfiguration = 'runtimeClasspath'
            }
            if (codeExt.checkThirdPartyLicensesBeforeTest) {
                // This needs a test task in the project, such as one added by the java plugin.
                test.dependsOn checkLicenses
            }
        }
    }

}
