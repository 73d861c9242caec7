// Stand-in for Flutter's standard method codec, which no registry reached here serves. Nothing is
// encoded: the stand-in messenger hands values on as they are.
package io.flutter.plugin.common

/**
 * Has no encode or decode here, unlike Flutter's StandardMethodCodec.
 */
class StandardMethodCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
