// Stand-in for the IntelliJ Platform: marks a service that the application or a project creates on first request.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}
