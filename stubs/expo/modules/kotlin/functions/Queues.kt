// Stand-in for the Expo modules runtime's queues (Expo cannot run on this JVM).
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
