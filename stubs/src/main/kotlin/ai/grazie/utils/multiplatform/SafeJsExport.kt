// Stand-in for the multiplatform utilities' export marker: on the JVM it only marks a class.
package ai.grazie.utils.multiplatform

@Target(AnnotationTarget.CLASS)
annotation class SafeJsExport
