package com.google.crypto.tink.aead.internal;

import java.security.InvalidKeyException;
import java.util.Arrays;

/** ChaCha20 (class id 0) or XChaCha20 (any other class id) with caller-supplied nonces. */
public final class InsecureNonceChaCha20 extends InsecureNonceChaCha20Base {
  public final int classId;

  /** Only a 32-byte key is accepted; the base class throws for any other length. */
  public InsecureNonceChaCha20(final byte[] key, int initialCounter, final int classId) throws InvalidKeyException {
    super(key, initialCounter);
    this.classId = classId;
  }

  @Override
  public final int[] createInitialState(final int[] nonce, int initialCount) {
    switch (classId) {
      case 0:
        if (nonce.length != 3) {
          throw new IllegalArgumentException(
              String.format(
                  "ChaCha20 uses 96-bit nonces, but got a %d-bit nonce", 32 * nonce.length));
        }
        int[] state = new int[16];
        // The 8 key words follow the 4 constants, and the block counter goes right after them.
        ChaCha20Util.setSigmaAndKey(state, this.key);
        state[12] = initialCount;
        // The three 96-bit nonce words fill words 13 to 15.
        System.arraycopy(
                nonce, 0, state, 13,
                nonce.length);
        return state;

      default:
        if (nonce.length != 6) {
          throw new IllegalArgumentException(
              String.format(
                  "XChaCha20 uses 192-bit nonces, but got a %d-bit nonce", 32 * nonce.length));
        }
        int[] unscrambledState = new int[16];
        ChaCha20Util.setSigmaAndKey(unscrambledState, this.key);
        // Only the first 128 bits of the 192-bit nonce go into the subkey derivation.
        unscrambledState[12] = nonce[0];
        unscrambledState[13] = nonce[1];
        unscrambledState[14] = nonce[2];
        unscrambledState[15] = nonce[3];

        ChaCha20Util.shuffleState(unscrambledState);

        // The derived key is words 0..3 followed by words 12..15 of the shuffled state.
        unscrambledState[4] = unscrambledState[12];
        unscrambledState[5] = unscrambledState[13];
        unscrambledState[6] = unscrambledState[14];
        unscrambledState[7] = unscrambledState[15];

        // The derived 256-bit subkey replaces the caller's key for this nonce.
        int[] remappedKey = Arrays.copyOf(unscrambledState, 8);

        int[] updatedState = new int[16];
        ChaCha20Util.setSigmaAndKey(updatedState, remappedKey);
        updatedState[12] = initialCount;
        // The inner ChaCha20 nonce is four zero bytes followed by the last 8 bytes of the
        // XChaCha20 nonce.
        updatedState[13] = 0;
        updatedState[14] = nonce[4];
        updatedState[15] = nonce[5];

        return updatedState;
    }
  }

    /**
     * Byte sizes match the word checks above: 3 words is 12 bytes, 6 words is 24.
     */
    @Override
    public final int nonceSizeInBytes() {
        switch (classId) {
            case 0:
                return 12;
            default:
                return 24;
        }
    }
}
