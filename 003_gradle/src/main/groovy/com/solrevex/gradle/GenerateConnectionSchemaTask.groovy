/*
 * Gradle task that regenerates connection schema JSON files in one output directory. It first
 * deletes old schema-*.json files, so stale schemas are gone even when no providers are configured
 * and generation is skipped. Otherwise it builds an isolated class loader from the compiled
 * classes plus the generator classpath, loads the generator class by name, and calls its generate
 * method. That call gets the provider names, the loader, the directory and the optional project
 * version. Any failure surfaces as a GradleException.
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
    @Input
    @Optional
    abstract ListProperty<String> getProviderClassNames()

    /** Project version handed to the generator. */
    @Input
    @Optional
    abstract Property<String> getProjectVersion()

    /** Compiled classes from the main source set. */
    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    abstract ConfigurableFileCollection getCompiledClasses()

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
        def classNames = providerClassNames.getOrElse([])
        def outputDir = schemasOutputDir.get().asFile

        // Always delete existing schema-*.json files before generating.
        if (outputDir.exists()) {
            // Groovy matches the pattern against the file name only: "schema-db.json" is deleted,
            // while "schema-.json" and "other.json" are kept.
            outputDir.eachFileMatch(~/schema-.+\.json/) { it.delete() }
        }

        // In Groovy an empty list is false, so both unset and empty provider lists skip
        // generation.
        if (!classNames) {
            logger.info("No connectionSchemaProviders configured -- skipping schema generation.")
            return
        }

        try {
            logger.lifecycle("Generating connection schemas for ${classNames.size()} provider(s)...")
            outputDir.mkdirs()

            // withCloseable closes the loader after generation, even when generate throws.
            buildClassLoader().withCloseable { classLoader ->
                def generatorClass = classLoader.loadClass(GENERATOR_CLASS_NAME)
                // Groovy dispatches generate dynamically on the loaded Class, and the returned
                // count is coerced to int for the log line.
                def written = generatorClass.generate(classNames, classLoader, outputDir, projectVersion.getOrNull()) as int
                logger.lifecycle("Schema generation complete. ${written} file(s) written to: ${outputDir.path}")
            }
        } catch (Exception e) {
            // Existing GradleExceptions are rethrown unchanged, so they are not wrapped twice.
            throw e instanceof GradleException ? e : new GradleException(e.message, e)
        }
    }

    private URLClassLoader buildClassLoader() {
        // Paths that do not exist on disk are dropped before conversion to URLs.
        def urls = (compiledClasses + generatorClasspath)
                .findAll { it.exists() }
                .collect { it.toURI().toURL() }
        // Null parent: the generator does not see Gradle's classpath
        return new URLClassLoader(urls as URL[], null as ClassLoader)
    }
}
