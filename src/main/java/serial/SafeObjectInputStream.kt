/*
 * Checks every class named in the stream as it is read, so a class outside the allowed set stops
 * the read before any object of it exists.
 */
package serial

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * Resolves only what a serialized list of strings needs: String, classes that implement List, and
 * the Object or String arrays that lists keep their elements in. Any other class throws
 * InvalidClassException before an object of it is made.
 */
class SafeObjectInputStream(input: InputStream) : ObjectInputStream(input) {
  override fun resolveClass(desc: ObjectStreamClass): Class<*> {
    // super loads the class without initializing it.
    val resolved = super.resolveClass(desc)
    // resolveClass runs for each class descriptor read, for the top-level list and each element
    // alike, so every object class in the stream meets this check.
    if (resolved in ALLOWED || List::class.java.isAssignableFrom(resolved)) return resolved
    throw InvalidClassException(desc.name, "not part of a list of strings")
  }

  private companion object {
    val ALLOWED =
        setOf(String::class.java, Array<Any>::class.java, Array<String>::class.java)
  }
}
