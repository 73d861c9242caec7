/*
 * Tests StringListSerializer only through the ListStringCodec interface: round trips, dropping of
 * elements that are not strings, and refusal of foreign classes or of a top-level object that is
 * not a list. Robolectric supplies android.util.Base64 for the hand-built payload.
 */
package com.eldetor.eldetor_app

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectOutputStream

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import serial.ListStringCodec
import serial.StringListSerializer

@RunWith(RobolectricTestRunner::class)
class StringListSerializerTest {

    private val codec: ListStringCodec = StringListSerializer()

    @Test
    fun listsOfStringsRoundTrip() {
        for (list in listOf(listOf("a", "b"), listOf("one"), emptyList(), arrayListOf("x", "y", "z"))) {
            assertEquals(list, codec.deserialize(codec.serialize(list)))
        }
    }

    @Test
    fun nonStringElementsAreDropped() {
        // The null and the nested list are both dropped and order is kept, leaving a then c.
        assertEquals(listOf("a", "c"), codec.deserialize(codec.serialize(listOf("a", null, listOf("b"), "c"))))
    }

    @Test(expected = InvalidClassException::class)
    fun foreignClassesAreRefused() {
        // The map element makes reading throw InvalidClassException, rather than being dropped as
        // the other non-strings are.
        codec.deserialize(codec.serialize(listOf("a", hashMapOf("k" to "v"))))
    }

    @Test(expected = ClassCastException::class)
    fun aTopLevelObjectThatIsNotAListThrows() {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(arrayOf("a", "b")) }
        // A String array gets through the class check, yet deserialize throws ClassCastException
        // because it is not a List.
        codec.deserialize(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
    }
}
