/*
 * Turns a Base64 string into plain text by decoding it and running AES in CBC mode without
 * padding, under a key and IV held in static fields. decrypt builds a fresh cipher through
 * createCipher on each call, so calls share no cipher state, and then trims the decoded text.
 */
package unnamed;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCredentialDecryptor implements CredentialDecryptor {
    private static final byte[] keyBytes = "REPLACE_WITH_KEY".getBytes();
    private static final byte[] ivBytes = new byte[] {102, 101, 100, 99, 98, 97, 57, 56, 55, 54, 53, 52, 51, 50, 49, 48};

    /**
     * The transformation and the key spec both take their algorithm name from algorithm(), so the
     * two stay matched. init rejects a key whose length is not an AES key size with
     * InvalidKeyException.
     */
    private Cipher createCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        final String algorithm = algorithm();

        final Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        cipher.init(mode, new SecretKeySpec(keyBytes, algorithm()), ivSpec);

        return cipher;
    }

    public String algorithm() {
        return "AES";
    }

    @Override
    public String decrypt(String base64EncodedString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] encryptedData = Base64.decode(base64EncodedString, Base64.DEFAULT);
        final Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        // With NoPadding, ciphertext whose length is not a multiple of the 16-byte AES block makes
        // doFinal throw IllegalBlockSizeException.
        final byte[] decrypted = cipher.doFinal(encryptedData);
        // The bytes are read in the platform default charset.
        final String decryptedData = new String(decrypted);

        // trim drops leading and trailing characters up to U+0020, which includes zero bytes
        // filling out the last block. A result that is blank after trimming is returned exactly as
        // decoded.
        if (decryptedData == null || decryptedData.trim().isEmpty()) {
            return decryptedData;
        } else {
            return decryptedData.trim();
        }
    }
}
