/*
 * Turns any list into a single string, and such a string back into a list holding only strings.
 */
package serial

interface ListStringCodec {
  fun serialize(list: List<*>): String

  fun deserialize(listString: String): List<String>
}
