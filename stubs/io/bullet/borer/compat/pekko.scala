// Stand-in for borer's `borer-compat-pekko` module (io.bullet.borer.compat.pekko), which the registries this build
// uses do not serve: only the ByteString input provider that JsonAnyValueDecoder passes with `using`.
package io.bullet.borer.compat

import io.bullet.borer.{ByteAccess, Input}
import org.apache.pekko.util.ByteString

object pekko {

  /** Lets borer read a pekko ByteString (as a copy of its bytes). */
  object ByteStringProvider extends Input.Provider[ByteString] {
    type Bytes = Array[Byte]
    def byteAccess: ByteAccess[Array[Byte]] = ByteAccess.ForByteArray
    def apply(value: ByteString): Input[Array[Byte]] = Input.fromByteArray(value.toArray)
  }
}
