/*
 * Turns strings into Base64 ciphertext and back with a symmetric cipher whose algorithm,
 * transformation and three fixed keys are read from NativeUtility when an instance is built. A
 * fourth key is fetched on every call through getDynamicKey, Base64-decoded, and its UTF-8 text
 * used as key bytes. Each method runs the same steps: UTF-8 bytes, a key spec from the key
 * string's bytes, a fixed 16-byte IV, doFinal, then Base64 with default flags. Text from an
 * encrypt method therefore decrypts with the decrypt method for the same key. Any exception is
 * printed and an empty string is returned, which callers cannot tell apart from an empty result.
 */
package app.data;

import android.content.Context;
import android.util.Base64;

import com.obsanex.services.NativeUtility;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.request.ObsanexHelper;

public class EncryptionHelper {
   /**
    * Used only to look up the stored dynamic key.
    */
   private Context context;
   /**
    * The key string's bytes become the raw key, so their length must suit the algorithm or init
    * throws and the method returns an empty string.
    */
   private String saltKey = NativeUtility.getSALTKey();
   private String algorithm = NativeUtility.getAlgorithm();
   private String algorithmMode = NativeUtility.getAlgorithmMode();
   private String accessKey = NativeUtility.getAccessKey();
   private String legalEntityKey = NativeUtility.getLegalEntityKey();

   public EncryptionHelper(Context context) {
      this.context = context;
   }

   /**
    * A null val throws inside the try and is caught, giving an empty string.
    */
   public String encryptWithSaltKey(String val) {
      String encryptedString = "";

      try {
         byte[] aesInputData = val.getBytes("UTF-8");
         SecretKeySpec secretKeySpec = new SecretKeySpec(this.saltKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         // Mode 1 is Cipher.ENCRYPT_MODE, 2 is DECRYPT_MODE; Base64 flag 0 is DEFAULT, which wraps
         // long output with line breaks.
         cipher.init(1, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesEncrypted = cipher.doFinal(aesInputData);
         encryptedString = Base64.encodeToString(aesEncrypted, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return encryptedString;
   }

   public String decryptWithLegalEntityKey(String encryptedString) {
      String decryptedString = "";

      try {
         // Decoding with DEFAULT accepts the wrapped text that the encrypt methods produce.
         byte[] aesEncryptedDataWithBase64 = Base64.decode(encryptedString, 0);
         SecretKeySpec secretKeySpec = new SecretKeySpec(this.legalEntityKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(2, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesDecrypted = cipher.doFinal(aesEncryptedDataWithBase64);
         decryptedString = new String(aesDecrypted, "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }

      return decryptedString;
   }

   /**
    * Differs from the other fixed-key decrypt methods only in using accessKey; there is no
    * matching encrypt method here.
    */
   public String decryptWithAccessKey(String encryptedString) {
      String decryptedString = "";

      try {
         byte[] aesEncryptedDataWithBase64 = Base64.decode(encryptedString, 0);
         SecretKeySpec secretKeySpec = new SecretKeySpec(this.accessKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(2, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesDecrypted = cipher.doFinal(aesEncryptedDataWithBase64);
         decryptedString = new String(aesDecrypted, "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }

      return decryptedString;
   }

   public String decryptWithSaltKey(String encryptedString) {
      String decryptedString = "";

      try {
         byte[] aesEncryptedDataWithBase64 = Base64.decode(encryptedString, 0);
         SecretKeySpec secretKeySpec = new SecretKeySpec(this.saltKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(2, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesDecrypted = cipher.doFinal(aesEncryptedDataWithBase64);
         decryptedString = new String(aesDecrypted, "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }

      return decryptedString;
   }

   public String encryptWithLegalEntityKey(String val) {
      String encryptedString = "";

      try {
         byte[] aesInputData = val.getBytes("UTF-8");
         SecretKeySpec secretKeySpec = new SecretKeySpec(this.legalEntityKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(1, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesEncrypted = cipher.doFinal(aesInputData);
         encryptedString = Base64.encodeToString(aesEncrypted, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return encryptedString;
   }

   /**
    * The key is read on every call, so a change to the stored dynamic key applies at once; text
    * from encryptWithEeKey decrypts here only while the same key is stored.
    */
   public String decryptWithDdKey(String encryptedString) {
      String decryptedString = "";

      try {
         // The stored dynamic key is Base64-encoded
         String tempEncryptedString = ObsanexHelper.getInstance().getDynamicKey(this.context);
         byte[] decdata = Base64.decode(tempEncryptedString, 0);
         String dynamicDecryptedKey = new String(decdata, "UTF-8");
         byte[] aesEncryptedDataWithBase64 = Base64.decode(encryptedString, 0);
         SecretKeySpec secretKeySpec = new SecretKeySpec(dynamicDecryptedKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(2, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesDecrypted = cipher.doFinal(aesEncryptedDataWithBase64);
         decryptedString = new String(aesDecrypted, "UTF-8");
      } catch (Exception e) {
         e.printStackTrace();
      }

      return decryptedString;
   }

   /**
    * Replies are decrypted with the dynamic key, as decryptWithDdKey does.
    */
   public String decrypt(String encryptedString) {
      return decryptWithDdKey(encryptedString);
   }

   /**
    * Counterpart of decryptWithDdKey; a missing or undecodable stored key throws inside the try
    * and yields an empty string.
    */
   public String encryptWithEeKey(String val) {
      String encryptedString = "";

      try {
         // The stored dynamic key is Base64-encoded
         String tempEncryptedString = ObsanexHelper.getInstance().getDynamicKey(this.context);
         byte[] decdata = Base64.decode(tempEncryptedString, 0);
         String dynamicDecryptedKey = new String(decdata, "UTF-8");
         byte[] aesInputData = val.getBytes("UTF-8");
         SecretKeySpec secretKeySpec = new SecretKeySpec(dynamicDecryptedKey.getBytes(), this.algorithm);
         Cipher cipher = Cipher.getInstance(this.algorithmMode);
         cipher.init(1, secretKeySpec, new IvParameterSpec(new byte[16]));
         byte[] aesEncrypted = cipher.doFinal(aesInputData);
         encryptedString = Base64.encodeToString(aesEncrypted, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return encryptedString;
   }
}
