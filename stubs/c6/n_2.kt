// Stand-in for Flutter's standard method codec, which no registry serves under this name. Nothing
// is encoded: the stand-in messenger hands values on as they are.
package c6

class n_2 private constructor() {
    companion object {
        @JvmField
        val b = n_2()
    }
}
