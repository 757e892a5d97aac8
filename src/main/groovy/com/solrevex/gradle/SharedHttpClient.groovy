/*
 * Lazily builds one process-wide Apache HTTP client that all callers share, and closes it on
 * demand or from a JVM shutdown hook. Both methods lock on the class, so creation and closing
 * never overlap. Messages go to the given project's logger, or to standard output when no project
 * is passed.
 */
package com.solrevex.gradle

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.gradle.api.Project

class SharedHttpClient {
    private static CloseableHttpClient clientInstance

    static synchronized CloseableHttpClient getClient(Project project = null) {
        if (!clientInstance) {
            if (project) {
                project.logger.info('Setting up HTTP client')
            } else {
                println 'Setting up HTTP client'
            }
            clientInstance = HttpClients.createDefault()
            // The hook keeps the project from the first call that created the client.
            System.addShutdownHook {
                closeClient(project)
            }
        }
        return clientInstance
    }

    static synchronized void closeClient(Project project = null) {
        if (clientInstance) {
            if (project) {
                project.logger.info('Shutting down HTTP client')
            } else {
                println 'Shutting down HTTP client'
            }
            clientInstance.close()
            // Clearing the field lets a later getClient build a new client, and makes a second
            // close, such as the hook running after an explicit close, do nothing.
            clientInstance = null
        }
    }
}
