/*
 * Runs the same hex-decode, block-decrypt and underscore-parse pipeline as the other QR decoder,
 * but with its own key. parseImage accepts six or seven counted fields, and only srnr is shown in
 * subInfo. isValid accepts four company numbers instead of one. The raw input is also kept in
 * imag. The constructor fills the fields and status messages. isValid then re-checks the company
 * number and the time window and may overwrite those messages, so it must be called after
 * construction.
 */
package at.norrador.capticket.tools;

import android.content.ContentValues;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QRMedaCrypt {
    /**
     * Base64 form of the AES key that the constructor decodes.
     */
    private String keyb = "RYrymB6MX0uQpmWxIKuETw==";

    /**
     * Holds the raw hex input, and only the hex loop reads it.
     */
    private String imag;
    private String imagDecrypted = "";
    public Integer manr, durt;
    public String cret;
    public Integer crec;
    public Integer coid;
    public Integer dura;
    public Integer acid, attr;
    public Integer gsnr, srnr, fdat, tdat;
    public String mdnx, vmbz, vorn, nacn;
    public Integer errorCode = 0;
    public String errorMessage = "";
    public String infoMessage = "";
    public String subInfo = "";
    public Boolean parsedOK = false;
    public QRMedaCrypt(String inputImag) {
        // Sized at one byte per two hex characters, with an odd last character ignored.
        byte[] data1 = new byte[inputImag.length()/2];
        byte[] dataO = new byte[16];
        byte[] key1 = Base64.decode(keyb, Base64.DEFAULT);
        byte[] ivector = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};

        // This check follows the array allocations, so short input still allocates them before
        // returning, with parsedOK left false.
        if (inputImag.length() < 16 ) {
            errorCode = -10;
            errorMessage = "QR-Code is too short";
            infoMessage = "Ticket ungültig";
            subInfo = "QR-Code nicht korrekt";
            return;
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
        imag=inputImag;
        // Builds each byte from two hex digits, e.g. "0F" gives (0<<4)+15 = 15.
        for(int j=0; j+1<imag .length(); j+=2){
            data1[j/2] = (byte)((Character.digit(imag .charAt(j),16)<<4)
                    +Character.digit(imag .charAt(j+1),16));
        }

        SecretKeySpec key = new SecretKeySpec(key1, "AES");
        IvParameterSpec vec = new IvParameterSpec(ivector);
        // Walks the bytes 16 at a time, and zero-fills the tail of a short final block after the
        // fill on the next line clears the previous block.
        for(int k = 0; k<data1.length;k+=16) {
            Arrays.fill(dataO, (byte) 0);
            if(data1.length-k >=16) {
                System.arraycopy(data1, k, dataO, 0, 16);
            } else {
                System.arraycopy(data1, k, dataO, 0, data1.length-k);
            }
            try {
                // Init runs per block with the same IV, so each block is decrypted on its own.
                cipher.init(Cipher.DECRYPT_MODE, key, vec);
                byte[] decrypted = cipher.doFinal(dataO);
                // length up to the first zero byte, whole block if there is none
                int datl = decrypted.length;
                // Stops at the first zero byte, so text after a zero inside a block is dropped.
                for (int i = 0; i < decrypted.length; i++) {
                    if (decrypted[i] == 0) {
                        datl = i;
                        break;
                    }
                }
                byte[] decrypted2;
                String bhelp;
                // When no zero byte was found, all 16 decoded bytes are appended as text.
                if (datl == 16){
                    bhelp = new String(decrypted);
                    imagDecrypted += bhelp;
                } else {
                    decrypted2 = new byte[datl];
                    System.arraycopy(decrypted, 0, decrypted2, 0, datl);
                    bhelp = new String(decrypted2);
                    imagDecrypted += bhelp;
                }
            } catch (Exception e) {
                // A failed block is logged and left out, and later blocks are still appended.
                Log.e(ContentValues.TAG, "MATH exception", e);
            }
        }
        parseImage();
    }
    private void parseImage () {
        // A leading "_" leaves an empty first element, which the check below requires, so pairs
        // start at index 1.
        String[] imagParts = imagDecrypted.split("_");
        Integer fieldCnt = 0;
        if (imagParts[0].length() == 0) {
            // Each step reads a field number at i and its value at i+1, and unknown numbers are
            // skipped.
            for(int i=1; i<imagParts.length; i+=2) {
                // only fields 7 and up are counted
                switch (Integer.parseInt(imagParts[i])) {
                    case 1: manr = Integer.parseInt(imagParts[i + 1]); break;
                    case 2: durt = Integer.parseInt(imagParts[i + 1]); break;
                    case 3: cret = imagParts[i + 1]; break;
                    case 4: crec = Integer.parseInt(imagParts[i + 1]); break;
                    case 5: dura = Integer.parseInt(imagParts[i + 1]); break;
                    case 6: coid = Integer.parseInt(imagParts[i + 1]); break;
                    case 7: attr = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;
                    case 8: acid = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;
                    case 10: gsnr = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;
                    case 11: srnr = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;  //Ticketnummer
                    case 12: mdnx = imagParts[i + 1]; ++fieldCnt; break;
                    case 13: fdat = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;
                    case 14: tdat = Integer.parseInt(imagParts[i + 1]); ++fieldCnt; break;
                    case 15: vmbz = imagParts[i + 1]; ++fieldCnt; break;
                    case 16: vorn = imagParts[i + 1]; ++fieldCnt; break;
                    case 17: nacn = imagParts[i + 1]; ++fieldCnt; break;
                }
            }
            // Only the count is checked: for example, keys 7, 8, 10, 11, 13 and 14 give 6 and
            // pass, and so would any other six of the ten counted keys.
            if (fieldCnt == 6 ||fieldCnt == 7) { // check for fields in image
                parsedOK = true;
                errorCode = 0;
                errorMessage = "Norrador-QR-Code is basically valid";
                infoMessage = "Ticket gültig";
                // Only the ticket number is reported here, even when name fields were present.
                subInfo = "Ticket-Nr. "+srnr;
            } else {
                errorCode = -10;
                errorMessage = "QR-Code image fieldcount not correct";
                infoMessage = "Ticket ungültig";
                subInfo = "QR-Code nicht korrekt";
            }
        } else {
            errorCode = -11;
            errorMessage = "QR-Code does not begin with underline";
            infoMessage = "Ticket ungültig";
            subInfo = "QR-Code nicht korrekt";
        }
    }
    /**
     * valid starts false, so the only path to true is the early return inside the time window.
     */
    public Boolean isValid (){
        // Valid GSNR 41, 70, 71 and 360
        Boolean valid = false;
        Long timeNow = System.currentTimeMillis() / 1000;
        if (parsedOK) {
            // One of four company numbers is accepted, and any other value sets -12.
            if (gsnr == 41 || gsnr == 70 || gsnr == 71 || gsnr == 360) {
                // Both bounds are inclusive in Unix seconds: a current time equal to tdat is still
                // accepted.
                if (timeNow<fdat || timeNow>tdat) { // check validity period
                    errorCode = -13;
                    errorMessage = "Norrador-QR-Code not in validity period";
                    infoMessage = "Ticket ungültig";
                    subInfo = "Norrador-QR-Code nicht im Gültigkeitszeitraum";
                } else {
                    return true;
                }
            } else {
                errorCode = -12;
                errorMessage = "Norrador-QR-Code GSNR not valid";
                infoMessage = "Ticket ungültig";
                subInfo = "Norrador-QR-Code ungültige Gesellschaftsnummer";
            }
        }
        // Reached only on failure, so this returns the initial false.
        return valid;
    }
}
