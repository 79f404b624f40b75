package app.util2;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * byte array -> hex 값으로 반환
     *
     * @param ba
     * @return
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            // The "0" prefix plus the last two characters make every byte exactly two digits: 0x0a
            // gives "0a" and 0xff gives "ff". The 0xff mask stops a negative byte from becoming
            // "ffffffff".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /**
     * 파일의 message digest 값을 리턴
     *
     * @param filename
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String getDigest(String filename) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream is = new FileInputStream(filename);
        digest.reset();

        byte[] b = new byte[2048];//2kb
        int size = 0;

        while ((size = is.read(b)) != -1) {
            digest.update(b, 0, size);
        }
        is.close();

        return byteArrayToHex(digest.digest());
    }

    /**
     * Gets the MD5 hash string of input data string.
     *
     * @param data
     * @return String
     */
    public static String getMD5Hash(String data) {
        if (data == null || data.isEmpty()) {
            // Null or empty input returns this text rather than a hash or null.
            return "getMD5Hash is null or empty";
        }
        // CRLF is turned into LF before hashing, so the same text hashes the same under either
        // line ending. A lone "\r" is kept.
        return getMD5Hash(data.replace("\r\n", "\n").getBytes());
    }


    /**
     * Gets the MD5 hash information of a input byte data.
     *
     * @param input
     * @return String
     */
    public static String getMD5Hash(byte[] input) {
        byte[] bytesOfMessage = input;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytesOfMessage);
            // toString(16) drops leading zeros, so a digest that starts with 0x0f yields 31
            // characters. The loop below pads the result back to 32.
            String md5 = new BigInteger(1, thedigest).toString(16);

            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

            return md5;

        } catch (NoSuchAlgorithmException e) {
            Logger.printTrace(e);
            return null;
        }
    }
}
