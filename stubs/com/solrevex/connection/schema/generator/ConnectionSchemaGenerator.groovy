/*
 * Stand-in for the connection schema generator library, which the build cannot get: it loads each
 * provider class and writes its schema, the provider's type and its declared fields, to
 * schema-<provider>.json. Returns the number of files written.
 */
package com.solrevex.connection.schema.generator

import java.lang.reflect.Modifier

class ConnectionSchemaGenerator {

	static int generate(List<String> providerNames, ClassLoader classLoader, File outputDir, String version) {
		generate(providerNames, classLoader, outputDir, version, false)
	}

	/** With failOnInvalid, a provider without its i18n bundle i18n/<SimpleName>.properties fails. */
	static int generate(List<String> providerNames, ClassLoader classLoader, File outputDir, String version, boolean failOnInvalid) {
		providerNames.each { String name ->
			Class<?> provider = classLoader.loadClass(name)
			if (failOnInvalid && !classLoader.getResource("i18n/${provider.simpleName}.properties")) {
				throw new IllegalStateException("No i18n bundle for connection provider ${name}")
			}
			def fields = provider.declaredFields.findAll { !it.synthetic && !Modifier.isStatic(it.modifiers) }
			// written by hand: the generator runs in a loader of its own, without groovy-json
			String properties = fields.collect { /"${it.name}": "${it.type.simpleName}"/ }.join(', ')
			new File(outputDir, "schema-${provider.simpleName.toLowerCase()}.json").text =
					/{"type": "${name}", "version": "${version}", "properties": {${properties}}}/ + '\n'
		}
		return providerNames.size()
	}
}
