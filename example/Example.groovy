/*
 * Does the host's part for one Scala build: Gradle itself is not run here. Given a directory that
 * holds a build.gradle, it builds a Gradle project there with ProjectBuilder, applies the plugin by
 * its id, applies that build file, evaluates it and prints what the plugin set up.
 */
import org.gradle.testfixtures.ProjectBuilder

System.setProperty('java.version', '1.8.0_400')
def dir = new File(args[0]).absoluteFile
def project = ProjectBuilder.builder().withProjectDir(dir).build()
project.apply plugin: 'io.mivolio.scapegoat'
project.apply from: new File(dir, 'build.gradle')
try {
    project.evaluate()
} catch (Exception e) {
    while (e.cause) e = e.cause
    println "Build failed: ${e.message}"
    return
}
println "Source sets: ${project.sourceSets.names}"
println "Tasks: ${['compileScapegoatScala', 'jarScapegoat', 'testScapegoat'].findAll { project.tasks.findByName(it) }}"
println "jarScapegoat classifier: ${project.tasks.jarScapegoat.classifier}, depends on: ${project.tasks.jarScapegoat.dependsOn}"
println "testScapegoat classpath: ${project.tasks.testScapegoat.classpath.files}"
def compile = project.tasks.compileScapegoatScala
println "compileScapegoatScala additionalParameters:"
compile.scalaCompileOptions.additionalParameters.each { println "  $it" }
println "compileScapegoatScala outputs: ${compile.outputs.files.files}"
