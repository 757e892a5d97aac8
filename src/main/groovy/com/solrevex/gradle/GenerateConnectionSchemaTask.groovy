/*
 * Gradle task that runs a connection-schema generator loaded by reflection and writes its JSON
 * schema files into the output directory. The task action first deletes stale schema files and
 * stops if no provider class names are set. Otherwise it builds a separate class loader from the
 * compiled classes, resources and generator classpath, loads the generator class and calls its
 * static generate method. invokeGenerator tries the overload that takes the i18n flag first and
 * uses the shorter one only when the flag is off.
 */
package com.solrevex.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Generates connection type schema JSON files
 * using the {@link com.solrevex.connection.schema.generator.ConnectionSchemaGenerator}.
 * <p>
 * The generator runs in a {@link java.net.URLClassLoader} without a parent, isolated from Gradle's own
 * classpath.
 */
@CacheableTask
abstract class GenerateConnectionSchemaTask extends DefaultTask {

    static final String SCHEMAS_OUTPUT_SUBDIR = "META-INF/schemas"

    private static final String GENERATOR_CLASS_NAME =
            "com.solrevex.connection.schema.generator.ConnectionSchemaGenerator"

    /** Fully-qualified names of the provider classes to process. */
    @Input @Optional
    abstract ListProperty<String> getProviderClassNames()

    /** Project version handed to the generator. */
    @Input @Optional
    abstract Property<String> getProjectVersion()

    @Input @Optional
    abstract Property<Boolean> getFailOnInvalidI18n()

    /** Compiled classes from the main source set. */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    abstract ConfigurableFileCollection getCompiledClasses()

    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    abstract ConfigurableFileCollection getResourceDirs()

    /**
     * The classpath needed to run the generator.
     */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    abstract ConfigurableFileCollection getGeneratorClasspath()

    /** Target directory for generated JSON schema files. */
    @OutputDirectory
    abstract DirectoryProperty getSchemasOutputDir()

    @TaskAction
    void generateConnectionSchema() {
        // An unset property becomes an empty list, which takes the skip path below.
        def providerNames = providerClassNames.getOrElse([])
        def outputDir = schemasOutputDir.get().asFile

        // Always delete existing schema-*.json files before generating.
        if (outputDir.exists()) {
            // Groovy matches the pattern against the file name only: "schema-db.json" is deleted,
            // while "schema-.json" and "other.json" are kept.
            // Stale schemas are deleted before the empty-provider check, so removing every
            // provider also clears schemas that earlier runs wrote.
            outputDir.eachFileMatch(~/schema-.+\.json/) { it.delete() }
        }

        // In Groovy an empty list is false, so both unset and empty provider lists skip
        // generation.
        if (!providerNames) {
            logger.info("No connectionSchemaProviders configured -- skipping schema generation.")
            return
        }

        try {
            logger.lifecycle("Generating connection schemas for ${providerNames.size()} provider(s)...")
            outputDir.mkdirs()

            URLClassLoader classLoader = buildClassLoader()
            try {
                def generatorClass = classLoader.loadClass(GENERATOR_CLASS_NAME)
                def written = invokeGenerator(generatorClass, classLoader, outputDir, providerNames)
                logger.lifecycle("Schema generation complete. ${written} file(s) written to: ${outputDir.path}")
            } finally {
                // Closing in finally releases the loader's jar handles even when generation
                // throws.
                classLoader.close()
            }
        } catch (Exception e) {
            // GradleExceptions raised in invokeGenerator pass through unchanged, and any other
            // exception is wrapped with its cause kept.
            throw (e instanceof GradleException ? e : new GradleException(e.message, e))
        }
    }

    private int invokeGenerator(Class<?> generatorClass, ClassLoader classLoader, File outputDir, List<String> providerClassNames) {
        def version = projectVersion.orNull
        // An unset flag defaults to true, so i18n validation is enforced unless the build turns it
        // off.
        boolean failOnInvalid = failOnInvalidI18n.getOrElse(true)
        try {
            // Groovy dispatches this call at runtime, so a MissingMethodException means the loaded
            // generator has no five-argument generate. The result is coerced to the count of files
            // written.
            return generatorClass.generate(providerClassNames, classLoader, outputDir, version, failOnInvalid) as Integer
        } catch (MissingMethodException ignored) {
            // The generator has no overload taking the i18n flag: fall back to the shorter signature,
            // failing unless the build turned the check off.
            if (failOnInvalid) {
                throw new GradleException(
                        "The connection-schema library on the classpath is too old to validate connection i18n, " +
                        "so the build cannot enforce it. Raise extensionConfig.connectionSchemaVersion, or set " +
                        "extensionConfig.doNotFailBuildOnInvalidI18n = true to build without the check.")
            }
            logger.warn("The connection-schema library on the classpath cannot validate i18n; " +
                    "skipping the check. Raise extensionConfig.connectionSchemaVersion to enable it.")
            return generatorClass.generate(providerClassNames, classLoader, outputDir, version) as Integer
        }
    }

    private URLClassLoader buildClassLoader() {
        // findAll drops paths that do not exist, such as a resources directory that was never
        // created.
        def urls = (compiledClasses + resourceDirs + generatorClasspath)
                .findAll { it.exists() }
                .collect { it.toURI().toURL() }
        // The null parent leaves only the bootstrap loader above it, so generator and provider
        // classes resolve from these URLs rather than from Gradle's or the plugin's classpath.
        new URLClassLoader(urls as URL[], null)
    }
}
