package app.crypto;

import app.certstore.StoreException;
import com.dalleria.crypto.KSNative;

import java.util.Hashtable;

public class PacketCodec {
   static public int sequence;

   public byte[] buildSecurePacket(String command, String appId, byte[] payload) throws StoreException {
      Hashtable table = new Hashtable();
      if (appId.length() != 12) throw new StoreException("");
      byte[] appIdBytes = appId.getBytes();
      String key = new String(appIdBytes, 0, 12);
      byte[] hash = new byte[20];
      byte[] iv = new byte[16];
      byte[] digest = new byte[16];
      KSNative.getInstance().icrpcore(hash, digest, iv, appIdBytes, appIdBytes.length);
      String hashHex = app.codec.ByteCodec.toHex(hash);
      table.put(StringDecoder.decode(""), hashHex.getBytes());
      table.put(StringDecoder.decode(""), key);
      table.put(StringDecoder.decode(""), digest);
      table.put(StringDecoder.decode(""), iv);
      byte[] hashHexBytes = (byte[])table.get(StringDecoder.decode(""));
      byte[] aeskey = (byte[])table.get(StringDecoder.decode(""));
      byte[] digestBytes = (byte[])table.get(StringDecoder.decode(""));
      if (payload == null) {
         throw new StoreException("");
      } else if (digestBytes == null) {
         throw new StoreException("");
      } else if (aeskey == null) {
         throw new StoreException("");
      } else {
         // Pad to a multiple of 16 bytes; every pad byte holds the pad length (1..16)
         byte[] paddingTarget = payload;
         int paddingLength = 16 - payload.length % 16;
         int alignedSize = payload.length + paddingLength;
         payload = new byte[alignedSize];
         System.arraycopy(paddingTarget, 0, payload, 0, paddingTarget.length);

         for(int i = 0; i < paddingLength; ++i) {
            payload[paddingTarget.length + i] = (byte)paddingLength;
         }

         if (payload.length == 0) {
            throw new StoreException(-8002);
         } else if (digestBytes.length == 0) {
            throw new StoreException(-8002);
         } else if (aeskey.length == 0) {
            throw new StoreException(-8002);
         } else if (payload.length != 0 && aeskey.length != 0 && digestBytes.length != 0) {
            byte[] encrypted = new byte[payload.length + 256];
            int encryptedSize = KSNative.getInstance().sym_encrypt(encrypted, payload, payload.length, aeskey, aeskey.length, digestBytes, digestBytes.length, 2, 2, 1);
            if (encryptedSize <= 0) {
               throw new StoreException(encryptedSize, StringDecoder.decode("") + StringDecoder2.DEFAULT.lookup(encryptedSize));
            } else {
               payload = new byte[encryptedSize];
               System.arraycopy(encrypted, 0, payload, 0, encryptedSize);
               byte[] packet = new byte[payload.length + 46];
               byte[] commandBytes = command.getBytes();

               for(int i = 0; i < 2; ++i) {
                  packet[i] += commandBytes[i];
               }

               packet[2] = (byte)(hashHexBytes.length + 2 + payload.length >>> 8 & 255);
               packet[3] = (byte)(hashHexBytes.length + 2 + payload.length & 255);
               System.arraycopy(hashHexBytes, 0, packet, 4, hashHexBytes.length);
               packet[4 + hashHexBytes.length] = (byte)(payload.length >>> 8 & 255);
               packet[4 + hashHexBytes.length + 1] = (byte)(payload.length & 255);
               System.arraycopy(payload, 0, packet, 4 + hashHexBytes.length + 2, payload.length);
               return packet;
            }
         } else {
            throw new StoreException(-8002);
         }
      }
   }

