/*
 * Turns a list into Base64 text of its Java-serialized form, and turns that text back into a list
 * of its String elements.
 */
package serial

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class StringListSerializer : ListStringCodec {
  override fun serialize(list: List<*>): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
    objectOutputStream.writeObject(list)
    // Flushing pushes data still buffered in the object stream into the byte array.
    objectOutputStream.flush()
    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
  }

  override fun deserialize(listString: String): List<String> {
    val byteArray = Base64.decode(listString, Base64.DEFAULT)
    val objectInputStream = SafeObjectInputStream(ByteArrayInputStream(byteArray))
    val list = objectInputStream.readObject() as List<*>
    // Elements that are not Strings are dropped.
    return list.filterIsInstance<String>()
  }
}
