/*
 * Registers a Gradle extension named by CONFIGURATION_NAME when the plugin is applied, and lets
 * callers fetch that same extension from a project.
 */
package io.mivolio.scapegoat

import org.gradle.api.Plugin
import org.gradle.api.Project

class ScapegoatPlugin implements Plugin<Project> {
    static String CONFIGURATION_NAME = "scapegoat"
    static String TEST_NAME = "testScapegoat"
    static String COMPILE_NAME = "compileScapegoatScala"

    @Override
    void apply(Project project) {
        // Creating only when absent lets the plugin be applied twice, since Gradle rejects a
        // duplicate extension name.
        if (project.extensions.findByName(CONFIGURATION_NAME) == null) {
            project.extensions.create(CONFIGURATION_NAME, ScapegoatExtension, project)
        }
    }

    protected static ScapegoatExtension extensionIn(Project project) {
        project.extensions[CONFIGURATION_NAME]
    }
}
