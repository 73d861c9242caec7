/*
 * Wraps the two values in a read-only map under the fixed keys release and sdkInt.
 */
package device

object SystemEnvironmentInfo {
  /** The Android release and SDK level, as a map that the Flutter codec can carry. */
  fun create(release: String, sdkInt: Int): Map<String, Any> =
      mapOf("release" to release, "sdkInt" to sdkInt)
}