   public byte[] parseSecurePacket(byte[] packet, byte[] iv, byte[] key) throws StoreException {
      if (packet == null) {
         throw new StoreException("");
      } else if (iv == null) {
         throw new StoreException("");
      } else if (key == null) {
         throw new StoreException("");
      } else {
         byte[] parameter = this.readParameter(packet);
         byte[] afterParameter = this.readAfterParameter(packet);
         if (parameter == null || afterParameter == null) {
            throw new StoreException("");
         }
         int offset = parameter.length + 1 + afterParameter.length + 2;
         if (offset + 2 > packet.length) {
            throw new StoreException("");
         }
         int length = (packet[offset] & 255) * 256 + (packet[offset + 1] & 255);
         if (offset + 2 + length > packet.length) {
            throw new StoreException("");
         }
         byte[] encryptedData = new byte[length];
         byte[] decryptedData = new byte[length];
         System.arraycopy(packet, offset + 2, encryptedData, 0, length);
         if (encryptedData.length == 0) {
            throw new StoreException(-8002);
         } else if (iv.length == 0) {
            throw new StoreException(-8002);
         } else if (key.length == 0) {
            throw new StoreException(-8002);
         } else {
            decryptedData = CipherUtil.decrypt(encryptedData, key, iv, 2, 2, 1);
            if (decryptedData == null || decryptedData.length == 0) {
               throw new StoreException("");
            }
            byte padding = decryptedData[decryptedData.length - 1];
            if (padding <= 0 || padding > 16 || padding > decryptedData.length) {
               throw new StoreException("");
            } else {
               encryptedData = new byte[decryptedData.length - padding];
               System.arraycopy(decryptedData, 0, encryptedData, 0, decryptedData.length - padding);
               return encryptedData;
            }
         }
      }
   }

   public byte[] buildPlainPacket(String tlvType, byte[] parameter, byte[] extensions) throws StoreException {
      if (parameter == null) {
         throw new StoreException("");
      } else {
         byte[] packet = new byte[extensions.length + 45];
         byte[] tlvBytes = tlvType.getBytes();

         for(int i = 0; i < 2; ++i) {
            packet[i] += tlvBytes[i];
         }

         packet[2] = (byte)(parameter.length + 1 + extensions.length >>> 8 & 255);
         packet[3] = (byte)(parameter.length + 1 + extensions.length & 255);
         System.arraycopy(parameter, 0, packet, 4, parameter.length);
         packet[44] = (byte)(extensions.length & 255);
         System.arraycopy(extensions, 0, packet, 45, extensions.length);
         return packet;
      }
   }

   public byte[] self(byte[] originalByte) {
      if (originalByte.length < 2) {
         return null;
      }
      int len = (originalByte[0] & 255) * 256 + (originalByte[1] & 255);
      if (2 + len > originalByte.length) {
         return null;
      }
      byte[] key = new byte[len];
      System.arraycopy(originalByte, 2, key, 0, len);
      return key;
   }

   public byte[] readAfterParameter(byte[] originalByte) {
      byte[] parameter = this.readParameter(originalByte);
      if (parameter == null) {
         return null;
      }
      int length = parameter.length;
      if (originalByte.length != 0 && length + 3 <= originalByte.length) {
         int offset = length + 1;
         int size = (originalByte[offset] & 255) * 256 + (originalByte[offset + 1] & 255);
         if (offset + 2 + size > originalByte.length) {
            return null;
         }
         byte[] originalBytes = new byte[size];
         System.arraycopy(originalByte, offset + 2, originalBytes, 0, size);
         return originalBytes;
      }
      return null;
   }

   public byte[] readParameter(byte[] arTmp) {
      if (arTmp.length == 0) {
         return null;
      } else {
         if (arTmp[0] < 0 || arTmp[0] + 1 > arTmp.length) {
            return null;
         }
         byte[] param = new byte[arTmp[0]];
         System.arraycopy(arTmp, 1, param, 0, param.length);
         return param;
      }
   }

   public byte[] readAfterSelf(byte[] originalByte) {
      byte[] selfBytes = this.self(originalByte);
      if (selfBytes == null) {
         return null;
      }
      int offset = selfBytes.length + 2;
      if (offset + 2 > originalByte.length) {
         return null;
      }
      int length = (originalByte[offset] & 255) * 256 + (originalByte[offset + 1] & 255);
      if (offset + 2 + length > originalByte.length) {
         return null;
      }
      byte[] originalBytes = new byte[length];
      System.arraycopy(originalByte, offset + 2, originalBytes, 0, length);
      return originalBytes;
   }
}
