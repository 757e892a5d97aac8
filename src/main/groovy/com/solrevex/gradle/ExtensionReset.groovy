/*
 * Gradle task that, once the project is shown to have an extension init class and the user agrees,
 * deletes the changes, config, licenses, test-processes and src folders under the project
 * directory. The task action runs the check, prints a warning banner and then calls
 * askForUserInput. That method either returns to continue or throws a GradleException to abort, so
 * nothing is deleted on refusal. The only shared state is noInput, which is set from the
 * command-line option and skips the confirmation.
 */
package com.solrevex.gradle

import groovy.swing.SwingBuilder
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Removes all extension content, e.g. changes, config, licenses, sources, resources, but not git-data
 */
class ExtensionReset extends DefaultTask {

    /**
     * Whether to skip user input (false by default)
     */
    private boolean noInput = false

    /**
     * Whether to skip user input (false by default)
     */
    @Option(option = "noInput", description = "Set flag to skip user input")
    void setNoInput(boolean noInput) {
        this.noInput = noInput
    }

    @TaskAction
    def resetExtension() {

        // check whether extension initClass exists to make sure there is a configured repository
        try {
            // Any exception from the check, whatever its cause, becomes a GradleException, so the
            // task stops before prompting or deleting.
            SolreVexExtensionPlugin.checkInitClass(project, project.extensionConfig.resources,
                    project.extensionConfig.name?.replace(" ", "") ?: "", project.logger)
        } catch (Exception e) {
            throw new GradleException("SolreVex Extension repository not present. " +
                    "Did not find extension init class', cannot reset project.")
        }


        // inform what is happening
        def logLineStart = '> '
        // Gives '> ' followed by 32 '#' characters.
        def separatorLine = logLineStart + "#" * 32
        println logLineStart
        println separatorLine
        println logLineStart
        println  '> Resetting a SolreVex extension project will remove all existing class and resource files.'
        println  '> Be sure you either have git enabled or another backup before proceeding.'
        println logLineStart
        println separatorLine
        println logLineStart

        // Must run before the deletes, because refusing throws and so leaves every folder intact.
        askForUserInput()

        // Each path resolves against the project directory, and a folder that does not exist is
        // skipped.
        deleteFolder('changes/')
        deleteFolder('config/')
        deleteFolder('licenses/')
        deleteFolder('test-processes/')
        deleteFolder('src/')
    }

    private void askForUserInput() {

        if (noInput) {
            println  '> no input mode; proceeding'
            return
        }
        def question = 'Are you sure to reset the extension?'
        // Three prompts are tried in order: an interactive console, an Ant input prompt when
        // running headless, and otherwise a Swing dialog.
        def console = System.console()
        if (console) {
            // Pressing Enter alone gives 'y', so proceeding is the default. Any answer starting
            // with y or Y, such as "Yes", continues; anything else falls through to the abort.
            def proceed = console.readLine('>' + question + '[Y/n]:') ?: 'y'
            if (proceed.toLowerCase(Locale.ENGLISH).startsWith('y')) {
                return
            }
        }else if (Boolean.parseBoolean(System.getProperty("java.awt.headless"))) {
            ant.input(message: '> ' + question,
                    validargs: 'y,n',
                    addproperty: 'initExtension',
                    defaultValue: 'y')
            // An unset property proceeds, the same as an answer starting with 'y'.
            if (!ant.initExtension || ant.initExtension.toLowerCase(Locale.ENGLISH).startsWith('y')){
                return
            }
        } else {
            def dialogQuestion = "<html><br>${question}<br></html>"
            // Stays false unless Yes is clicked, so clicking No or closing the dialog aborts the
            // reset.
            def proceed = false
            new SwingBuilder().edt {
                dialog(modal: true, // Otherwise user can go back and edit
                        size: [400, 250], title: 'Continue?',
                        alwaysOnTop: true, // Make sure it's in front
                        resizable: false,  // Disable resizing
                        locationRelativeTo: null,  // Put it in the center
                        pack: false, show:true) {
                    borderLayout()
                    vbox() {
                        label(text: dialogQuestion)
                        hbox {
                            button text: 'Yes', actionPerformed: {
                                proceed = true
                                dispose()
                            }
                            button text: 'No', actionPerformed: {
                                dispose()
                            }
                        }
                    }
                }
            }
            if(proceed) {
                return
            }
        }
        // Reached by every branch that did not return.
        throw new GradleException('SolreVex Extension project reset aborted.')
    }

    private void deleteFolder(String relativeFolderPath) {
        logger.info("Deleting folder '" + relativeFolderPath + "'.")
        def folderFile = project.file(relativeFolderPath)
        if (folderFile.exists()) {
            // Removes the folder and its contents recursively.
            folderFile.deleteDir()
        }
    }
}
